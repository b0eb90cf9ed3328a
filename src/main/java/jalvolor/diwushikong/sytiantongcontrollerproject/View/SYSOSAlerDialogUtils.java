/*
 * Shows a progress dialog during an SOS action, first with a location-sending message and a
 * bobbing icon, then with a calling message. init must run first. showDialog starts the icon
 * animation, setAlertDialogText_Call swaps the text, and disMiss closes the dialog and stops the
 * animation.
 */
package jalvolor.diwushikong.sytiantongcontrollerproject.View;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import jalvolor.diwushikong.sytiantongcontrollerproject.R;

public class SYSOSAlerDialogUtils {
    private AlertDialog alertDialog;
    private TextView textView_progress;
    private ImageView imageView;

    public void init(final Context context, LayoutInflater layoutInflater){
        AlertDialog.Builder alertDialog_builder = new AlertDialog.Builder(context);
        View alertDialog_view = layoutInflater.inflate(R.layout.sy_alertdialog_sos_layout,null);
        textView_progress = alertDialog_view.findViewById(R.id.tv_prograssId);
        alertDialog_builder.setView(alertDialog_view);
        alertDialog = alertDialog_builder.create();
        // Taps outside the dialog do not close it.
        alertDialog.setCanceledOnTouchOutside(false);
        imageView = alertDialog_view.findViewById(R.id.image_sosId);
    }

    public void showDialog(){
        if (alertDialog!=null&&alertDialog.isShowing()){
            alertDialog.dismiss();
        }
        textView_progress.setText("正在发送位置信息给应急平台");
        alertDialog.show();
        // The icon moves down 20 pixels over 500 ms. With REVERSE and infinite repeats it slides
        // down and back until clearAnimation is called.
        TranslateAnimation animation = new TranslateAnimation(0,0,0,20);
        animation.setDuration(500);
        //无限循环
        animation.setRepeatCount(-1);
        animation.setRepeatMode(Animation.REVERSE);
        //给控件添加动画效果
        imageView.startAnimation(animation);   //开始动画
    }
    public void setAlertDialogText_Call(){
        if (alertDialog!=null&&alertDialog.isShowing()){
            alertDialog.dismiss();
        }
        // Only the text changes here. The animation started by showDialog is neither restarted nor
        // cleared.
        textView_progress.setText("正在呼叫SOS应急中心");
        alertDialog.show();
    }
    public void disMiss(){
        if (alertDialog!=null){
            alertDialog.dismiss();
        }
        // This stops the endless animation from showDialog even when the dialog was not showing.
        imageView.clearAnimation();           //结束动画
    }



}
