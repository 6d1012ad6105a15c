/*
 * Declares a cache whose entries are looked up by URL or by name, with a cache state, path, enable
 * flag and limit for each entry, and a listener for loaded items.
 */
package net.mivorio.dev445584.app453630;

public interface CacheStore {
  void putString(String name, String url);
  void putItem(String name, CacheItem.CacheState cacheType);
  void putItemWithLimit(String name, int limit, CacheItem.CacheState cacheType);
  CacheItem.CacheState getType(String url);
  String getPath(String url);
  String getUrl(String name);
  String getName(String url);
  String getDirectory();
  boolean delete(String url);
  boolean isCached(String url);
  CacheItem getItem(String url);
  void setEnabled(String url, boolean enabled);
  void setLimit(String url, int limit);
  void setListener(ItemListener listener);

  /**
   * Called with an item's name and its cache state when that item is loaded.
   */
  interface ItemListener {
    void onItemLoaded(String name, CacheItem.CacheState cacheType);    
  }
}
