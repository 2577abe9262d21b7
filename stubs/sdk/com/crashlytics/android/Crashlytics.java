// Stand-in for the Crashlytics kit that MainActivity.onCreate hands to Fabric (not available here): does nothing.
package com.crashlytics.android;

public class Crashlytics {
}
