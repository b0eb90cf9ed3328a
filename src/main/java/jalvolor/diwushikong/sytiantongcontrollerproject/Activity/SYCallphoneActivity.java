/*
 * Runs the screen for one phone call over the selected Bluetooth device: it shows the caller,
 * rings for an incoming call, and handles answering, hanging up, audio routing and keypad tones.
 * Commands go out through the SYBleSingMangerUtils singleton. Replies come back through one shared
 * callback, and the isSending_* flags tell which command each reply belongs to, while background
 * threads resend up to five times. A two-minute countdown polls the phone state each second until
 * the call connects, then a Timer shows the time since calendar_oldtimer. Apart from the early
 * exits in onCreate, exits run releaseAll, which saves the history record and frees audio, timers
 * and callbacks.
 */
package jalvolor.diwushikong.sytiantongcontrollerproject.Activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import jalvolor.diwushikong.sytiantongcontrollerproject.Ble_HFP.Client.SYBluetoothClient_IISSleepThread;
import jalvolor.diwushikong.sytiantongcontrollerproject.Ble_HFP.SYBleSingMangerUtils;
import jalvolor.diwushikong.sytiantongcontrollerproject.HistorySPTool.HistoryPhoneModel;
import jalvolor.diwushikong.sytiantongcontrollerproject.HistorySPTool.PhoneHistoryManger;
import jalvolor.diwushikong.sytiantongcontrollerproject.R;
import jalvolor.diwushikong.sytiantongcontrollerproject.SYSingleManger;
import jalvolor.diwushikong.sytiantongcontrollerproject.SYVisonTool;
import jalvolor.diwushikong.sytiantongcontrollerproject.View.SYAnmotion;

/**
 * Implements View.OnClickListener so that the twelve keypad cells bound in initUI_call share the
 * single onClick method below; every other button gets its own anonymous listener.
 */
public class SYCallphoneActivity extends AppCompatActivity implements View.OnClickListener {
    private ImageView imageView_pushOff;
    private TextView textView_name;
    private TextView textView_phone;
    private TextView textView_time;
    private ImageView imageView_link;
    private LinearLayout linearLayout_push;
    private LinearLayout linearLayout_pushgone;

    private ImageView imageView_pushOn;
    /**
     * The 0x06 branch of the acknowledgement callback clears this flag, and that is what stops the
     * resend loop in toastNetWork_error.
     */
    private boolean isSending_break = false;//是否正在发送断开
    /**
     * Set once an answer send is accepted and cleared by the 0x0f acknowledgement;
     * toastNetWork_errorPushOn reads it to decide whether to resend.
     */
    private boolean isSending_pushOn_break = false;//是否正在发送接听

    /**
     * Ring tone player; it is non-null only from playLoading_push until releasePlayLoading
     * releases it.
     */
    private MediaPlayer mediaPlayer;
    private MediaPlayer mediaPlayer_sorry;
    private LinearLayout linearLayout;
    /**
     * Assigned near the end of onCreate, after the Bluetooth checks, so the early exit paths in
     * onCreate still see it as null.
     */
    AudioManager audioManager;
    private TimerTask timerTask;

    private KProgressHUD hud;

    private ImageView imageView_item1;
    private ImageView imageView_item2;
    private ImageView imageView_item5;

    /**
     * Created in onCreate and closed and nulled by releaseAll or onDestroy, which is why the mute
     * and sound buttons check it for null.
     */
    SYBluetoothClient_IISSleepThread bluetoothClientThread;

    /**
     * Ring and poll countdown from initNSTimer; it is cancelled as soon as the call connects or
     * any exit path runs.
     */
    CountDownTimer timer_link;
    private Timer timer_number;
    private Handler handler;
    private Runnable runnable;
    /**
     * Stays null for a call that never connects, which is how addHistoryModel tells an answered
     * call from an unanswered one.
     */
    private Calendar calendar_oldtimer;

    private ImageView imageView_icon;

    boolean isCalling = true;//是否仍在呼叫中(尚未接通)
    boolean isBreakDown = false;//主动断开了

    private int number_BLE_net = 0;//重发计数
    /**
     * Resend counter for the answer command, used by toastNetWork_errorPushOn in the same way
     * number_BLE_net is used for hanging up.
     */
    private int number_BLE_net_caalOn = 0;
    /**
     * Every keypad symbol sent during this call, in order; onClick rebuilds the keypad display
     * from this list.
     */
    private ArrayList<String> phoneNumberArray = new ArrayList<>();

    //音频焦点监听, 请求和放弃焦点用同一个对象
    private final AudioManager.OnAudioFocusChangeListener onAudioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            // Only logs the focus change; nothing here pauses or lowers playback when focus is
            // lost.
            Log.e("TAG", "onAudioFocusChange: ==========" + focusChange);
        }
    };

    @Override
    protected void onResume() {
        super.onResume();//请求获取音频焦点
        // Focus is requested for the voice call stream on every resume, with the same listener
        // object that releaseAll passes when it gives focus up.
        audioManager.requestAudioFocus(onAudioFocusChangeListener, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sycallphone);
        // 0 is the value every release path writes into phoneSate, so the screen stays open only
        // while another value is set. It leaves here before any callback, thread or player exists,
        // which is why releaseAll is not needed.
        if (SYBleSingMangerUtils.sharedCenter().phoneSate == 0){
            backHome();
            finish();
            return;
        }

        initUI();
        initUI_call();

        // initUI fills textView_phone from the intent, so it must run before this line reads that
        // text.
        initHistoryModel(textView_phone.getText().toString());

        // The HUD is created after the listeners are attached, and every use of it checks for
        // null.
        hud = KProgressHUD.create(SYCallphoneActivity.this);
        // This replaces whatever callback another screen had set on the shared manager, and
        // releaseAll sets it back to null.
        SYBleSingMangerUtils.sharedCenter().onSendCodeBackOkBlock = new SYBleSingMangerUtils.OnSendCodeBackOkBlock() {
            @Override
            public void callBack(byte commondcode) {
                //因为共用了一个回调，所以通过判断是否在发送通讯发送来确定是否是相应业务的反馈
                if (commondcode == 0x06 && isSending_break) {//已经成功断开
                    // Clearing the flag first makes the pending resend thread take its reset
                    // branch instead of sending again.
                    isSending_break = false;
                    isBreakDown = true;//主动断开
                    stopPlayLoading();
                    releaseAll();
                    backHome();
                    finish();
                    overridePendingTransition(R.anim.callphone_down_item1, R.anim.callphone_down_item2);

                } else if (commondcode == 0x0f && isSending_pushOn_break) {//接通
                    // Clearing this flag ends the answer resend loop in toastNetWork_errorPushOn.
                    isSending_pushOn_break = false;
                    if (hud != null) {
                        hud.dismiss();
                        number_BLE_net_caalOn = 0;
                    }
                    isCalling = false;
                    // The connect time drives the elapsed-time display and the duration that
                    // addHistoryModel stores.
                    calendar_oldtimer = Calendar.getInstance();
                    releasePlayLoading();
                    reflishUI_call();

                } else if (commondcode == 0x17 && isSending_122) {//122发送完成
                    isSending_122 = false;
                    if (hud!=null){
                        number_122 = 0;
                    }
                    // After the tone acknowledgement the HUD stays up for two more seconds, waited
                    // out on a separate thread, before it is dismissed.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(2000);
                                hud.dismiss();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();

                }
            }
        };

        if (SYSingleManger.sharedCenter().selectBluetoothDevice == null) {//蓝牙断开
            // Clicking the hang-up row reuses its handler, which shows the HUD and sends the
            // call-off command. audioManager is still null at this point, and releaseAll checks
            // for that.
            linearLayout.performClick();
            releaseAll();
            backHome();
            finish();
            return;
        }
        //开启iisp传喻
        SYBleSingMangerUtils.sharedCenter().isIISPCMFlg = true;
        // With isIISPCMFlg set, closeBleMessage runs before the audio thread for the same device
        // is created and started.
        SYBleSingMangerUtils.sharedCenter().closeBleMessage();
        bluetoothClientThread = new SYBluetoothClient_IISSleepThread(SYSingleManger.sharedCenter().selectBluetoothDevice);
        // A dropped audio link is reported from the thread's own context. The handler moves to the
        // UI thread and clicks the hang-up row, so the normal call-off send and its resends run.
        bluetoothClientThread.onBlock = new SYBluetoothClient_IISSleepThread.OnBlock() {
            @Override
            public void callBack_disconnect() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        linearLayout.performClick();
                    }
                });
            }
        };
        bluetoothClientThread.start();

        // Only a change to phoneSate 0 is acted on. isBreakDown is set first, so a repeated report
        // or an exit already under way does not end the screen twice.
        SYBleSingMangerUtils.sharedCenter().onTianTongConnectBlock = new SYBleSingMangerUtils.OnTianTongConnectBlock() {
            @Override
            public void message_tiantongStateChange() {
                if (isBreakDown) {
                    return;
                }
                if (SYBleSingMangerUtils.sharedCenter().phoneSate == 0) {
                    isBreakDown = true;
                    if (hud != null) {
                        hud.dismiss();
                        number_BLE_net = 0;
                    }
                    if (isCalling) {//因为电话没有挂断所以，需要通知远端挂断电话
                        // Both branches send the call-off command with an empty payload before
                        // releasing everything; the ringing branch also cancels the ring timer
                        // directly.
                        byte[] bty = new byte[0];
                        SYBleSingMangerUtils.sharedCenter().sendData_code(SYBleSingMangerUtils.CodeEnum.Code_discallPhone_Enum, bty);
                        releasePlayLoading();
                        releaseTimer_link();
                        releaseAll();
                        backHome();
                        finish();
                        overridePendingTransition(R.anim.callphone_down_item1, R.anim.callphone_down_item2);
                    } else {
                        byte[] bty = new byte[0];
                        SYBleSingMangerUtils.sharedCenter().sendData_code(SYBleSingMangerUtils.CodeEnum.Code_discallPhone_Enum, bty);
                        releasePlayLoading();
                        releaseAll();
                        backHome();
                        finish();
                        overridePendingTransition(R.anim.callphone_down_item1, R.anim.callphone_down_item2);
                    }
                }

            }
        };

        //设置不用扬声器
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        audioManager.setSpeakerphoneOn(false);


        // playLoading_push may turn the speaker back on to ring an incoming call, so it must come
        // after the line above; answering turns the speaker off again.
        playLoading_push();
        // Starts the ring and poll countdown and prepares the elapsed-time task, which runs only
        // once the call connects.
        initNSTimer();
    }

    /**
     * Binds the views, fills in the caller details from the intent extras "phoneNumber",
     * "userName" and "image", picks which panel to show, and attaches the button listeners.
     */
    private void initUI() {
        linearLayout_push = (LinearLayout) findViewById(R.id.pushlinearlayoutId);
        linearLayout_pushgone = (LinearLayout) findViewById(R.id.pushlinearlayoutGoneId);
        imageView_pushOff = (ImageView) findViewById(R.id.pushimageOffId);
        imageView_pushOn = (ImageView) findViewById(R.id.pushimageOnId);
        linearLayout = (LinearLayout) findViewById(R.id.ll_callphone_item4Id);
        imageView_link = (ImageView) findViewById(R.id.image_linkId);

        textView_name = (TextView) findViewById(R.id.tv_callphone_nameId);
        textView_phone = (TextView) findViewById(R.id.tv_callphone_phoneId);
        textView_time = (TextView) findViewById(R.id.tv_callphone_timeId);

        imageView_item1 = (ImageView) findViewById(R.id.app_callphone_item1);
        imageView_item2 = (ImageView) findViewById(R.id.app_callphone_item2);
        imageView_item5 = (ImageView) findViewById(R.id.app_callphone_item5);

        imageView_icon = (ImageView) findViewById(R.id.imageview_callphone_iconId);
        linearLayout_shuzi = (LinearLayout) findViewById(R.id.app_shuzishowId);

        // Any exception while reading the extras is swallowed, and the screen carries on with
        // whatever the views already held.
        try {
            Intent getIntent = getIntent();
            String phoneNumber = getIntent.getStringExtra("phoneNumber");
            String userName = getIntent.getStringExtra("userName");
            String image = getIntent.getStringExtra("image");
            // A missing or empty image keeps the layout's default icon. The literal "url/sos"
            // selects a bundled SOS icon, and any other value is loaded by Glide as a URI with
            // corners rounded by 40 pixels.
            if (image != null && image.length() > 0) {//网络头像
                if (image.equals("url/sos")) {
                    imageView_icon.setImageResource(R.mipmap.app_callphone_sos);
                } else {
                    Uri uri = Uri.parse(image);
                    Glide.with(SYCallphoneActivity.this).load(uri).apply(RequestOptions.bitmapTransform(new RoundedCorners(40))).into(imageView_icon);
                }
            }
            textView_name.setText(userName);
            textView_phone.setText(phoneNumber);

        } catch (Exception e) {

        }

        // The answer and decline panel shows only for an incoming call (ispushCallSate 1) while
        // phoneSate is 1; every other case shows the in-call panel.
        if (SYBleSingMangerUtils.sharedCenter().ispushCallSate == 1 && SYBleSingMangerUtils.sharedCenter().phoneSate == 1) {
            linearLayout_pushgone.setVisibility(View.GONE);
            linearLayout_push.setVisibility(View.VISIBLE);
        } else {
            linearLayout_pushgone.setVisibility(View.VISIBLE);
            linearLayout_push.setVisibility(View.GONE);
        }


        imageView_item1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (bluetoothClientThread == null) {
                    return;
                }
                // The selection flips and the icon changes only when openSpeek reports success, so
                // a failed call leaves the button unchanged. A selected button calls
                // openSpeek(true) and shows the off icon.
                if (imageView_item1.isSelected()) {
                    if (bluetoothClientThread.openSpeek(true)) {
                        imageView_item1.setImageResource(R.mipmap.app_callphone_item1_off);
                        imageView_item1.setSelected(!imageView_item1.isSelected());
                    }
                } else {
                    if (bluetoothClientThread.openSpeek(false)) {
                        imageView_item1.setImageResource(R.mipmap.app_callphone_item1_on);
                        imageView_item1.setSelected(!imageView_item1.isSelected());
                    }
                }
            }
        });
        imageView_item2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (bluetoothClientThread == null) {
                    return;
                }
                // Same pattern as the button above, but it calls openSound.
                if (imageView_item2.isSelected()) {
                    if (bluetoothClientThread.openSound(true)) {
                        imageView_item2.setImageResource(R.mipmap.app_callphone_item2_off);
                        imageView_item2.setSelected(!imageView_item2.isSelected());
                    }
                } else {
                    if (bluetoothClientThread.openSound(false)) {
                        imageView_item2.setImageResource(R.mipmap.app_callphone_item2_on);
                        imageView_item2.setSelected(!imageView_item2.isSelected());
                    }
                }

            }
        });
        imageView_item5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SYAnmotion.animScaleIn(view);
                // Switches the speaker route directly on the AudioManager; unlike the two buttons
                // above, no Bluetooth thread is involved and the toggle always flips.
                imageView_item5.setSelected(!imageView_item5.isSelected());
                playSystemMusic();
                if (imageView_item5.isSelected()) {
                    imageView_item5.setImageResource(R.mipmap.app_callphone_item3_select);
                    audioManager.setSpeakerphoneOn(true);
                } else {
                    imageView_item5.setImageResource(R.mipmap.app_callphone_item3);
                    audioManager.setSpeakerphoneOn(false);
                }

            }
        });

        linearLayout_shuzi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the digit area slides the keypad panel up into view.
                anmotion_showCall_anmotionUp();
            }
        });

        //断开电话
        linearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (hud != null) {
                    hud.show();
                }
                // Resetting the counter gives this hang-up attempt the full five resends.
                number_BLE_net = 0;
                sendCodeCallOff();
            }
        });
        imageView_pushOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (hud != null) {
                    hud.show();
                }
                sendCodeCallOff();
                number_BLE_net = 0;
            }
        });
        imageView_pushOn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (hud != null) {
                    hud.show();
                }
                sendCodeCallOn();
                number_BLE_net_caalOn = 0;
                // Answering forces the speaker off, undoing the speaker routing that
                // playLoading_push set for the ring.
                audioManager.setSpeakerphoneOn(false);

            }
        });
    }

    /**
     * Called from the Timer's background thread, so the text change is posted to the UI thread.
     */
    private void reflishUI_timeNumber(final String timeNumber) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                textView_time.setText(timeNumber);
            }
        });
    }

    /**
     * Runs once the call connects: it swaps to the in-call panel and sets the mute and sound icons
     * to their off images.
     */
    private void reflishUI_call() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                linearLayout_pushgone.setVisibility(View.VISIBLE);
                linearLayout_push.setVisibility(View.GONE);

                imageView_item1.setImageResource(R.mipmap.app_callphone_item1_off);
                imageView_item2.setImageResource(R.mipmap.app_callphone_item2_off);

            }
        });
    }

    private void reflishUI_xinhao() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Maps recvSSRI to a bar count: 35 or less gives 0, above 35 and below 55 gives 1,
                // 55 up to below 80 gives 2, 80 up to below 100 gives 3, and 100 or more gives 4.
                // For example, a reading of 60 fails the first test, passes the second and shows
                // app_link_2.
                int cellLevel = 0;//0,1,2,3,4
                if (SYBleSingMangerUtils.sharedCenter().recvSSRI > 35 && SYBleSingMangerUtils.sharedCenter().recvSSRI < 55)//一格信号
                    cellLevel = 1;
                if (SYBleSingMangerUtils.sharedCenter().recvSSRI >= 55 && SYBleSingMangerUtils.sharedCenter().recvSSRI < 80)//两格信号
                    cellLevel = 2;
                if (SYBleSingMangerUtils.sharedCenter().recvSSRI >= 80 && SYBleSingMangerUtils.sharedCenter().recvSSRI < 100)//三格信号
                    cellLevel = 3;
                if (SYBleSingMangerUtils.sharedCenter().recvSSRI >= 100) {//四格信号
                    cellLevel = 4;
                }

                switch (cellLevel) {
                    case 0:
                        imageView_link.setImageResource(R.mipmap.app_link_0);
                        break;
                    case 1:
                        imageView_link.setImageResource(R.mipmap.app_link_1);
                        break;
                    case 2:
                        imageView_link.setImageResource(R.mipmap.app_link_2);
                        break;
                    case 3:
                        imageView_link.setImageResource(R.mipmap.app_link_3);
                        break;
                    case 4:
                        imageView_link.setImageResource(R.mipmap.app_link_4);
                        break;
                    default:
                        imageView_link.setImageResource(R.mipmap.app_link_1);
                        break;
                }

            }
        });
    }

    private void playLoading_push() {

        // Plays only for an incoming call; for an outgoing call this method plays nothing while
        // the call rings.
        if (SYBleSingMangerUtils.sharedCenter().ispushCallSate == 1) {//来电有响铃的特效
            mediaPlayer = new MediaPlayer();
            try {
                AssetFileDescriptor assetFileDescriptor = getResources().openRawResourceFd(R.raw.loading1);
                // This test repeats the outer one, so it always holds here: the loading1
                // descriptor is closed, and the calling tone is played instead, on the speaker.
                if (SYBleSingMangerUtils.sharedCenter().ispushCallSate == 1) {
                    assetFileDescriptor.close();
                    assetFileDescriptor = getResources().openRawResourceFd(R.raw.calling);
                    //设置扬声器
                    audioManager.setSpeakerphoneOn(true);

                }
                // The offset and length pick the raw resource out of the package file. The
                // descriptor can be closed right after setDataSource, and the tone loops on the
                // voice call stream until releasePlayLoading runs.
                mediaPlayer.setDataSource(assetFileDescriptor.getFileDescriptor(), assetFileDescriptor.getStartOffset(), assetFileDescriptor.getLength());
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
                assetFileDescriptor.close();
                mediaPlayer.prepare();
                mediaPlayer.setLooping(true);
                mediaPlayer.start();

            } catch (IOException e) {
                e.printStackTrace();
            }


        }

    }

    /**
     * Stops the player but keeps it; the exit paths use releasePlayLoading instead.
     */
    private void stopPlayLoading() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
        }

    }

    /**
     * Nulling the field means later calls find nothing to release.
     */
    private void releasePlayLoading() {
        stopPlayLoading();
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }

    }

    /**
     * Plays the end tone once, and when it finishes clicks the hang-up row on the UI thread so the
     * normal call-off send runs. Any error while creating or starting the player is ignored.
     */
    private void playSorry() {
        try {

            mediaPlayer_sorry = MediaPlayer.create(this, R.raw.end);
            mediaPlayer_sorry.start();
            mediaPlayer_sorry.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            linearLayout.performClick();
                        }
                    });

                }
            });
        } catch (Exception e) {

        }


    }

    /**
     * Frees the end-tone player; releaseAll calls it on every normal exit.
     */
    private void relessSorry() {
        if (mediaPlayer_sorry != null) {
            mediaPlayer_sorry.stop();
            mediaPlayer_sorry.release();
            mediaPlayer_sorry = null;
        }
    }

    private void initNSTimer() {
        // ispushCallSate is read once here, so the timeout path uses the value from the start of
        // the call even if the shared field changes later.
        int isFromePush = SYBleSingMangerUtils.sharedCenter().ispushCallSate;
        //120s检测断开,并向服务器发送断开消息
        timer_link = new CountDownTimer(60 * 1000 * 2, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {

                // Each one-second tick refreshes the signal bars and calls starIISPcm on the audio
                // thread before checking the phone state.
                reflishUI_xinhao();
                //计时器未完成之前，定时查询电话状态
                bluetoothClientThread.starIISPcm();
                // Once phoneSate reads 2, the call counts as connected. The start time is stored,
                // the ring stops, this countdown cancels itself, and the elapsed-time task starts
                // at once and repeats every second. Until then, each tick sends a phone-state
                // query with an empty payload.
                if (SYBleSingMangerUtils.sharedCenter().phoneSate == 2) {//通话中
                    isCalling = false;
                    calendar_oldtimer = Calendar.getInstance();
                    releasePlayLoading();
                    releaseTimer_link();
                    starTimeNumber();
                    reflishUI_call();
                } else {
                    byte[] phoneStateData = new byte[0];
                    SYBleSingMangerUtils.sharedCenter().sendData_code(SYBleSingMangerUtils.CodeEnum.Code_phoneState_Enum, phoneStateData);
                }

            }

            @Override
            public void onFinish() {
                // Reached after 120 ticks with no connected state. isBreakDown is set first so the
                // state-change callback does not run its own exit; then the call-off command is
                // sent and the screen leaves, with the same steps in both branches.
                isBreakDown = true;//主动断开
                releasePlayLoading();
                releaseTimer_link();
                if (isFromePush == 1) {
                    //向服务器发送释放消息
                    byte[] bty = new byte[0];
                    SYBleSingMangerUtils.sharedCenter().sendData_code(SYBleSingMangerUtils.CodeEnum.Code_discallPhone_Enum, bty);
                    releaseAll();
                    backHome();
                    finish();
                    overridePendingTransition(R.anim.callphone_down_item1, R.anim.callphone_down_item2);
                } else {
                    //向服务器发送释放消息
                    byte[] bty = new byte[0];
                    SYBleSingMangerUtils.sharedCenter().sendData_code(SYBleSingMangerUtils.CodeEnum.Code_discallPhone_Enum, bty);
                    releaseAll();
                    backHome();
                    finish();
                    overridePendingTransition(R.anim.callphone_down_item1, R.anim.callphone_down_item2);
                }
            }
        };
        timer_link.start();

        //电话计时器

        timer_number = new Timer();
        handler = new Handler(Looper.getMainLooper());
        runnable = new Runnable() {
            @Override
            public void run() {
            }
        };
        timerTask = new TimerTask() {
            @Override
            public void run() {
                Calendar currentTime = Calendar.getInstance();
                // The elapsed milliseconds are formatted as a Date in UTC, so the epoch offset
                // becomes plain mm:ss; for example, 75000 ms gives 01:15. Since mm shows only
                // minutes within the hour, 3725000 ms gives 02:05.
                long diffMill = currentTime.getTimeInMillis() - calendar_oldtimer.getTimeInMillis();
                SimpleDateFormat dateFormat = new SimpleDateFormat("mm:ss", Locale.getDefault());
                dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                String myFormatTime = dateFormat.format(new Date(diffMill));
                reflishUI_timeNumber(myFormatTime);
                reflishUI_xinhao();
                // releaseTimer_Number may null the handler while this tick runs.
                Handler handler_tick = handler;
                if (handler_tick != null) {
                    handler_tick.post(runnable);
                }
            }
        };

    }

    private void starTimeNumber() {
        // Runs the elapsed-time task with no delay and a one-second period, on the Timer's own
        // background thread.
        timer_number.schedule(timerTask, 0, 1000);
    }

    /**
     * A cancelled java.util.Timer cannot schedule again, so the field is nulled as well.
     */
    public void stopTimer() {
        if (timer_number != null) {
            timer_number.cancel();
            timer_number = null;
        }
    }

    private void releaseTimer_link() {//释放电话加载计时器
        if (timer_link != null) {
            timer_link.cancel();
            timer_link = null;
        }
    }

    /**
     * Nulling handler lets a tick that is already running skip its post.
     */
    private void releaseTimer_Number() {//释放通话计时器
        stopTimer();
        handler = null;
        runnable = null;
        timerTask = null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        releasePlayLoading();
        releaseTimer_link();
        releaseTimer_Number();

        if (bluetoothClientThread != null) {
            bluetoothClientThread.closeSocket();
            bluetoothClientThread = null;
        }

        if (SYBleSingMangerUtils.sharedCenter().onPhoneGuaDuanBlock != null) {
            SYBleSingMangerUtils.sharedCenter().onPhoneGuaDuanBlock = null;
        }

        //防止FLH没有释放电话
        SYBleSingMangerUtils.sharedCenter().phoneSate = 0;
    }

    /**
     * Shared teardown before going home. The history record is written first, while
     * calendar_oldtimer still holds the connect time; every step checks for null, so a second call
     * finds its fields already cleared.
     */
    private void releaseAll() {

        addHistoryModel();
        //关闭音频焦点
        if (audioManager != null) {
            audioManager.setSpeakerphoneOn(false);
            // Focus is abandoned with the same listener that onResume registered.
            audioManager.abandonAudioFocus(onAudioFocusChangeListener);
        }
        releasePlayLoading();
        relessSorry();
        releaseTimer_link();
        releaseTimer_Number();
        if (bluetoothClientThread != null) {
            bluetoothClientThread.closeSocket();
            bluetoothClientThread = null;
        }

        if (SYBleSingMangerUtils.sharedCenter().onPhoneGuaDuanBlock != null) {
            SYBleSingMangerUtils.sharedCenter().onPhoneGuaDuanBlock = null;
        }
        // The callbacks this screen set are dropped before it goes back home, where HomeActivity
        // sets its own on resume.
        SYBleSingMangerUtils.sharedCenter().onSendCodeBackOkBlock = null;
        SYBleSingMangerUtils.sharedCenter().onTianTongConnectBlock = null;
        //防止FLH没有释放电话
        SYBleSingMangerUtils.sharedCenter().phoneSate = 0;
        // Puts back the flag that onCreate set before the audio thread started.
        SYBleSingMangerUtils.sharedCenter().isIISPCMFlg = false;
    }

    /**
     * Sends the call-off command with an empty payload. An accepted send sets isSending_break and
     * starts one resend check; a refused send dismisses the HUD and asks the user to try the link
     * again.
     */
    private void sendCodeCallOff() {//断开电话 关闭电话
        byte[] bty = new byte[0];
        SYBleSingMangerUtils.sharedCenter().sendData_testCode_block(SYBleSingMangerUtils.CodeEnum.Code_discallPhone_Enum, bty, new SYBleSingMangerUtils.OnSendTestCodeBlock() {
            @Override
            public void callBack(boolean flg) {
                if (flg) {//正在发送
                    isSending_break = true;
                    toastNetWork_error();
                } else {//蓝牙断开
                    if (hud != null) {
                        number_BLE_net = 0;
                        hud.dismiss();
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(), getString(R.string.try_again_link), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }

    /**
     * Resend check run 500 ms after each accepted hang-up send. While no 0x06 acknowledgement has
     * cleared isSending_break, it resends up to five times: counting from 0 gives six sends
     * roughly 500 ms apart, and the check after the sixth sees 5 and gives up with a toast. If an
     * acknowledgement arrives in between, the else branch only resets the flag and counter.
     */
    private void toastNetWork_error() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(500);
                    if (isSending_break && number_BLE_net < 5) {
                        number_BLE_net++;
                        sendCodeCallOff();
                    } else {
                        if (number_BLE_net >= 5) {
                            if (hud != null) {
                                number_BLE_net = 0;
                                hud.dismiss();
                            }
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(getApplicationContext(), getString(R.string.away_from), Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                        isSending_break = false;
                        number_BLE_net = 0;
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Answers an incoming call by sending Code_testpush_Enum with an empty payload. The flag and
     * resend flow mirror sendCodeCallOff, but wait for the 0x0f acknowledgement.
     */
    private void sendCodeCallOn() {//接听
        byte[] bty = new byte[0];
        SYBleSingMangerUtils.sharedCenter().sendData_testCode_block(SYBleSingMangerUtils.CodeEnum.Code_testpush_Enum, bty, new SYBleSingMangerUtils.OnSendTestCodeBlock() {
            @Override
            public void callBack(boolean flg) {
                if (flg) {//正在发送
                    isSending_pushOn_break = true;
                    toastNetWork_errorPushOn();
                } else {//蓝牙断开
                    if (hud != null) {
                        number_BLE_net_caalOn = 0;
                        hud.dismiss();
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(), getString(R.string.try_again_link), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }

    /**
     * Same resend loop as toastNetWork_error, for the answer command: a 500 ms wait, at most five
     * resends, then a toast once number_BLE_net_caalOn reaches 5.
     */
    private void toastNetWork_errorPushOn() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(500);
                    if (isSending_pushOn_break && number_BLE_net_caalOn < 5) {
                        number_BLE_net_caalOn++;
                        sendCodeCallOn();
                    } else {
                        if (number_BLE_net_caalOn >= 5) {
                            if (hud != null) {
                                hud.dismiss();
                            }
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(getApplicationContext(), getString(R.string.away_from), Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                        isSending_pushOn_break = false;
                        number_BLE_net_caalOn = 0;
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Left empty so the back button cannot leave a call; the screen closes only through the paths
     * that call finish.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * Dismisses the HUD and brings HomeActivity forward. CLEAR_TOP together with SINGLE_TOP reuses
     * an existing HomeActivity in the task and removes the activities above it instead of creating
     * a new one; callers follow this with finish.
     */
    private void backHome() {
        if (hud != null) {
            number_BLE_net = 0;
            hud.dismiss();
        }
        Intent intent = new Intent(SYCallphoneActivity.this, HomeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    private HistoryPhoneModel historyPhoneModel;

    /**
     * An empty number leaves historyPhoneModel null, so addHistoryModel records nothing for this
     * call. The ID joins the number, the model's time field and a random value from 0 to 99; for
     * example, number "123" and random 7 give "123", then the text of time, then "7".
     */
    private void initHistoryModel(String phone) {
        if (phone.length() <= 0) {
            return;
        }
        historyPhoneModel = new HistoryPhoneModel();
        Random random = new Random();
        int ran3 = random.nextInt(100);

        historyPhoneModel.phone = phone;
        historyPhoneModel.isCallOtherFlg = true;//是否主动打电话
        if (SYBleSingMangerUtils.sharedCenter().ispushCallSate == 1) {
            historyPhoneModel.isCallOtherFlg = false;
        }
        historyPhoneModel.isCalledFlg = false;//是否打通电话
        historyPhoneModel.historyPhoneID = historyPhoneModel.phone + historyPhoneModel.time + ran3;

    }

    /**
     * Marks the call as answered and stores its length in milliseconds only when a connect set
     * calendar_oldtimer. The model is nulled after saving, so each screen writes at most one
     * record.
     */
    private void addHistoryModel() {
        if (historyPhoneModel != null) {

            if (calendar_oldtimer != null) {
                historyPhoneModel.isCalledFlg = true;
                Calendar currentTime = Calendar.getInstance();
                long diffMill = currentTime.getTimeInMillis() - calendar_oldtimer.getTimeInMillis();
                historyPhoneModel.diffMillis = diffMill;
            }

            PhoneHistoryManger phoneHistoryManger = new PhoneHistoryManger();
            phoneHistoryManger.addHistoryPhoneModel(SYCallphoneActivity.this, historyPhoneModel);
            historyPhoneModel = null;
        }
    }

    //点击声音(暂未实现)
    private void playSystemMusic() {
    }

    //122界面
    LinearLayout linearLayout_ws;

    /**
     * Resend counter for keypad tones, reset when the 0x17 acknowledgement arrives or when the
     * loop ends.
     */
    private int number_122 = 0;
    /**
     * Set while a keypad tone waits for its 0x17 acknowledgement.
     */
    private boolean isSending_122 = false;

    TextView textView_phoneNumber;
    private LinearLayout linearLayout_shuzi;
    LinearLayout ll_callphone_item3;
    LinearLayout ll_callphone_item4;
    LinearLayout linearLayout_1;
    LinearLayout linearLayout_2;
    LinearLayout linearLayout_3;
    LinearLayout linearLayout_4;
    LinearLayout linearLayout_5;
    LinearLayout linearLayout_6;
    LinearLayout linearLayout_7;
    LinearLayout linearLayout_8;
    LinearLayout linearLayout_9;
    LinearLayout linearLayout_xing;
    LinearLayout linearLayout_0;
    LinearLayout linearLayout_jing;

    /**
     * Binds the slide-up keypad. The twelve cells share this activity's onClick, the third action
     * row hides the keypad, and the fourth sends the same call-off as the main hang-up row.
     */
    private void initUI_call() {
        linearLayout_ws = (LinearLayout) findViewById(R.id.shuzi_wsId);
        linearLayout_1 = (LinearLayout) findViewById(R.id.linearlayout_1);
        linearLayout_2 = (LinearLayout) findViewById(R.id.linearlayout_2);
        linearLayout_3 = (LinearLayout) findViewById(R.id.linearlayout_3);
        linearLayout_4 = (LinearLayout) findViewById(R.id.linearlayout_4);
        linearLayout_5 = (LinearLayout) findViewById(R.id.linearlayout_5);
        linearLayout_6 = (LinearLayout) findViewById(R.id.linearlayout_6);
        linearLayout_7 = (LinearLayout) findViewById(R.id.linearlayout_7);
        linearLayout_8 = (LinearLayout) findViewById(R.id.linearlayout_8);
        linearLayout_9 = (LinearLayout) findViewById(R.id.linearlayout_9);
        linearLayout_xing = (LinearLayout) findViewById(R.id.linearlayout_10);
        linearLayout_0 = (LinearLayout) findViewById(R.id.linearlayout_0);
        linearLayout_jing = (LinearLayout) findViewById(R.id.linearlayout_11);
        ll_callphone_item4 = (LinearLayout) findViewById(R.id.ll_callphone_item4_wsId);
        ll_callphone_item3 = (LinearLayout) findViewById(R.id.ll_callphone_item3Id);


        textView_phoneNumber = (TextView) findViewById(R.id.app_calling_textview_phoneId);

        linearLayout_1.setOnClickListener(this);
        linearLayout_2.setOnClickListener(this);
        linearLayout_3.setOnClickListener(this);
        linearLayout_4.setOnClickListener(this);
        linearLayout_5.setOnClickListener(this);
        linearLayout_6.setOnClickListener(this);
        linearLayout_7.setOnClickListener(this);
        linearLayout_8.setOnClickListener(this);
        linearLayout_9.setOnClickListener(this);
        linearLayout_xing.setOnClickListener(this);
        linearLayout_0.setOnClickListener(this);
        linearLayout_jing.setOnClickListener(this);
        ll_callphone_item3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                anmotion_showHistory_anmotionDown();
            }
        });

        ll_callphone_item4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (hud != null) {
                    hud.show();
                }
                sendCodeCallOff();
                number_BLE_net = 0;
            }
        });

    }

    @Override
    public void onClick(View v) {

        SYAnmotion.animScaleIn(v);
        // Every keypad press is refused with a toast unless the device version passes
        // isBig_minimumVersion against 3. The check comes before the symbol is recorded, so a
        // refused press leaves the display unchanged.
        boolean isBigVison = new SYVisonTool().isBig_minimumVersion(SYBleSingMangerUtils.sharedCenter().sTbox_virsonNumber, 3);
        if (!isBigVison) {
            Toast.makeText(getApplicationContext(), "将设备升级到最新版本", Toast.LENGTH_SHORT).show();
            return;
        }
        if (v == linearLayout_0) {
            phoneNumberArray.add("0");
            send122Data("0");
        }
        if (v == linearLayout_1) {
            phoneNumberArray.add("1");
            send122Data("1");
        }
        if (v == linearLayout_2) {
            phoneNumberArray.add("2");
            send122Data("2");
        }
        if (v == linearLayout_3) {
            phoneNumberArray.add("3");
            send122Data("3");
        }
        if (v == linearLayout_4) {
            phoneNumberArray.add("4");
            send122Data("4");
        }
        if (v == linearLayout_5) {
            phoneNumberArray.add("5");
            send122Data("5");
        }
        if (v == linearLayout_6) {
            phoneNumberArray.add("6");
            send122Data("6");
        }
        if (v == linearLayout_7) {
            phoneNumberArray.add("7");
            send122Data("7");
        }
        if (v == linearLayout_8) {
            phoneNumberArray.add("8");
            send122Data("8");
        }
        if (v == linearLayout_9) {
            phoneNumberArray.add("9");
            send122Data("9");
        }
        if (v == linearLayout_xing) {
            phoneNumberArray.add("*");
            send122Data("*");
        }
        if (v == linearLayout_jing) {
            phoneNumberArray.add("#");
            send122Data("#");
        }
        // The display is rebuilt from the whole list on every press; pressing 1 and then # shows
        // "1#".
        String str = "";
        for (String number : phoneNumberArray) {
            str = str + number;
        }
        textView_phoneNumber.setText(str);
    }

    /**
     * Sends one keypad symbol as its default-charset bytes with Code_test122_Enum and shows the
     * HUD; an empty string sends nothing.
     */
    private void send122Data(final String numbers) {
        if (numbers.length() <= 0) {
            return;
        }
        if (hud != null) {
            hud.show();
        }
        byte[] values = numbers.getBytes();
        SYBleSingMangerUtils.sharedCenter().sendData_testCode_block(SYBleSingMangerUtils.CodeEnum.Code_test122_Enum, values, new SYBleSingMangerUtils.OnSendTestCodeBlock() {
            @Override
            public void callBack(boolean flg) {
                // An accepted send starts a resend check one second later; a refused one shows a
                // connection toast.
                if (flg) {
                    isSending_122 = true;
                    toastNetWork_error_122(numbers);
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(), "请检查设备连接状态,重新尝试", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }

    /**
     * Resend loop for keypad tones with a 1000 ms wait. It resends the same symbol while
     * isSending_122 is still set and fewer than five resends were made, then shows a toast and
     * resets. Resends do not add to phoneNumberArray, because only onClick adds to it.
     */
    private void toastNetWork_error_122(final String numbers) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(1000);
                    if (isSending_122 && number_122 < 5) {
                        number_122++;
                        send122Data(numbers);
                    } else {
                        if (number_122 >= 5) {
                            if (hud!=null){
                                number_122 = 0;
                                hud.dismiss();
                            }
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(getApplicationContext(), getString(R.string.away_from), Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                        isSending_122 = false;
                        number_122 = 0;
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
    /**
     * Slides the keypad panel down by its own height over 300 ms and hides it when the animation
     * ends, so it does not snap back into view.
     */
    private void anmotion_showHistory_anmotionDown() {
        TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, 0, linearLayout_ws.getHeight());
        translateAnimation.setDuration(300);
        translateAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                linearLayout_ws.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        linearLayout_ws.startAnimation(translateAnimation);
    }

    /**
     * Makes the panel visible first, then slides it up from one panel height below to its laid-out
     * position over 300 ms.
     */
    private void anmotion_showCall_anmotionUp() {
        linearLayout_ws.setVisibility(View.VISIBLE);
        TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, linearLayout_ws.getHeight(), 0);
        translateAnimation.setDuration(300);
        translateAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        linearLayout_ws.startAnimation(translateAnimation);
    }
}
