// Stand-in for the mobileCore ad SDK (not available here): shows nothing.
package com.ironsource.mobilcore;

public interface CallbackResponse {
	enum TYPE {}

	void onConfirmation(TYPE type);
}
