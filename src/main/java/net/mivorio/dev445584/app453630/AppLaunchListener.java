/*
 * Implements b. When a() runs, it passes the package name pair to a.a and then sends an app_launch
 * event whose map carries the same package name.
 */
package net.mivorio.dev445584.app453630;

import com.flurry.android.a;
import com.flurry.android.b;

import java.util.HashMap;
import java.util.Map;

final class AppLaunchListener implements b {
	@Override
	public final void a() {
		a.a("package_name", "net.mivorio.dev445584.app453630");
        Map<String, String> params = new HashMap<String, String>();
        params.put("package_name", "net.mivorio.dev445584.app453630");
        a.a("app_launch", params);		
	}
}
