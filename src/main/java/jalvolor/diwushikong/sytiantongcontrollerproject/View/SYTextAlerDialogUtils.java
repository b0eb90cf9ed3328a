/*
 * Shows a confirm dialog with a title and a message. OK closes it and then runs a no-argument
 * callback, while the cancel button only closes it. init wires the buttons and creates the dialog
 * once, and showDialog reuses it with new text, so init must come before showDialog.
 */
package jalvolor.diwushikong.sytiantongcontrollerproject.View;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import jalvolor.diwushikong.sytiantongcontrollerproject.R;

public class SYTextAlerDialogUtils {
    private AlertDialog alertDialog;
    private TextView textView_title;
    private TextView textView_info;

    private ImageView imageView_ok;
    private ImageView imageView_fase;

    /**
     * The callback parameter is typed as SYAlerDialogUtils.OnAlertBlock, not the interface nested
     * below. It may be null, and then OK only closes the dialog.
     */
    public void init(final Context context, LayoutInflater layoutInflater, SYAlerDialogUtils.OnAlertBlock onAlertBlock){
        AlertDialog.Builder alertDialog_builder = new AlertDialog.Builder(context);
        View alertDialog_view = layoutInflater.inflate(R.layout.sy_alertdialog_txt_layout,null);
        textView_title = (TextView)alertDialog_view.findViewById(R.id.tv_alertdialog_titleId);
        textView_info = (TextView)alertDialog_view.findViewById(R.id.tv_alertdialog_infoId);
        imageView_ok = (ImageView)alertDialog_view.findViewById(R.id.imageview_alertdialog_okId);
        imageView_fase = (ImageView)alertDialog_view.findViewById(R.id.imageview_alertdialog_faseId);


        imageView_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SYAnmotion.animScaleIn(view);
                // Dismissing before the callback lets the callback open this or another dialog
                // without it being closed straight afterwards.
                alertDialog.dismiss();
                if (onAlertBlock!=null){
                    onAlertBlock.callBack();
                }
            }
        });
        imageView_fase.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SYAnmotion.animScaleIn(view);
                alertDialog.dismiss();
            }
        });
        alertDialog_builder.setView(alertDialog_view);
        alertDialog = alertDialog_builder.create();
    }

    public void showDialog(String title,String info){       //带有弹窗内容
        // An open dialog is closed and shown again, so the new title and info appear on a fresh
        // show.
        if (alertDialog!=null&&alertDialog.isShowing()){
            alertDialog.dismiss();
        }
        textView_title.setText(title);
        textView_info.setText(info);
        alertDialog.show();;
    }

    public  interface OnAlertBlock{
        void callBack();
    }
}
