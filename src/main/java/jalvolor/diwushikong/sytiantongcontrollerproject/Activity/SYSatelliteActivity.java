/*
 * Shows whether the box has a satellite link and lets the user start or stop that link through the
 * shared Bluetooth manager. onCreate builds the views, puts two callbacks on the manager singleton
 * and starts a one-second timer that redraws the signal icon from recvSSRI. The start button sends
 * the start code and sets isSending_star301. A 0x0b reply clears that flag and starts the spinning
 * scan animation; if no reply clears it within two seconds, toastNetWork_error shows an error.
 * When the manager reports connectTT_flg, the animation stops and the screen closes; when already
 * linked, the button asks through a dialog before sending the stop code.
 */
package jalvolor.diwushikong.sytiantongcontrollerproject.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Timer;
import java.util.TimerTask;

import jalvolor.diwushikong.sytiantongcontrollerproject.Ble_HFP.SYBleSingMangerUtils;
import jalvolor.diwushikong.sytiantongcontrollerproject.R;
import jalvolor.diwushikong.sytiantongcontrollerproject.SYSingleManger;
import jalvolor.diwushikong.sytiantongcontrollerproject.SYVisonTool;
import jalvolor.diwushikong.sytiantongcontrollerproject.View.SYAlerDialogUtils;
import jalvolor.diwushikong.sytiantongcontrollerproject.View.SYAnmotion;
import jalvolor.diwushikong.sytiantongcontrollerproject.View.SYTextAlerDialogUtils;

public class SYSatelliteActivity extends AppCompatActivity {
    //UI
    private LinearLayout starBtn;
    private RelativeLayout inputBtn;
    private TextView itemt_textView1;
    private TextView itemt_textView2;
    private ImageView imageView_back;
    private TextView textView_link;
    private ImageView imageView_link;
    private ImageView imageView_search;
    private ImageView imageView_star;
    //var
    private boolean isSending_star301 = false;
    //alert
    private String alertTitle_link = "设备断开提示";
    /**
     * Text for the confirm dialog shown when the start button is pressed while already linked;
     * confirming runs the stop-code callback set up in initAlert.
     */
    private String alertInfo_link = "当前STbox连通天通卫星\n是否要断开与天通卫星的连接?";

    SYTextAlerDialogUtils syAlerDialogUtils;

    /**
     * The timer runs reflishUI_xinhao on its own background thread, which is why that method posts
     * its work with runOnUiThread.
     */
    Timer timer;
    /**
     * The field is set to null after cancelling, so a second call (a button and then onDestroy)
     * does nothing.
     */
    private void releaseTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sysatellite);
        initUI();
        initAlert();

        //登录成功or通过帧监听
        SYBleSingMangerUtils.sharedCenter().onTianTongConnectBlock = new SYBleSingMangerUtils.OnTianTongConnectBlock() {
            @Override
            public void message_tiantongStateChange() {
                // The manager holds one listener per slot, so this assignment replaces whatever
                // another screen put there. The screen closes only when the flag says linked; a
                // change to unlinked leaves it open.
                if (SYSingleManger.sharedCenter().connectTT_flg) {
                    stopAnmotion();
                    onLinkUI();
                    releaseTimer();
                    finish();
                }
            }
        };

        //监听启动无线回调
        SYBleSingMangerUtils.sharedCenter().onSendCodeBackOkBlock = new SYBleSingMangerUtils.OnSendCodeBackOkBlock() {
            @Override
            public void callBack(byte backCode) {
                // Only reply code 0x0b is handled, and only while a start request is pending; all
                // other codes are ignored.
                if (backCode == 0x0b) {
                    //code success
                    if (isSending_star301) {
                        // When the version check is true, the method returns before clearing the
                        // pending flag or starting the animation.
                        if (new SYVisonTool().isBig_minimumVersion(SYBleSingMangerUtils.sharedCenter().sTbox_virsonNumber, 0)) { return; }
                        isSending_star301 = false;
                        // The loading flag lives on the shared singleton, so onResume can restart
                        // the animation if the screen is shown again.
                        SYSingleManger.sharedCenter().isloadingTT_flg = true;
                        starAnmotion();
                    }
                }
            }
        };

        //timer
        timer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                reflishUI_xinhao();
            }
        };
        // Delay 0 and period 1000 ms: the first redraw runs at once, then once a second until
        // releaseTimer cancels it.
        timer.schedule(timerTask, 0, 1000);
    }

    @Override
    protected void onDestroy() {
        // Also covers leaving with the system back key, which skips the buttons' releaseTimer.
        releaseTimer();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // When the version check is true, the animation runs whenever the satellite is not linked,
        // whatever isloadingTT_flg says; otherwise it runs only while isloadingTT_flg is set. Each
        // call builds a new animation.
        if (new SYVisonTool().isBig_minimumVersion(SYBleSingMangerUtils.sharedCenter().sTbox_virsonNumber, 0)) {
            if (!SYSingleManger.sharedCenter().connectTT_flg) {
                starAnmotion();
            }
            return;
        }

        if (SYSingleManger.sharedCenter().isloadingTT_flg) {
            starAnmotion();
        }
    }

    //UI
    private void initUI() {
        imageView_back = findViewById(R.id.image_backId);
        textView_link = findViewById(R.id.tv_linkId);
        imageView_link = findViewById(R.id.image_linkId);
        imageView_search = findViewById(R.id.image_searchId);
        imageView_star = findViewById(R.id.imageView_starId);
        starBtn = findViewById(R.id.lybtn1Id);
        inputBtn = findViewById(R.id.Rybtn2Id);
        itemt_textView1 = findViewById(R.id.itemt_textView1Id);
        itemt_textView2 = findViewById(R.id.itemt_textView2Id);

        SYVisonTool syVisonTool = new SYVisonTool();
        // reflishUI_xinhao repeats this check on every tick, so a later version value can still
        // hide the start button.
        if (syVisonTool.isBig_minimumVersion(SYBleSingMangerUtils.sharedCenter().sTbox_virsonNumber,0)) {
            starBtn.setVisibility(View.GONE);
        }

        // Device types not listed here leave the layout's default label in place.
        String devicetype = syVisonTool.getVisonType(SYBleSingMangerUtils.sharedCenter().sTbox_virsonNumber);
        if (devicetype.equals("S7B") || devicetype.equals("S7C") || devicetype.equals("S7D")) {
            itemt_textView1.setText("Sbox");
        }
        if (devicetype.equals("S7H")) {
            itemt_textView1.setText("SHbox");
        }
        if (devicetype.equals("S7W")) {
            itemt_textView1.setText("SWbox");
        }
        if (devicetype.equals("S7T")) {
            itemt_textView1.setText("STbox");
        }

        // Shows the MAC address saved in shared preferences by the manager.
        String macNumber = SYBleSingMangerUtils.sharedCenter().loaclSP_readMAC(this);
        itemt_textView2.setText(macNumber);

        imageView_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                releaseTimer();
                finish();
            }
        });

        starBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SYAnmotion.animScaleIn(v);
                //判断是否连接
                if (SYSingleManger.sharedCenter().connectTT_flg) {
                    //断开连接
                    syAlerDialogUtils.showDialog(alertTitle_link, alertInfo_link);
                } else {

                    //启动天通
                    byte [] data = new byte[0];
                    // The start code goes out with an empty payload. On success the pending flag
                    // is set and a two-second check starts; the 0x0b reply handled in onCreate
                    // must clear the flag before that check runs, or the error toast appears. A
                    // failure posts a toast to the UI thread.
                    SYBleSingMangerUtils.sharedCenter().sendData_testCode_block(SYBleSingMangerUtils.CodeEnum.Code_testStar301_Enum, data, new SYBleSingMangerUtils.OnSendTestCodeBlock() {
                        @Override
                        public void callBack(boolean isSuccess) {
                            if (isSuccess) {
                                //发送成功
                                isSending_star301 = true;
                                toastNetWork_error();
                            } else {
                                //发送失败
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(getApplicationContext(),"请检查设备连接状态,重新尝试",Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        }
                    });
                }
            }
        });

        // This button only closes the screen; it also stops the timer first.
        inputBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SYAnmotion.animScaleIn(v);
                releaseTimer();
                finish();
            }
        });

        //连通判断
        if (SYSingleManger.sharedCenter().connectTT_flg) {
            //已连接
            onLinkUI();
        } else {
            disLinkUI();
        }
    }

    //UI
    private void disLinkUI() {
        // Posted to the UI thread, so the views change after initUI returns, not during it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                textView_link.setText(getString(R.string.satellite_not_connected));
                imageView_link.setImageResource(R.mipmap.app_link_0);
                imageView_search.setImageResource(R.mipmap.app_frame_no);
                imageView_star.setImageResource(R.mipmap.app_sysatellite_on);
            }
        });
    }

    private void onLinkUI() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                textView_link.setText(getString(R.string.satellite_connection_successful));
                imageView_link.setImageResource(R.mipmap.app_link_1);
                imageView_search.setImageResource(R.mipmap.app_frame_no);
                imageView_star.setImageResource(R.mipmap.app_sysatellite_off);
            }
        });
    }

    private  void reflishUI_xinhao() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                //信号
                int m_xhnumber = 0;
                // recvSSRI maps to bars: 35 or less gives 0, 36 to 54 gives 1, 55 to 79 gives 2,
                // 80 to 99 gives 3, and 100 or more gives 4. For example, 60 passes only the
                // second test, so app_link_2 is shown. A value of exactly 35 fails the strict test
                // and shows app_link_0.
                if ((SYBleSingMangerUtils.sharedCenter().recvSSRI) > 35) {
                    if (SYBleSingMangerUtils.sharedCenter().recvSSRI < 55) {
                        m_xhnumber = 1;
                    }
                }
                if ((SYBleSingMangerUtils.sharedCenter().recvSSRI) >= 55) {
                    if (SYBleSingMangerUtils.sharedCenter().recvSSRI < 80) {
                        m_xhnumber = 2;
                    }
                }
                if ((SYBleSingMangerUtils.sharedCenter().recvSSRI) >= 80) {
                    if (SYBleSingMangerUtils.sharedCenter().recvSSRI < 100) {
                        m_xhnumber = 3;
                    }
                }
                if ((SYBleSingMangerUtils.sharedCenter().recvSSRI) >= 100) {
                    m_xhnumber = 4;
                }
                switch (m_xhnumber) {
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

                //判断版本
                if (new SYVisonTool().isBig_minimumVersion(SYBleSingMangerUtils.sharedCenter().sTbox_virsonNumber,0)) {
                    starBtn.setVisibility(View.GONE);
                }
            }
        });
    }

    //starAnmotion
    RotateAnimation rotateAnimation;
    /**
     * Spins the search image one full turn every 2000 ms at even speed around its centre; a repeat
     * count of -1 means it repeats without end. Each call makes a new animation and overwrites
     * rotateAnimation, so stopAnmotion cancels only the latest one.
     */
    private void starAnmotion() {
        textView_link.setText(getString(R.string.satellite_scan));
        imageView_star.setImageResource(R.mipmap.app_sysatellite_on);
        imageView_search.setImageResource(R.mipmap.app_frame_star);
        rotateAnimation = new RotateAnimation(0f, 360f, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setInterpolator(new LinearInterpolator());   //设置动画匀速运动
        rotateAnimation.setDuration(2000);  //设置动画持续周期
        rotateAnimation.setRepeatCount(-1); //设置重复次数
        imageView_search.startAnimation(rotateAnimation); //开始动画
    }

    /**
     * The null check covers the case where starAnmotion never ran. clearAnimation removes the
     * animation from the view, and the view is then left at a fixed 180-degree rotation.
     */
    private void stopAnmotion() {
        if (rotateAnimation != null) {
            rotateAnimation.cancel();
        }
        imageView_search.clearAnimation();
        imageView_search.setRotation(180);
    }

    /**
     * Confirming the dialog sends the stop code with an empty payload. On success it opens
     * HomeActivity with FLAG_ACTIVITY_CLEAR_TOP, which closes the screens above an existing
     * HomeActivity in the task, this one included. On failure it shows a toast.
     */
    private void initAlert() {
        syAlerDialogUtils = new SYTextAlerDialogUtils();
        syAlerDialogUtils.init(this, getLayoutInflater(), new SYAlerDialogUtils.OnAlertBlock() {
            @Override
            public void callBack() {
                byte [] data = new byte[0];
                SYBleSingMangerUtils.sharedCenter().sendData_testCode_block(SYBleSingMangerUtils.CodeEnum.Code_testStop301_Enum, data, new SYBleSingMangerUtils.OnSendTestCodeBlock() {
                    @Override
                    public void callBack(boolean isSuccess) {
                        if (isSuccess) {
                            //发送成功
                            Intent intent = new Intent();
                            intent.setClass(SYSatelliteActivity.this, HomeActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                        } else {
                            //发送失败
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(getApplicationContext(),"请检查设备连接状态,重新尝试",Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }
                });
            }
        });
    }

    /**
     * Waits 2000 ms on a new thread, then reads the pending flag. If the 0x0b reply already
     * cleared it, nothing happens; otherwise it clears the flag and shows the Bluetooth error
     * toast on the UI thread. An interrupt only prints the stack trace and skips the check.
     */
    private void toastNetWork_error() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(2000);
                    if (isSending_star301) {
                        isSending_star301 = false;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getApplicationContext(),"蓝牙网络异常请重试",Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
}
