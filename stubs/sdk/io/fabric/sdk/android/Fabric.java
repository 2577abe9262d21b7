// Stand-in for the Fabric crash-report SDK that MainActivity.onCreate starts (not available here): does nothing.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
	public static void with(Context context, Object... kits) {
	}
}
