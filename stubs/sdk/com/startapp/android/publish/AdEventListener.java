// Stand-in for the StartApp ad SDK (not available here): shows no ad, sends nothing.
package com.startapp.android.publish;

public interface AdEventListener {
	void onReceiveAd(Ad ad);

	void onFailedToReceiveAd(Ad ad);
}
