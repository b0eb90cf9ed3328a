/*
 * Shows a modal download-progress dialog holding a DownloadProgressView bar and a percent label.
 * init builds it once. The show methods reset the bar and label to 0 before showing, and the
 * setters update both together during the transfer.
 */
package jalvolor.diwushikong.sytiantongcontrollerproject.View;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import jalvolor.diwushikong.sytiantongcontrollerproject.R;

public class SYDownloadAlerDialogUtils {

    private AlertDialog alertDialog;
    private DownloadProgressView downloadProgressView;
    private TextView textView_progress;
    public void init(Context context, LayoutInflater inflater){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View view = inflater.inflate(R.layout.sy_alertdialog_download_layout, null);
        textView_progress = view.findViewById(R.id.tv_prograssId);
        downloadProgressView = view.findViewById(R.id.downloadId);
        builder.setView(view);
        alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(false); // 点击外部不取消
        // With back and outside taps disabled, disMiss is the only way this class closes the
        // dialog.
        alertDialog.setCancelable(false); // 完全禁止点击外部或按返回键
        view.setOnTouchListener((v, event) -> {
            // 消耗所有触摸事件，防止传递到底层
            return true;
        });
    }

    public void showDialog(){
        // Reshowing resets the progress, so a second download starts from 0% rather than where the
        // last one stopped.
        if(alertDialog != null && alertDialog.isShowing()){
            alertDialog.dismiss();
        }

        downloadProgressView.setProgress(0);
        textView_progress.setText("0%");
        alertDialog.show();
    }

    public void showDialog_mcu(){
        if(alertDialog != null && alertDialog.isShowing()){
            alertDialog.dismiss();
        }

        downloadProgressView.setProgress(0);
        // Same reset as showDialog, but with a text prefix before the 0% label.
        textView_progress.setText("正在更新mcu固件 0%");
        alertDialog.show();
    }

    public void setAlertDialogProgress(int number){
        // Example: 45 sets the bar to 45% of its width and the label to "45%". The value is not
        // clamped.
        downloadProgressView.setProgress(number);
        textView_progress.setText(number+"%");
    }

    public void setAlertDialogProgress_info(int number,String info){
        downloadProgressView.setProgress(number);
        // info is placed directly before the number, with nothing in between. Example: info "x "
        // with 30 gives "x 30%".
        textView_progress.setText(info + number+"%");
    }

    public void disMiss(){
        // The null check means that calling this before init has no effect.
        if(alertDialog != null){
            alertDialog.dismiss();
        }
    }

}
