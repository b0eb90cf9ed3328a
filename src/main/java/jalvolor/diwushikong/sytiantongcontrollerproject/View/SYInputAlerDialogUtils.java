/*
 * Shows a text-input dialog with a title, an edit field, a confirm image and a cancel image. init
 * builds the dialog and wires both images. Confirm passes the typed text to the callback only when
 * the text is not empty; otherwise it shows a short toast and keeps the dialog open. Nothing in
 * this class clears the field between shows, so earlier input appears again.
 */
package jalvolor.diwushikong.sytiantongcontrollerproject.View;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import jalvolor.diwushikong.sytiantongcontrollerproject.R;

public class SYInputAlerDialogUtils {
    private AlertDialog alertDialog;
    private TextView textView_title;
    /**
     * An EditText, whose content is what the callback receives.
     */
    private EditText textView_info;
    private ImageView imageView_ok;
    private ImageView imageView_fase;
    public void init(Context context,LayoutInflater inflater,OnAlertBlock block){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View view = inflater.inflate(R.layout.sy_alertdialog_input_layout, null);
        textView_title = view.findViewById(R.id.tv_alertdialog_titleId);
        textView_info = view.findViewById(R.id.tv_alertdialog_infoId);
        imageView_ok = view.findViewById(R.id.imageview_alertdialog_okId);
        imageView_fase = view.findViewById(R.id.imageview_alertdialog_faseId);
        imageView_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SYAnmotion.animScaleIn(v);
                // Any non-empty text passes, including spaces only, because no trimming is done.
                if(textView_info.getText().toString().length() > 0){
                    // The dialog is dismissed before the callback, so the callback can open
                    // another dialog while this one is already closed.
                    alertDialog.dismiss();
                    if(block != null){
                        // The text is read again after the dismiss. The EditText keeps its
                        // content, so this matches the value just checked.
                        block.callBack(textView_info.getText().toString());
                    }
                }else {
                    Toast.makeText(context,"请输入信息",Toast.LENGTH_SHORT).show();
                }
            }
        });
        imageView_fase.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SYAnmotion.animScaleIn(v);
                // Cancel only closes the dialog. The callback is not called, and the typed text
                // stays in the field.
                alertDialog.dismiss();
            }
        });
        builder.setView(view);
        alertDialog = builder.create();

    }

    public void showDialog(String title){
        if(alertDialog != null && alertDialog.isShowing()){
            alertDialog.dismiss();
        }
        textView_title.setText(title);
        alertDialog.show();
    }

    public void showDialog_moreTime(String title){
        // An already showing dialog is left as it is and keeps its old title, unlike showDialog,
        // which closes and reshows it.
        if(alertDialog != null && alertDialog.isShowing()){
            return;
        }
        textView_title.setText(title);
        alertDialog.show();
    }

    public interface OnAlertBlock{
        public void callBack(String info);
    }
}
