/*
 * Builds string parameter maps tagged with the fixed package name and passes each one with an
 * event name to a.a. Every method does nothing while isAnalyticsEnabled, which returns a.a(), is
 * false.
 */
package net.mivorio.dev445584.app453630;

import com.flurry.android.a;

import java.util.HashMap;
import java.util.Map;

public final class Analytics {
      public static void logPageView(String activityType) {
		if (isAnalyticsEnabled()) {	
		  Map<String, String> params = new HashMap<String, String>();      
		  params.put("package_name", "net.mivorio.dev445584.app453630");
		  // A null or empty activity type is left out of the map rather than sent as a blank
		  // value.
		  if (activityType != null && !activityType.equals("")) {
			  params.put("activity_type", activityType);
		  }
		  a.a("page_view", params);    
		}
	  } 

	public static boolean isAnalyticsEnabled() {   
      return a.a();
	} 

	public static void endSession() {   
		if (isAnalyticsEnabled()) {
          a.b();
		}
	} 

      public static void logBannerAd() {
		if (isAnalyticsEnabled()) {	
		  Map<String, String> params = new HashMap<String, String>();      
		  params.put("package_name", "net.mivorio.dev445584.app453630");
		  a.a("banner_ad", params);    
		}
	  }
}
