// Stand-in for the StartApp ad SDK (not available here): shows no ad, sends nothing.
package com.startapp.android.publish;

import android.content.Context;

public class StartAppSDK {
	public static void init(Context context, String appId, boolean returnAds) {
	}
}
