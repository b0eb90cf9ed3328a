/*
 * Builds an agreement dialog that outside touches do not close. It holds a local asset page in a
 * WebView, an accept image, a decline image and a checkbox. init must run once before showDialog,
 * because showDialog uses the views and dialog that init creates. The callback gets true for
 * accept or false for decline, plus the checkbox state, which is kept in a field.
 */
package jalvolor.diwushikong.sytiantongcontrollerproject.View;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import jalvolor.diwushikong.sytiantongcontrollerproject.R;

public class SYAgreenAlerDialogUtils {
    private AlertDialog alertDialog;
    private TextView textView_title;
    private WebView textView_info;
    private ImageView imageView_ok;
    private ImageView imageView_fase;
    private CheckBox checkBox;
    /**
     * Mirrors the checkbox and starts false, so accept leaves the dialog open until the box is
     * ticked.
     */
    private boolean isCheckedFlg = false;
    public void init(Context context,LayoutInflater inflater, OnAlertBlock block){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View view = inflater.inflate(R.layout.sy_alerdialog_agreen_layout, null);
        textView_title = view.findViewById(R.id.tv_alertdialog_titleId);
        textView_info = view.findViewById(R.id.tv_alertdialog_infoId);
        imageView_ok = view.findViewById(R.id.imageview_alertdialog_okId);
        imageView_fase = view.findViewById(R.id.imageview_alertdialog_faseId);
        checkBox = view.findViewById(R.id.checkboxId);

        WebSettings settings = textView_info.getSettings();
        settings.setJavaScriptEnabled(true);
        // The page name comes from a string resource, so each locale can point to its own file
        // under the app's assets.
        textView_info.loadUrl("file:///android_asset/" + context.getString(R.string.privacy_policy));
        imageView_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SYAnmotion.animScaleIn(v);
                // Unticked: the callback still fires with (true, false), but the dialog stays
                // open. The caller tells this case apart by the second argument.
                if(isCheckedFlg == false){
                    if(block != null){
                        block.callBack(true, isCheckedFlg);
                    }
                    return;
                }
                // Ticked: the dialog is dismissed first, then (true, true) is reported.
                alertDialog.dismiss();
                if(block != null){
                    block.callBack(true, isCheckedFlg);
                }
            }
        });
        imageView_fase.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SYAnmotion.animScaleIn(v);
                // Decline always dismisses, whatever the checkbox state. It reports false along
                // with the current checkbox value.
                alertDialog.dismiss();
                if(block != null){
                    block.callBack(false, isCheckedFlg);
                }
            }
        });
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                isCheckedFlg = isChecked;
                Log.e("TAG", "onCheckedChanged: ======>>"+isCheckedFlg );
            }
        });
        builder.setView(view);
        alertDialog = builder.create();
        // Outside touches do not close the dialog; the back key is not disabled here.
        alertDialog.setCanceledOnTouchOutside(false);
    }

    public void showDialog(String title,String info){
        // A dialog that is already showing is dismissed and shown again, so repeated calls do not
        // stack dialogs.
        if(alertDialog != null && alertDialog.isShowing()){
            alertDialog.dismiss();
        }
        textView_title.setText(title);
        alertDialog.show();
    }

    /**
     * First argument: true for accept, false for decline. Second argument: whether the checkbox
     * was ticked at the moment of the click.
     */
    public interface OnAlertBlock{
        public void callBack(boolean flg, boolean flg2);
    }

}
