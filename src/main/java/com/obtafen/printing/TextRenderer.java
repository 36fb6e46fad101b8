/*
 * Draws a single line of text into a white bitmap with the shared paint, and cuts strings into
 * fixed-size chunks.
 */
package com.obtafen.printing;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public class TextRenderer {
	
	protected Paint paint = new Paint();
	
	Bitmap renderText(String text)
	{
		Rect bounds = new Rect();
		paint.getTextBounds(text, 0, text.length(), bounds);
		
		float bottom = paint.descent();
		float top = paint.ascent();
		int height = (int)Math.ceil(bottom - top);
		int width = bounds.width();
		// The height is the largest of the glyph bounds, the ascent-to-descent span and 10, plus a
		// 4 px margin.
		int im_height = Math.max(Math.max(bounds.height(), height), 10) + 4;
		int im_width = Math.max(width, 10);
		float measure = paint.measureText(text);
		// The width covers the bounds, the left offset and the advance width, plus 4 px, so text
		// is not clipped.
		int line_width = (int)Math.floor(Math.max(Math.max(im_width, bounds.left + im_width), measure)) + 4;
		
		Bitmap line = Bitmap.createBitmap(line_width , im_height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(line);
		// Putting the baseline at -bounds.top + 2 leaves a 2 px top margin.
		int top_offset = -bounds.top + 2;
		canvas.drawColor(0xFFFFFFFF);
		canvas.drawText(text, (float)(0 + bounds.left), (float)top_offset, paint);
		return line;
	}

	String[] splitString(String str, int chunkSize)
	{
		// For example, "abcde" with size 2 gives "ab", "cd", "e"; an empty string still yields one
		// empty chunk.
		int line_count = (int)Math.ceil((float)str.length() / (float)chunkSize);
		line_count = line_count == 0 ? 1 : line_count;
		String[] lines = new String[line_count];
		
		for(int i = 0; i < line_count; i++)
		{
			int from = i*chunkSize;
			int to = Math.min((i + 1)*chunkSize, str.length());				
			String substring = str.substring(from, to);
			lines[i] = substring;
		}
		return lines;
	}
}
