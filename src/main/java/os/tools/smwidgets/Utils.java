package os.tools.smwidgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.TypedValue;

/**
 * Helpers of SMWidgetsActivity: the icon's size in pixels and the name drawn onto the icon.
 */
class Utils {
	/**
	 * Pixels of dip density-independent pixels on this display.
	 */
	public static int getDipToPixel(Context ctx, int dip) {
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, ctx.getResources().getDisplayMetrics()));
	}
	
	/**
	 * Returns a copy of bmp with gText drawn on it, one line a line of the text, the last line's
	 * baseline at baseY and the lines starting at baseX. The text is shrunk to fit the width right of
	 * baseX and drawn in white on a dark band, so it stays readable on any icon. bmp stays unchanged.
	 */
	public static Bitmap drawTextToBitmap(Context ctx, Bitmap bmp, String gText, int baseX, int baseY) {
		Bitmap result = bmp.copy(Bitmap.Config.ARGB_8888, true);
		Canvas canvas = new Canvas(result);
		String[] lines = gText.split("\n");
		
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.WHITE);
		paint.setTextSize(12 * ctx.getResources().getDisplayMetrics().density);
		float widest = 0;
		for (String line : lines) {
			widest = Math.max(widest, paint.measureText(line));
		}
		int room = result.getWidth() - baseX;
		if (widest > room && room > 0) {
			paint.setTextSize(paint.getTextSize() * room / widest);
			widest = room;
		}
		
		float lineHeight = paint.getFontSpacing();
		Paint.FontMetrics metrics = paint.getFontMetrics();
		Paint band = new Paint();
		band.setColor(0xA0000000);
		canvas.drawRect(new Rect(baseX - 2, (int) (baseY - (lines.length - 1) * lineHeight + metrics.ascent) - 1,
				(int) Math.ceil(baseX + widest) + 2, (int) Math.ceil(baseY + metrics.descent) + 1), band);
		for (int i = 0; i < lines.length; i++) {
			canvas.drawText(lines[i], baseX, baseY - (lines.length - 1 - i) * lineHeight, paint);
		}
		return result;
	}
}
