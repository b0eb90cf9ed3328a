/*
 * Stand-in for the KProgressHUD library (com.kaopiz.kprogresshud), which no registry here serves.
 * Only the members this app calls: a plain modal progress dialog with an optional label.
 * show() and dismiss() are called from worker threads too, so both post to the main thread.
 */
package com.kaopiz.kprogresshud;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class KProgressHUD {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final Context context;
    private String label;
    private Dialog dialog;
    private volatile boolean showing;

    private KProgressHUD(Context context) {
        this.context = context;
    }

    public static KProgressHUD create(Context context) {
        return new KProgressHUD(context);
    }

    public KProgressHUD setLabel(String label) {
        this.label = label;
        return this;
    }

    /**
     * Returns the flag that show() sets and dismiss() clears, so it is true before the posted
     * dialog appears; KProgressHUD asks its dialog instead.
     */
    public boolean isShowing() {
        return showing;
    }

    /**
     * KProgressHUD shows its dialog at once on the calling thread; this stub posts that work to
     * the main thread and returns first.
     */
    public KProgressHUD show() {
        if (showing) {
            return this;
        }
        showing = true;
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                if (!showing || dialog != null) {
                    return;
                }
                if (context instanceof Activity && (((Activity) context).isFinishing() || ((Activity) context).isDestroyed())) {
                    showing = false;
                    return;
                }
                LinearLayout box = new LinearLayout(context);
                box.setOrientation(LinearLayout.VERTICAL);
                box.setGravity(Gravity.CENTER);
                box.setPadding(48, 48, 48, 48);
                box.addView(new ProgressBar(context));
                if (label != null) {
                    TextView text = new TextView(context);
                    text.setText(label);
                    box.addView(text);
                }
                dialog = new Dialog(context);
                dialog.setCancelable(false);
                dialog.setContentView(box);
                dialog.show();
            }
        });
        return this;
    }

    public void dismiss() {
        showing = false;
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                if (dialog != null && !showing) {
                    if (dialog.isShowing() && !(context instanceof Activity && ((Activity) context).isDestroyed())) {
                        dialog.dismiss();
                    }
                    dialog = null;
                }
            }
        });
    }
}
