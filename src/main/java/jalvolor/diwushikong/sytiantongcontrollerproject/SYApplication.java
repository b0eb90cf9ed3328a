/*
 * Turns incoming-call reports into either an overlay banner with a looping ringtone or a jump to
 * SYCallphoneActivity. It sends the banner's answer and hang-up taps to the device through
 * SYBleSingMangerUtils. Lifecycle callbacks keep isAppInBackground current, and pushCalling
 * combines it with isOkShowPushFlg so that only the first ringing report of a call shows the
 * banner. Each button tap replaces the shared onSendCodeBackOkBlock with its own reply handler and
 * retries its code up to five more times, 500 ms apart, while no matching reply has come.
 */
package jalvolor.diwushikong.sytiantongcontrollerproject;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.NotificationManagerCompat;

import java.io.IOException;
import java.util.List;

import jalvolor.diwushikong.sytiantongcontrollerproject.Activity.SYCallphoneActivity;
import jalvolor.diwushikong.sytiantongcontrollerproject.Activity.SYPhoneUserActivity;
import jalvolor.diwushikong.sytiantongcontrollerproject.Ble_HFP.SYBleSingMangerUtils;
import jalvolor.diwushikong.sytiantongcontrollerproject.View.SYAnmotion;

public class SYApplication extends Application {
    
    private static SYApplication instance;
    private MediaPlayer mediaPlayer;
    private WindowManager mWindowManager;
    private View mPushView;
    /**
     * Starts true, so ringing reports that arrive before any activity has started are treated as
     * background and shown as the banner.
     */
    private boolean isAppInBackground = true;//是否处于后台
    /**
     * Cleared by pushCalling when it handles the first ringing report, and set again only when a
     * non-ringing report arrives, which makes the banner one-shot per call.
     */
    public boolean isOkShowPushFlg = true;//是否显示推送|| 手机不在进行中状态的时候显示推送，保留应用来电没有挂完，有新电话接入的情况
    // 定义通知ID和通道ID
    private static final int NOTIFICATION_ID = 1;
    private static final String CHANNEL_ID = "highPriorityChannel";
    private void vibrate(){
        Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        vibrator.vibrate(200);
    }
    public static Context getAppContext() {
        return instance;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        
        // 获取窗口服务
        mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        LayoutInflater inflater = LayoutInflater.from(this);
        // The banner is inflated once and reused for every call; showWindow attaches it and
        // cancelWindow detaches it.
        mPushView = inflater.inflate(R.layout.synotification_calling, null);
        ImageView miv_push_off = mPushView.findViewById(R.id.pushimageOffId);
        ImageView miv_push_on = mPushView.findViewById(R.id.pushimageOnId);
        // Hang-up sends the end-call code and removes the banner and ringtone at once, without
        // waiting for the device's reply.
        miv_push_off.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vibrate();
                SYAnmotion.animScaleIn(v);
                pushPhoneOff();
                cancelWindow();

            }
        });
        // Answer reads pushPhoneNumber at tap time; the banner stays until the answer is confirmed
        // and the call screen opens, or until pushCalling or a foreground change removes it.
        miv_push_on.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vibrate();
                SYAnmotion.animScaleIn(v);
                String phoneNumber = SYBleSingMangerUtils.sharedCenter().pushPhoneNumber;

                pushPhoneOn(phoneNumber);
            }
        });
        // Start, resume, pause and stop each recompute the flag. Because isBackground also calls
        // cancelWindow whenever the process is not in the background, bringing any activity
        // forward hides the banner and silences the ringtone.
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
                //应用从后台回到前台需要做的操作
                isAppInBackground = isBackground();
            }

            @Override
            public void onActivityResumed(Activity activity) {
                isAppInBackground = isBackground();
            }

            @Override
            public void onActivityPaused(Activity activity) {
                isAppInBackground = isBackground();
            }

            @Override
            public void onActivityStopped(Activity activity) {
                //应用从前台切到后台需要做的操作
                isAppInBackground = isBackground();
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {

            }
        });


        // Logs uncaught exceptions on any thread, then hands them on to the platform's handler,
        // which reports them and ends the process.
        final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable e) {
                //收集异常信息，并处理等操作
                Log.e("TAG", "uncaughtException: ========>>>" + thread.getName() + e.toString());
                if (defaultHandler != null) {
                    defaultHandler.uncaughtException(thread, e);
                }
            }
        });
    }

    public boolean isAppInBackground() {
        return isAppInBackground;
    }

    /**
     * Finds this package's process in the running list. IMPORTANCE_BACKGROUND gives true; any
     * other importance gives false and also calls cancelWindow. A process that is not listed gives
     * false with no side effect.
     */
    public boolean isBackground() {
        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager
                .getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            // The name of the process that this object is associated with.
            if (appProcess.processName.equals(getPackageName())) {
                if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND) {
                    Log.i("======>>>后台", appProcess.processName);
                    return true;
                } else {
                    Log.i("======>>>前台", appProcess.processName);
                    //app前台、一些延时的需求
                    cancelWindow();
                    return false;
                }
            }
        }
        return false;
    }



    /**
     * Compares cmdName with the fully qualified class name of the top activity of the most recent
     * task from getRunningTasks(1); a null or empty list gives false.
     */
    public boolean isTopActivity(String cmdName, Context context) {
        ActivityManager activityManager = (ActivityManager)
                context.getSystemService(Context.ACTIVITY_SERVICE);

        List<ActivityManager.RunningTaskInfo> runningTaskInfos = activityManager.getRunningTasks(1);
        if (runningTaskInfos != null && !runningTaskInfos.isEmpty()) {
            ComponentName topActivity = runningTaskInfos.get(0).topActivity;
            Log.e("TAG", "isTopActivity: ======>>>"+topActivity.getClassName());
            return topActivity != null && topActivity.getClassName().equals(cmdName);
        } else {
            return false;
        }


    }


    /**
     * Only a report of 1 is handled as ringing; any other value removes the banner and re-arms
     * isOkShowPushFlg. Trace with the app in background: the first 1 shows the banner and clears
     * the flag. Further 1s do nothing, because the first block needs the foreground and the second
     * needs the flag. Another value then removes the banner and sets the flag again.
     */
    public void pushCalling(int ispushCallSate){
        if((ispushCallSate == 1)){//回调方法这里监听只要是“振铃中”的状态; 屏蔽的有两种 来电中的全屏状态和应用后台状态（通过通知栏管理）

            // Runs only after the first report has been handled (flag false), so a call screen the
            // user left is brought back on each later ringing report while in the foreground and
            // phoneSate is 1.
            if(!isAppInBackground && !isOkShowPushFlg && SYBleSingMangerUtils.sharedCenter().phoneSate == 1){//在前台，如通话出现来电回调通知  定死类名+包名
                boolean isTopFlg = isTopActivity(SYCallphoneActivity.class.getName(),this);
                if(!isTopFlg){
                    Intent intent = new Intent();

                    // 设置目标Activity
                    intent.setClass(this, SYCallphoneActivity.class);

                    // 查找
                    SYPhoneUserActivity.SYPhoneUserModel model = SIngleMangerPhoneUser.sharedCenter().phoneUserModelMap.get(SYBleSingMangerUtils.sharedCenter().pushPhoneNumber);
                    if(model != null){
                        intent.putExtra("phoneNumber",model.phoneNumber);//有权限放存在的联系人model 没有的话放入电话号码即可
                        intent.putExtra("userName",model.userName);
                        intent.putExtra("image",model.photoUriString);

                        // 防止多个页面叠加
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(intent);
                    }else {//未知电话号码
                        intent.putExtra("phoneNumber",SYBleSingMangerUtils.sharedCenter().pushPhoneNumber.length() > 0 ? SYBleSingMangerUtils.sharedCenter().pushPhoneNumber : "");//有权限放存在的联系人model 没有的话放入电话号码即可
                        intent.putExtra("userName","未知");
                        intent.putExtra("image","");

                        // 防止多个页面叠加
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(intent);
                    }

                }
            }

            // Handles the first ringing report of a call. The flag is cleared on every path except
            // a foreground report while phoneSate is not 1, which leaves it set so the next report
            // tries again.
            if(isOkShowPushFlg){

                if(isAppInBackground){//后台就直接弹出通知栏
                    isOkShowPushFlg = false;
                    showWindow();
                }else{//不在后台
                    boolean isTopFlg = isTopActivity(SYCallphoneActivity.class.getName(),this);
                    if(isTopFlg){//在OK来电 不用做通知
                        isOkShowPushFlg = false;
                    }else {//不在OK来电， 通话状态中 跳转
                        if(SYBleSingMangerUtils.sharedCenter().phoneSate == 1){
                            isOkShowPushFlg = false;
                            //进入OK来电
                            Intent intent = new Intent();
                            // 设置目标Activity
                            intent.setClass(this, SYCallphoneActivity.class);

                            // 查找
                            SYPhoneUserActivity.SYPhoneUserModel model = SIngleMangerPhoneUser.sharedCenter().phoneUserModelMap.get(SYBleSingMangerUtils.sharedCenter().pushPhoneNumber);
                            if(model != null){
                                intent.putExtra("phoneNumber",model.phoneNumber);//有权限放存在的联系人model 没有的话放入电话号码即可
                                intent.putExtra("userName",model.userName);
                                intent.putExtra("image",model.photoUriString);

                                // 防止多个页面叠加
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                startActivity(intent);
                            }else {//未知电话号码
                                intent.putExtra("phoneNumber",SYBleSingMangerUtils.sharedCenter().pushPhoneNumber.length() > 0 ? SYBleSingMangerUtils.sharedCenter().pushPhoneNumber : "");//有权限放存在的联系人model 没有的话放入电话号码即可
                                intent.putExtra("userName","未知");
                                intent.putExtra("image","");

                                // 防止多个页面叠加
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                startActivity(intent);
                            }
                        }
                    }
                }

            }



        }else {//去掉通知
            cancelWindow();
            isOkShowPushFlg = true;
        }
    }

    /**
     * Registers a high-importance channel; notification channels exist only from API 26, so older
     * versions skip it.
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "High Priority Channel", NotificationManager.IMPORTANCE_HIGH);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Removes the notification posted under NOTIFICATION_ID, if one is showing.
     */
    private void cancelNotification(){
        // 获取NotificationManagerCompat对象
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        notificationManager.cancel(NOTIFICATION_ID);
    }




    /**
     * Fills the banner from the contact map, falling back to the raw number, or to fixed text when
     * the number is empty. It then adds the banner at the top of the screen, turns the speaker on
     * and starts the ringtone. Within this class it is reached only from pushCalling while
     * isOkShowPushFlg is true, and that flag is cleared in the same step, so the reused view is
     * not added while still attached.
     */
    private void showWindow() {
        TextView item1 = mPushView.findViewById(R.id.tv_pushWindow_item1Id);
        TextView item2 = mPushView.findViewById(R.id.tv_pushWindow_item2Id);

        SYPhoneUserActivity.SYPhoneUserModel userModel = SIngleMangerPhoneUser.sharedCenter().phoneUserModelMap.get(SYBleSingMangerUtils.sharedCenter().pushPhoneNumber);
        if(userModel != null){
            item1.setText(userModel.userName);
            item2.setText(userModel.phoneNumber);
        }else {
            if(SYBleSingMangerUtils.sharedCenter().pushPhoneNumber.length()> 0){
                item1.setText("未知电话号码");
                item2.setText(SYBleSingMangerUtils.sharedCenter().pushPhoneNumber);
            }else {
                item1.setText("STbox天通卫星");
                item2.setText("未知电话号码正在呼入");
            }
        }

        // An application overlay needs the draw-over-other-apps permission; without it addView
        // throws.
        int layoutFlag = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                layoutFlag,
                //通过该标志使得状态栏可见，阻止获取焦点，允许其他触摸事件传递到应用之后的
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT
        );
        params.gravity = Gravity.TOP;
        mWindowManager.addView(mPushView, params);
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        audioManager.setSpeakerphoneOn(true);
        playLoading();
    }

    /**
     * Can run when nothing is showing, because the player may be null and the view is removed only
     * while attached. Repeated calls from isBackground therefore only switch the speaker off
     * again.
     */
    private void cancelWindow(){
        releasePlayLoading();
        // The speaker was switched on for the ringtone only.
        ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).setSpeakerphoneOn(false);
        if (mWindowManager != null && mPushView != null && mPushView.getParent() != null) {
            mWindowManager.removeView(mPushView);
        }

    }

    private boolean isSending_break = false;
    private int number = 0;
    /**
     * Resets the retry count and installs a reply handler that stops pending retries when code
     * 0x06 arrives. It replaces any handler installed by an earlier tap.
     */
    private  void pushPhoneOff(){
        number = 0;
        SYBleSingMangerUtils.sharedCenter().onSendCodeBackOkBlock = new SYBleSingMangerUtils.OnSendCodeBackOkBlock() {
            @Override
            public void callBack(byte code) {
                if((code == 0x06) && isSending_break){
                    isSending_break = false;
                }
            }
        };
        sendCodeToBle();
    }
    private void sendCodeToBle(){
        byte[] data = {};
        // Sends the hang-up code with an empty payload. Whenever the send reports back here,
        // whatever its boolean, a retry is armed.
        SYBleSingMangerUtils.sharedCenter().sendData_testCode_block(SYBleSingMangerUtils.CodeEnum.Code_discallPhone_Enum, data, new SYBleSingMangerUtils.OnSendTestCodeBlock() {
            @Override
            public void callBack(boolean f) {
                isSending_break = true;
                toastNetWork_error();
            }
        });

    }

    /**
     * After 500 ms, resends if no reply has cleared isSending_break and fewer than five retries
     * have run. With the first send, at most six go out: number goes 0→1 through 4→5 with a resend
     * each time, then at 5 the state is reset.
     */
    private void toastNetWork_error() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(500);
                    if(isSending_break && number < 5){
                        number++;
                        sendCodeToBle();
                    }else {
                        isSending_break = false;
                        number = 0;
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }


    private boolean isSending_pushOn_break = false;
    private int number_on = 0;
    private boolean jalvolor_callPhoneFlg = false;
    /**
     * The reply handler waits for code 0x0F and then opens the call screen once phoneSate reads 2,
     * in the same reply or a later one within the 4 s window of sleepThreadFlg. The contact is
     * looked up by the number captured at tap time, not by the current pushPhoneNumber.
     */
    private void pushPhoneOn(String phoneNumberStr){
        SYApplication context = this;
        number_on = 0;
        SYBleSingMangerUtils.sharedCenter().onSendCodeBackOkBlock = new SYBleSingMangerUtils.OnSendCodeBackOkBlock() {
            @Override
            public void callBack(byte code) {

                // Both checks run on every reply, so if phoneSate is already 2 when the 0x0F reply
                // comes, the call screen opens right away.
                if((code == 0x0F) && isSending_pushOn_break){//通话转移 推送 接听成功
                    isSending_pushOn_break = false;
                    jalvolor_callPhoneFlg = true;
                    sleepThreadFlg();

                }

                if(SYBleSingMangerUtils.sharedCenter().phoneSate == 2 && jalvolor_callPhoneFlg){//通话中 跳转OK
                    jalvolor_callPhoneFlg = false;
                    Intent intentCall = new Intent(context,SYCallphoneActivity.class);
                    SYPhoneUserActivity.SYPhoneUserModel model = SIngleMangerPhoneUser.sharedCenter().phoneUserModelMap.get(phoneNumberStr);
                    if(model != null){
                        intentCall.putExtra("phoneNumber",model.phoneNumber);//有权限放存在的联系人model 没有的话放入电话号码即可
                        intentCall.putExtra("userName",model.userName);
                        intentCall.putExtra("image",model.photoUriString);

                        // 防止多个页面叠加
                        intentCall.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intentCall.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    }else {//未知电话号码
                        intentCall.putExtra("phoneNumber",phoneNumberStr.length()>0 ? phoneNumberStr : "");//有权限放存在的联系人model 没有的话放入电话号码即可
                        intentCall.putExtra("userName","未知");
                        intentCall.putExtra("image","");

                        // 防止多个页面叠加
                        intentCall.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intentCall.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    }
                    context.startActivity(intentCall);
                    cancelWindow();

                }

            }
        };
        sendCodeToBle_on();

    }
    private void sendCodeToBle_on(){
        byte[] data = {};
        // Same retry scheme as the hang-up path but with its own flag and counter, so answer and
        // hang-up retries do not share state.
        SYBleSingMangerUtils.sharedCenter().sendData_testCode_block(SYBleSingMangerUtils.CodeEnum.Code_testpush_Enum, data, new SYBleSingMangerUtils.OnSendTestCodeBlock() {
            @Override
            public void callBack(boolean f) {
                isSending_pushOn_break = true;
                toastNetWork_errorPushOn();
            }
        });
    }

    private void toastNetWork_errorPushOn() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(500);
                    if(isSending_pushOn_break && number_on < 5){
                        number_on++;
                        sendCodeToBle_on();
                    }else {
                        isSending_pushOn_break = false;
                        number_on = 0;
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Limits how long after the answer confirmation a phoneSate of 2 still opens the call screen:
     * after 4 s the flag is cleared.
     */
    private void sleepThreadFlg(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(4000);
                    if(jalvolor_callPhoneFlg){
                        jalvolor_callPhoneFlg = false;
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Creates a new player for each banner and loops the raw calling resource on the voice-call
     * stream until releasePlayLoading. An IOException is only printed, which leaves the player
     * unstarted but still in the field for release.
     */
    private void playLoading(){
        mediaPlayer = new MediaPlayer();
        try {
            AssetFileDescriptor fileDescriptor = getResources().openRawResourceFd(R.raw.calling);
            mediaPlayer.setDataSource(fileDescriptor.getFileDescriptor(), fileDescriptor.getStartOffset(), fileDescriptor.getLength());
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
            fileDescriptor.close();
            mediaPlayer.prepare();

            mediaPlayer.setLooping(true);
            mediaPlayer.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void stopPlayLoading(){
        if(mediaPlayer != null){
            mediaPlayer.stop();
        }
    }

    /**
     * Stops and frees the player and clears the field, so a later call finds nothing to release.
     */
    private void releasePlayLoading(){
        stopPlayLoading();
        if(mediaPlayer != null){
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
}
