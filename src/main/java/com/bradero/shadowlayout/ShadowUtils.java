/*
 * Paints a shadow band of width sw just inside the edges of a w by h area, with a separate radius
 * at each corner. Corner radii that cannot fit are shrunk first. The four straight edges are then
 * filled with linear gradients and the four corner squares with radial gradients, all through one
 * Paint whose shader is replaced before each draw. Save, translate and restore wrap every piece,
 * so each is drawn from a local origin.
 */
package com.bradero.shadowlayout;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;

public class ShadowUtils {

	public static void setShadow(Canvas canvas, Paint paint, int w, int h, int sw, int startColor, int endColor, int rltr, int rlbr, int rrtr, int rrbr) {
		// Nothing is drawn when the band cannot fit twice across. This also means any radius pair
		// that triggers scaling below has a positive sum, so the divisions never divide by zero.
		if (w < sw * 2 || h < sw * 2) 
			return;
		if (w < h) {
			// 如果左上和右上超出，则按比例取值
			if (rltr + rrtr + 2 * sw > w ) {
				int temp = rltr + rrtr;
				// Splits the free length w - 2*sw between the pair in proportion. With w=100,
				// sw=10 and both radii 60, temp is 120, the left radius becomes 60*80/120=40 and
				// the right takes the remaining 40.
				rltr = rltr * (w - 2 * sw) / temp;
				rrtr = w - 2 * sw - rltr;
			}
			// 如果左下和右下超出，则按比例取值
			if (rlbr + rrbr + 2 * sw > w) {
				int temp = rlbr + rrbr;
				rlbr = rlbr * (w - 2 * sw) / temp;
				rrbr = w - 2 * sw - rlbr;
			}
		} else {
			// 如果左上和左下超出，则按比例取值
			if (rltr + rlbr + 2 * sw > h) {
				int temp = rltr + rlbr;
				rltr = rltr * (h - 2 * sw) / temp;
				rlbr = h - 2 * sw - rltr;
			}
			// 如果右上和右下超出，则按比例取值
			if (rrtr + rrbr + 2 * sw > h) {
				int temp = rrtr + rrbr;
				rrtr = rrtr * (h - 2 * sw) / temp;
				rrbr = h - 2 * sw - rrtr;
			}
		}
		
		// If the end color has any alpha, it is reached one pixel before the outer border and
		// fades out over that pixel (sw=10 gives 0.9). If its alpha is zero, the ramp spans the
		// whole band.
		float center = (endColor & 0xff000000) == 0 ? 1 : (sw - 1) * 1.0f / sw;
		int[] colors = {startColor, endColor, 0x00000000};
		float[] positions = {0.0f, center, 1.0f};
		Rect rect = new Rect();
		// draw top
		if (w - 2 * sw - rltr - rrtr > 0) {
			rect.left = 0;
			rect.top = 0;
			rect.right = w - 2 * sw - rltr - rrtr;
			rect.bottom = sw;
			canvas.save();
			canvas.translate(sw + rltr, 0);
			// The gradient runs from startColor at the band's inner side (y=sw) out to the border
			// at y=0. The edge is skipped when the corners use up its whole length.
			paint.setShader(new LinearGradient(0, sw, 0, 0, colors, positions, Shader.TileMode.CLAMP));
			canvas.drawRect(rect, paint);
			canvas.restore();
		}
		// draw bottom
		if (w - 2 * sw - rlbr - rrbr > 0) {
			rect.left = 0;
			rect.top = 0;
			rect.right = w - 2 * sw - rlbr - rrbr;
			rect.bottom = sw;
			canvas.save();
			canvas.translate(sw + rlbr, h- sw);
			paint.setShader(new LinearGradient(0, 0, 0, sw, colors, positions, Shader.TileMode.CLAMP));
			canvas.drawRect(rect, paint);
			canvas.restore();
		}
		// draw left
		if (h - 2 * sw - rltr - rlbr > 0) {
			rect.left = 0;
			rect.top = 0;
			rect.right = sw;
			rect.bottom = h - 2 * sw - rltr - rlbr;
			canvas.save();
			canvas.translate(0, sw + rltr);
			paint.setShader(new LinearGradient(sw, 0, 0, 0, colors, positions, Shader.TileMode.CLAMP));
			canvas.drawRect(rect, paint);
			canvas.restore();
		}
		// draw right
		if (h - 2 * sw - rrtr - rrbr > 0) {
			rect.left = 0;
			rect.top = 0;
			rect.right = sw;
			rect.bottom = h - 2 * sw - rrtr - rrbr;
			canvas.save();
			canvas.translate(w - sw, sw + rrtr);
			paint.setShader(new LinearGradient(0, 0, sw, 0, colors, positions, Shader.TileMode.CLAMP));
			canvas.drawRect(rect, paint);
			canvas.restore();
		}
		// draw top left 
		rect.left = 0;
		rect.top = 0;
		rect.right = sw + rltr;
		rect.bottom = sw + rltr;
		float center2 = (endColor & 0xff000000) == 0 ? 1 : (sw + rltr - 1) * 1.0f / (sw + rltr);
		// The radial gradient is centred on the square's inner corner and stays transparent out to
		// the radius, then ramps across the band. With sw=10 and rltr=30, the colour starts at
		// 30/40=0.75 and reaches endColor at 39/40=0.975.
		float center3 = rltr * 1.0f / (sw + rltr);
		int[] colors2 = {0x00000000, 0x00000000, startColor, endColor, 0x00000000};
		float[] positions2 = {0.0f, center3, center3, center2, 1.0f};
		canvas.save();
		canvas.translate(0, 0);
		paint.setShader(new RadialGradient(sw + rltr, sw + rltr, sw + rltr, colors2, positions2, Shader.TileMode.CLAMP));
		canvas.drawRect(rect, paint);
		canvas.restore();
		// draw top right 
		rect.left = 0;
		rect.top = 0;
		rect.right = sw + rrtr;
		rect.bottom = sw + rrtr;
		float center4 = (endColor & 0xff000000) == 0 ? 1 : (sw + rrtr - 1) * 1.0f / (sw + rrtr);
		float center5 = rrtr * 1.0f / (sw + rrtr);
		int[] colors4 = {0x00000000, 0x00000000, startColor, endColor, 0x00000000};
		float[] positions4 = {0.0f, center5, center5, center4, 1.0f};
		canvas.save();
		canvas.translate(w - sw - rrtr, 0);
		paint.setShader(new RadialGradient(0, sw + rrtr, sw + rrtr, colors4, positions4, Shader.TileMode.CLAMP));
		canvas.drawRect(rect, paint);
		canvas.restore();
		// draw bottom left 
		rect.left = 0;
		rect.top = 0;
		rect.right = sw + rlbr;
		rect.bottom = sw + rlbr;
		float center6 = (endColor & 0xff000000) == 0 ? 1 : (sw + rlbr - 1) * 1.0f / (sw + rlbr);
		float center7 = rlbr * 1.0f / (sw + rlbr);
		int[] colors6 = {0x00000000, 0x00000000, startColor, endColor, 0x00000000};
		float[] positions6 = {0.0f, center7, center7, center6, 1.0f};
		canvas.save();
		canvas.translate(0, h - sw - rlbr);
		paint.setShader(new RadialGradient(sw + rlbr, 0, sw + rlbr, colors6, positions6, Shader.TileMode.CLAMP));
		canvas.drawRect(rect, paint);
		canvas.restore();
		// draw bottom right
		rect.left = 0;
		rect.top = 0;
		rect.right = sw + rrbr;
		rect.bottom = sw + rrbr;
		float center8 = (endColor & 0xff000000) == 0 ? 1 : (sw + rrbr - 1) * 1.0f / (sw + rrbr);
		float center9 = rrbr * 1.0f / (sw + rrbr);
		int[] colors8 = {0x00000000, 0x00000000, startColor, endColor, 0x00000000};
		float[] positions8 = {0.0f, center9, center9, center8, 1.0f};
		canvas.save();
		canvas.translate(w - sw - rrbr, h - sw - rrbr);
		// This square is translated so its origin is the inner corner, which is why the centre is
		// (0,0). Corners are drawn even when their radius is zero.
		paint.setShader(new RadialGradient(0, 0, sw + rrbr, colors8, positions8, Shader.TileMode.CLAMP));
		canvas.drawRect(rect, paint);
		canvas.restore();
	}

}
