// Stand-in for the crash reporter's kit that MainActivity.onCreate hands to a.a.a.a.c (not available here): does nothing.
package com.a.a;

public class a_2 {
}
