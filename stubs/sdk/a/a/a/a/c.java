// Stand-in for the crash reporter that MainActivity.onCreate starts (not available here): does nothing.
package a.a.a.a;

import android.content.Context;

public class c {
	public static void a(Context context, Object... kits) {
	}
}
