/*
 * Builds a one-button dialog whose body is a WebView, with JavaScript enabled. The WebView loads a
 * local asset page named by a string resource. The OK image only closes the dialog. init must run
 * before showDialog, which uses the dialog and title view that init creates.
 */
package jalvolor.diwushikong.sytiantongcontrollerproject.View;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import jalvolor.diwushikong.sytiantongcontrollerproject.R;

public class SYAlerDialogUtils_sv {
    private AlertDialog alertDialog;
    private TextView textView_title;
    /**
     * A WebView, whose content is fixed in init, so showDialog can only change the title.
     */
    private WebView textView_info;
    private ImageView imageView_ok;
    public void init(Context context, LayoutInflater inflater, SYAlerDialogUtils.OnAlertBlock block){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View view = inflater.inflate(R.layout.sy_alerdialog_layout_agreen, null);
        textView_title = view.findViewById(R.id.tv_alertdialog_titleId);
        textView_info = view.findViewById(R.id.tv_alertdialog_infoId);
        imageView_ok = view.findViewById(R.id.imageview_alertdialog_okId);

        WebSettings settings = textView_info.getSettings();
        settings.setJavaScriptEnabled(true);
        // Loaded once at init, before the dialog is first shown, so reopening the dialog does not
        // reload the page.
        textView_info.loadUrl("file:///android_asset/" + context.getString(R.string.privacy_policy));
        imageView_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SYAnmotion.animScaleIn(v);
                alertDialog.dismiss();
            }
        });
        builder.setView(view);
        alertDialog = builder.create();

    }

    public void showDialog(String title,String info){
        // A dialog that is already showing is dismissed and shown again with the new title.
        if(alertDialog != null && alertDialog.isShowing()){
            alertDialog.dismiss();
        }
        textView_title.setText(title);
        alertDialog.show();
    }

    /**
     * Has the same shape as SYAlerDialogUtils.OnAlertBlock, but init takes that other type, not
     * this one.
     */
    public interface OnAlertBlock{
        public void callBack();
    }

}
