/*
 * A TextView subclass that hands each constructor's arguments straight to TextView and adds no
 * behaviour of its own, so any themed look comes from its attributes or from code that sets them.
 */
package de.briredex.ife.bc.library.extendedtextview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView of the themed screens. Its hosts give it the theme's values from ThemeManager (for
 * example the text colour, see BoardConnectOnOffFragment.onResume); the view itself adds nothing
 * to TextView.
 */
public class ThemedTextView extends TextView {

	public ThemedTextView(Context context) {
		super(context);
	}

	public ThemedTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ThemedTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
