/*
 * Each of the three constructors calls the matching TextView constructor first and only then sets
 * the condensed typeface. The font set here therefore replaces any typeface that the layout
 * attributes or the default style applied.
 */
package com.cytebex.music.common;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView drawn in the platform's condensed sans-serif font.
 */
public class FontTextView extends TextView {

	public FontTextView(Context context) {
		super(context);
		setTypeface(Typeface.create("sans-serif-condensed", Typeface.NORMAL));
	}

	public FontTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setTypeface(Typeface.create("sans-serif-condensed", Typeface.NORMAL));
	}

	public FontTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setTypeface(Typeface.create("sans-serif-condensed", Typeface.NORMAL));
	}
}
