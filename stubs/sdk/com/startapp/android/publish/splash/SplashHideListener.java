// Stand-in for the StartApp ad SDK (not available here): shows no ad, sends nothing.
package com.startapp.android.publish.splash;

public interface SplashHideListener {
	void splashHidden();
}
