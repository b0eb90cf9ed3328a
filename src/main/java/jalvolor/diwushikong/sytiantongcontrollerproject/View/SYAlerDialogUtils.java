/*
 * Wraps a one-button message dialog with a title and a text. init builds the dialog once.
 * showDialog always reshows it with the new text, while showDialog_moreTime leaves a visible
 * dialog alone and does nothing once disMiss has been called. The OK image runs the callback and
 * then closes the dialog.
 */
package jalvolor.diwushikong.sytiantongcontrollerproject.View;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import jalvolor.diwushikong.sytiantongcontrollerproject.R;

public class SYAlerDialogUtils {

    private AlertDialog alertDialog;
    private TextView textView_title;
    private TextView textView_info;
    private ImageView imageView_ok;
    /**
     * Cleared by disMiss and never set back to true in this class. After disMiss,
     * showDialog_moreTime stops showing for the life of the instance; showDialog does not check
     * the flag.
     */
    private boolean isShowFlg = true;
    public void init(Context context, LayoutInflater inflater, OnAlertBlock block){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View view = inflater.inflate(R.layout.sy_alerdialog_layout, null);
        textView_title = view.findViewById(R.id.tv_alertdialog_titleId);
        textView_info = view.findViewById(R.id.tv_alertdialog_infoId);
        imageView_ok = view.findViewById(R.id.imageview_alertdialog_okId);
        imageView_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SYAnmotion.animScaleIn(v);
                if(block != null){
                    // The callback runs before dismiss, so it sees the dialog still showing.
                    block.callBack();
                }
                alertDialog.dismiss();
            }
        });
        builder.setView(view);
        alertDialog = builder.create();

    }

    public void showDialog(String title,String info){
        if(alertDialog != null && alertDialog.isShowing()){
            alertDialog.dismiss();
        }
        textView_title.setText(title);
        textView_info.setText(info);
        alertDialog.show();
    }

    /**
     * If the dialog is already up, the new title and text are dropped rather than replacing the
     * visible ones.
     */
    public void showDialog_moreTime(String title,String info){
        if(alertDialog != null && alertDialog.isShowing()){
            return;
        }
        if(isShowFlg == false){
            return;
        }
        textView_title.setText(title);
        textView_info.setText(info);
        alertDialog.show();
    }

    public void disMiss(){
        // The flag is set before the null check, so it takes effect even when init never ran.
        isShowFlg = false;
        if(alertDialog != null){
            alertDialog.dismiss();
        }
    }

    public interface OnAlertBlock{
        public void callBack();
    }
}
