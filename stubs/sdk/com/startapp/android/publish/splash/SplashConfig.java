// Stand-in for the StartApp ad SDK (not available here): shows no ad, sends nothing.
package com.startapp.android.publish.splash;

public class SplashConfig {
	public enum Theme { DEEP_BLUE }

	public enum Orientation { PORTRAIT }

	public SplashConfig setTheme(Theme theme) {
		return this;
	}

	public SplashConfig setLogo(int resource) {
		return this;
	}

	public SplashConfig setOrientation(Orientation orientation) {
		return this;
	}
}
