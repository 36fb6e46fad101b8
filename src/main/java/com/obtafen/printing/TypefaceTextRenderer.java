/*
 * Sets the inherited paint to solid black fill-and-stroke text with the given typeface and size,
 * which renderText then uses.
 */
package com.obtafen.printing;

import android.graphics.Paint;
import android.graphics.Typeface;

public class TypefaceTextRenderer extends TextRenderer {

	TypefaceTextRenderer(Typeface face, int textSize)
	{
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		paint.setColor(0xFF000000);
		paint.setTextSize(textSize);
		paint.setTypeface(face);
	}

}
