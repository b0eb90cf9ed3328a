/*
 * Draws a horizontal progress bar: a light grey background fills the view, and a coloured bar
 * grows from the left edge. The bar's width is the progress percentage of the view's width.
 * setProgress stores the value and invalidates the view, so the next draw shows it.
 */
package jalvolor.diwushikong.sytiantongcontrollerproject.View;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import jalvolor.diwushikong.sytiantongcontrollerproject.R;

public class DownloadProgressView extends View {

    /**
     * A percentage, expected to be 0 to 100. It is not clamped anywhere in this class.
     */
    private int progress;
    private Paint paint;
    private Context contextN;

    public DownloadProgressView(Context context) {
        super(context);
        this.contextN = context;
        init();
    }

    public DownloadProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.contextN = context;
        init();
    }

    public DownloadProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.contextN = context;
        init();
    }

    /**
     * The blue set here is replaced on every onDraw, so it only matters until the first draw.
     */
    private void init() {
        progress = 0;
        paint = new Paint();
        paint.setColor(Color.BLUE);
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
    }

    public void setProgress(int newProgress) {
        progress = newProgress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        paint.setColor(Color.LTGRAY);
        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);

        // The bar colour is looked up from resources on each draw, through the context saved by
        // the constructor.
        int blueColor = ContextCompat.getColor(contextN, R.color.app_message_send);
        paint.setColor(blueColor);
        // Example: a width of 300 and a progress of 40 give a bar 300 * 40 / 100f = 120 pixels
        // wide. The float divisor keeps fractional widths.
        canvas.drawRect(0, 0, getWidth() * progress / 100f, getHeight(), paint);
    }
}
