// Stand-in for the StartApp ad SDK (not available here): shows no ad, sends nothing.
package com.startapp.android.publish.nativead;

import android.content.Context;

public class NativeAdDetails {
	public void sendClick(Context context) {
	}
}
