// Stand-in for the StartApp ad SDK (not available here): shows no ad, sends nothing.
// No splash is shown: showSplash reports it hidden at once.
package com.startapp.android.publish;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.startapp.android.publish.model.AdPreferences;
import com.startapp.android.publish.splash.SplashConfig;
import com.startapp.android.publish.splash.SplashHideListener;

public class StartAppAd extends Ad {
	public StartAppAd(Context context) {
	}

	public static void showSplash(Activity activity, Bundle savedInstanceState, SplashConfig config,
			AdPreferences preferences, SplashHideListener listener) {
		listener.splashHidden();
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public boolean showAd() {
		return false;
	}

	public void loadAd() {
	}
}
