/*
 * Draws a vertical index of 27 labels (A to Z then #), each in an equal-height cell, highlighting
 * the selected one. Touch down and drag map the finger's y position to a cell and report that
 * label to the listener. Callers can also move the highlight through setSelectedLetter without
 * triggering the listener.
 */
package jalvolor.diwushikong.sytiantongcontrollerproject.Activity.UtilsActivity;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * 联系人右侧的 A-Z + "#" 字母索引条: 触摸或滑动时报告手指下的字母.
 */
public class SYSideBar extends View {

    /**
     * Order matters: a label's index is its cell number from the top, both for drawing and for
     * touch mapping.
     */
    private static final String[] LETTERS = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M",
            "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#"};

    public interface OnTouchingLetterChangedListener {
        void onTouchingLetterChanged(String s);
    }

    private OnTouchingLetterChangedListener listener;
    private String selectedLetter = "";
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public SYSideBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
        this.listener = listener;
    }

    /**
     * Only redraws when the letter changes; null is ignored and the old highlight stays.
     */
    public void setSelectedLetter(String letter) {
        if (letter != null && !letter.equals(selectedLetter)) {
            selectedLetter = letter;
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // With a height of 540px each of the 27 cells is 20px tall.
        float cell = getHeight() / (float) LETTERS.length;
        paint.setTextAlign(Paint.Align.CENTER);
        // Text is 80% of the smaller of cell height and view width, so labels fit in narrow or
        // short bars.
        paint.setTextSize(Math.min(cell * 0.8f, getWidth() * 0.8f));
        for (int i = 0; i < LETTERS.length; i++) {
            paint.setColor(LETTERS[i].equals(selectedLetter) ? Color.rgb(0x43, 0xA0, 0x47) : Color.LTGRAY);
            // The baseline sits 0.8 of a cell down into each cell; with 20px cells "A" is drawn at
            // y=16 and "B" at y=36.
            canvas.drawText(LETTERS[i], getWidth() / 2f, cell * (i + 0.8f), paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
            // Scales y to a cell index; with a height of 540, y=45 gives 45/540*27=2.25, which
            // becomes 2, so "C". The cast truncates toward zero, so a y just above the top, such
            // as -10, also maps to 0.
            int index = (int) (event.getY() / getHeight() * LETTERS.length);
            if (index >= 0 && index < LETTERS.length) {
                String letter = LETTERS[index];
                // On touch down the listener always fires, even for the letter already shown.
                // While dragging it fires only when the finger enters a different cell.
                if (action == MotionEvent.ACTION_DOWN || !letter.equals(selectedLetter)) {
                    setSelectedLetter(letter);
                    if (listener != null) {
                        listener.onTouchingLetterChanged(letter);
                    }
                }
            }
            // Down and move events are always consumed, even when the finger is outside the 27
            // cells, so the drag keeps coming to this view.
            return true;
        }
        // Lift is consumed too; any other action falls back to the default View handling.
        return action == MotionEvent.ACTION_UP || super.onTouchEvent(event);
    }
}
