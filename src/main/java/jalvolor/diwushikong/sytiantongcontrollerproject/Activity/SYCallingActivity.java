/*
 * Runs a dial pad that builds a number one key at a time and asks a device, through the shared
 * SYBleSingMangerUtils singleton, to place the call. Key taps append or remove characters in
 * phoneNumberArray, and the call key checks the string, prepares the intent for
 * SYCallphoneActivity and sends the call code. An accepted send is repeated every 500 ms until the
 * device answers with code 5 or five re-sends are used. After that answer, a watchdog thread runs
 * until a callback reports phone state 1, which opens the call screen. The flags shared by the
 * onResume callbacks and the background threads set this order, and onPause resets them.
 */
package jalvolor.diwushikong.sytiantongcontrollerproject.Activity;

import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.kaopiz.kprogresshud.KProgressHUD;

import java.io.IOException;
import java.util.ArrayList;

import jalvolor.diwushikong.sytiantongcontrollerproject.Ble_HFP.SYBleSingMangerUtils;
import jalvolor.diwushikong.sytiantongcontrollerproject.R;
import jalvolor.diwushikong.sytiantongcontrollerproject.SIngleMangerPhoneUser;
import jalvolor.diwushikong.sytiantongcontrollerproject.View.SYAlerDialogUtils;
import jalvolor.diwushikong.sytiantongcontrollerproject.View.SYAnmotion;

public class SYCallingActivity extends AppCompatActivity implements View.OnClickListener {

    ImageView imageView_navbar;

    LinearLayout linearLayout_1,
            linearLayout_2, linearLayout_3, linearLayout_4,
            linearLayout_5, linearLayout_6, linearLayout_7,
            linearLayout_8, linearLayout_9, linearLayout_xing, linearLayout_0, linearLayout_jing,
            ll_callphone_item4, ll_callphone_item3, ll_callphone_item5;

    TextView textView_phoneNumber;

    private MediaPlayer mediaPlayer;
    private KProgressHUD hud;
    /**
     * Built when the call key is tapped, but started only later from the send-reply callback, once
     * the device state allows it.
     */
    private Intent intentOk;

    /**
     * Each entry is one character; the shown and dialed string is always the concatenation of all
     * entries in order.
     */
    private ArrayList<String> phoneNumberArray = new ArrayList<>();
    /**
     * Overwritten in initUI by the opening intent's extra, which can make it null when that extra
     * is absent.
     */
    private String userName = "未知联系人";
    private String image = "";
    //打开本界面时传入的号码, 只有拨打这个号码时才带上传入的联系人信息
    private String phoneNumber_open = "";
    //发送状态
    private boolean isSending_call = false;
    //重发次数
    private int number_BLE_net = 0;
    //发送呼叫指令的状态
    private boolean jalvolor_callPhoneFlg = false;

    SYAlerDialogUtils syAlerDialogUtils;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sycalling);

        // initUI fills phoneNumberArray from the intent, so it must run before any key tap edits
        // the list.
        initUI();

        initPlayLoading();

        // One HUD serves every call attempt; it is shown on the call key and dismissed on each
        // success, failure or timeout path.
        hud = KProgressHUD.create(this);

        syAlerDialogUtils=new SYAlerDialogUtils();

        syAlerDialogUtils.init(this, getLayoutInflater(), new SYAlerDialogUtils.OnAlertBlock() {
            @Override
            public void callBack() {
            }
        });



    }

    private void initUI() {
        imageView_navbar = (ImageView) findViewById(R.id.image_backId);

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

        ll_callphone_item4 = (LinearLayout) findViewById(R.id.ll_callphone_item4Id);
        ll_callphone_item3 = (LinearLayout) findViewById(R.id.ll_callphone_item3Id);
        ll_callphone_item5 = (LinearLayout) findViewById(R.id.ll_callphone_item5Id);

        textView_phoneNumber = (TextView) findViewById(R.id.app_calling_textview_phoneId);

        imageView_navbar.setOnClickListener(this);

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

        ll_callphone_item4.setOnClickListener(this);
        ll_callphone_item3.setOnClickListener(this);
        ll_callphone_item5.setOnClickListener(this);

        // If the intent has no phoneNumber extra, toCharArray throws and is caught, leaving the
        // list empty and the name and image at their defaults.
        try{
            //读取跳转传入的号码和联系人信息
            String phoneNumber = "";

            Intent intent = getIntent();
            phoneNumber = intent.getStringExtra("phoneNumber");
            String _userName = intent.getStringExtra("userName");
            String _image = intent.getStringExtra("image");


            // Only digits survive, so '*', '#', spaces and signs in the passed number are dropped;
            // for example "+86 138-0000" becomes "861380000".
            char[] phone_char=phoneNumber.toCharArray();
            for (int i=0;i<phone_char.length;i++){
                String s=String.valueOf(phone_char[i]);
                if (s.matches("[0-9]+")){
                    phoneNumberArray.add(s);
                }
            }
            String phone_ok="";
            for (String str:phoneNumberArray){
                phone_ok=phone_ok+str;
            }
            phoneNumber_open = phone_ok;

            userName = _userName;
            image = _image;

            textView_phoneNumber.setText(phone_ok);

        }catch (Exception e){

        }


    }

    @Override
    public void onClick(View v) {
        if (v == imageView_navbar) {
            finish();
            return;
        }

        // Sound, vibration and animation run for every tap except back, including call taps that
        // then fail the length checks.
        starPlayLoading();
        vibrate();

        SYAnmotion.animScaleIn(v);

        // Deleting on an empty list does nothing, so repeated deletes are harmless.
        if (v == ll_callphone_item5) {
            if (phoneNumberArray.size() > 0) {
                phoneNumberArray.remove(phoneNumberArray.size() - 1);
            }
        }

        if (v == linearLayout_0) {
            phoneNumberArray.add("0");
        }

        if (v == linearLayout_1) {
            phoneNumberArray.add("1");
        }
        if (v == linearLayout_2) {
            phoneNumberArray.add("2");
        }
        if (v == linearLayout_3) {
            phoneNumberArray.add("3");
        }
        if (v == linearLayout_4) {
            phoneNumberArray.add("4");
        }
        if (v == linearLayout_5) {
            phoneNumberArray.add("5");
        }
        if (v == linearLayout_6) {
            phoneNumberArray.add("6");
        }
        if (v == linearLayout_7) {
            phoneNumberArray.add("7");
        }
        if (v == linearLayout_8) {
            phoneNumberArray.add("8");
        }
        if (v == linearLayout_9) {
            phoneNumberArray.add("9");
        }

        if (v == linearLayout_xing) {
            phoneNumberArray.add("*");
        }

        if (v == linearLayout_jing) {
            phoneNumberArray.add("#");
        }

        // The string is rebuilt from the whole list on every tap rather than edited in place.
        String phoneStr = "";
        for (String str : phoneNumberArray) {
            phoneStr = phoneStr + str;
        }

        textView_phoneNumber.setText(phoneStr);


        // The call branch runs after the display refresh, so phoneStr is exactly what the user
        // sees.
        if (v == ll_callphone_item4) {

            // An empty string is refused here and a string of 21 or more characters below, so only
            // lengths 1 to 20 are sent.
            if (phoneStr.length() <= 0) {
                Toast.makeText(getApplicationContext(), getString(R.string.enter_number), Toast.LENGTH_SHORT).show();
                return;
            }


            if (phoneStr.length() >= 21) {
                Toast.makeText(getApplicationContext(), "请检查输入的号码", Toast.LENGTH_SHORT).show();
                return;
            }


            // A contact is looked up only by an exact match on the typed string. With no match,
            // the call screen gets the name and image this screen was opened with while the number
            // is the one it was opened with, else the placeholder name and an empty image.
            SYPhoneUserActivity.SYPhoneUserModel phoneUserModel = SIngleMangerPhoneUser.sharedCenter().phoneUserModelMap.get(phoneStr);

            Intent intent = new Intent();

            intent.setClass(this, SYCallphoneActivity.class);

            intent.putExtra("phoneNumber", phoneStr);
            if (phoneUserModel != null) {
                intent.putExtra("userName", phoneUserModel.userName);
                intent.putExtra("image", phoneUserModel.photoUriString);
            } else {
                boolean isOpenNumber = phoneStr.equals(phoneNumber_open);
                intent.putExtra("userName", isOpenNumber ? userName : "未知联系人");
                intent.putExtra("image", isOpenNumber ? image : "");
            }

            // Kept in a field because the callback that launches the call screen runs later and
            // has no access to this local.
            intentOk = intent;

            if (hud != null) {
                hud.show();
            }

            // Resetting the counter gives each new call attempt the full five re-sends, even after
            // an earlier attempt timed out.
            number_BLE_net = 0;

            sendCallPhoneCode(phoneStr);


        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The handlers are stored on the shared singleton, so each onResume replaces whatever
        // handler another screen set, and this screen receives replies only while it owns them.
        SYBleSingMangerUtils.sharedCenter().onSendCodeBackOkBlock = new SYBleSingMangerUtils.OnSendCodeBackOkBlock() {
            @Override
            public void callBack(byte codeByte) {

                // Code 5 is consumed only while a send is pending; it ends the re-send loop and
                // moves to the second phase, in which jalvolor_callPhoneFlg waits for a state
                // change.
                if (codeByte == 5) {
                    if (isSending_call) {
                        isSending_call = false;

                        jalvolor_callPhoneFlg = true;

                        sleepThreadFlg();
                        return;
                    }
                }

                // Read on every reply, not only after code 5, so a later callback carrying state 1
                // completes the call while the flag is still set.
                int phoneState = SYBleSingMangerUtils.sharedCenter().phoneSate;

                if (phoneState == 1 && jalvolor_callPhoneFlg) {
                    jalvolor_callPhoneFlg = false;
                    if (hud != null) {
                        hud.dismiss();
                    }

                    // Clearing this handler before leaving stops this screen from reacting to
                    // later state changes while the call screen is in front.
                    SYBleSingMangerUtils.sharedCenter().onTianTongConnectBlock = null;
                    startActivity(intentOk);
                    overridePendingTransition(R.anim.slide_up, R.anim.fade_out);
                }


            }
        };

        // Captured because inside the anonymous handler below, this refers to the handler, not the
        // activity.
        SYCallingActivity sYMyselfActivity = this;

        SYBleSingMangerUtils.sharedCenter().onTianTongConnectBlock = new SYBleSingMangerUtils.OnTianTongConnectBlock() {
            @Override
            public void message_tiantongStateChange() {

                int jalvolorPhoneCardN = SYBleSingMangerUtils.sharedCenter().jalvolorPhoneCardN;

                // When the singleton reports card value 2, the screen goes home; with CLEAR_TOP
                // and SINGLE_TOP, an existing HomeActivity in the task is reused and the
                // activities above it, this one included, are finished.
                if (jalvolorPhoneCardN == 2) {
                    Intent intent;
                    //跳转到首页
                    intent = new Intent(sYMyselfActivity, HomeActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                }

            }
        };

    }

    private void vibrate() {
        Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        // Vibrates for 200 ms on each key tap.
        vibrator.vibrate(200);
    }

    private void initPlayLoading() {
        mediaPlayer = new MediaPlayer();
        AssetFileDescriptor fileDescriptor;
        try {
            // A raw resource descriptor carries an offset and length inside the packaged file, so
            // all three are passed to setDataSource. The descriptor can be closed once the source
            // is set.
            fileDescriptor = getResources().openRawResourceFd(R.raw.phone_click);
            mediaPlayer.setDataSource(fileDescriptor.getFileDescriptor(),
                    fileDescriptor.getStartOffset(),
                    fileDescriptor.getLength());
            fileDescriptor.close();
            mediaPlayer.prepare();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void starPlayLoading() {
        // Rewinding first makes rapid taps restart the click from the beginning instead of being
        // ignored while it still plays.
        mediaPlayer.seekTo(0);
        mediaPlayer.start();
    }

    private void stopPlayLoading() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
        }
    }

    /**
     * Stops and releases the player and drops the reference. After this, starPlayLoading would
     * throw on the null player.
     */
    private void releasePlayLoading() {
        stopPlayLoading();
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    private void sendCallPhoneCode(String phoneStr) {
        //呼叫电话
        byte callByte[] = phoneStr.getBytes();
        // A true flag means the device took the code, which starts a 500 ms wait; the wait may
        // call this method again, so each re-send goes through this same callback.
        SYBleSingMangerUtils.sharedCenter().sendData_testCode_block(SYBleSingMangerUtils.CodeEnum.Code_callPhone_Enum, callByte, new SYBleSingMangerUtils.OnSendTestCodeBlock() {
            @Override
            public void callBack(boolean flg) {

                if (flg) {
                    // Set again on every re-send, so a reply arriving between sends is still
                    // matched by the onResume callback.
                    isSending_call = true;
                    //等待回复,未收到则重发
                    toastNetWork_error(phoneStr);


                } else {
                    //接收指令出错, 不再等待回复
                    isSending_call = false;
                    if (hud != null) {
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

    private void toastNetWork_error(String phoneStr) {
        // Runs off the UI thread so the 500 ms sleep never blocks the screen; each retry starts a
        // new thread of its own.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(500);

                    // Starting from 0, the re-sends raise the counter to 1 through 5. At 5 this
                    // branch fails, so there are at most six sends about 500 ms apart before
                    // giving up.
                    if (isSending_call && number_BLE_net < 5) {
                        //还没收到回复,重新发送
                        number_BLE_net = number_BLE_net + 1;
                        sendCallPhoneCode(phoneStr);
                    } else {
                        // Reached either because the reply arrived or because the retries ran out.
                        // The "away from" toast is shown only when all five re-sends were used and
                        // no reply has cleared isSending_call.
                        if (isSending_call) {
                            //重发次数用完,弹出Toast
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

                        // Both values are reset on either outcome, so the next call tap starts
                        // from a clean state.
                        isSending_call = false;
                        number_BLE_net = 0;
                    }

                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }


    /**
     * Holds the single watchdog started after code 5; it is kept so a newer reply or onPause can
     * interrupt it.
     */
    private Thread sleepThread_call;

    private void sleepThreadFlg() {
        // Interrupting an earlier watchdog means only the newest one can show messages; an
        // interrupted thread leaves through the catch block and shows nothing.
        if (sleepThread_call != null) {
            if (sleepThread_call.isAlive()) {
                sleepThread_call.interrupt();
            }
        }

        sleepThread_call = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Timeline: if no state 1 has cleared the flag after 3 s, a toast is shown; if
                    // the flag is still set at 23 s, the attempt is abandoned with a dialog.
                    Thread.sleep(3000);
                    if (jalvolor_callPhoneFlg) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getApplicationContext(), getString(R.string.too_fast), Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                    Thread.sleep(20 * 1000);
                    if (jalvolor_callPhoneFlg) {
                        // The flag is cleared before the dialog is shown, so a late state callback
                        // cannot also open the call screen.
                        jalvolor_callPhoneFlg = false;
                        number_BLE_net = 0;
                        if (hud != null) {
                            hud.dismiss();
                        }

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                syAlerDialogUtils.showDialog(getString(R.string.tishi), getString(R.string.call_later));
                            }
                        });


                    }

                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });
        sleepThread_call.start();
    }

    @Override
    protected void onPause() {
        // Leaving the screen cancels any call in progress. The re-send loop stops at its next
        // check, a late state callback will then not open the call screen, and the watchdog
        // thread is interrupted before it can show its messages.
        isSending_call = false;
        jalvolor_callPhoneFlg = false;
        number_BLE_net = 0;
        if (sleepThread_call != null) {
            if (sleepThread_call.isAlive()) {
                sleepThread_call.interrupt();
            }
        }


        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Frees the player only here, because key taps can use it at any time while the screen
        // exists.
        releasePlayLoading();
        super.onDestroy();
    }

}
