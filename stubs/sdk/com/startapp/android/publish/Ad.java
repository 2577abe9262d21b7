// Stand-in for the StartApp ad SDK (not available here): shows no ad, sends nothing.
package com.startapp.android.publish;

public class Ad {
}
