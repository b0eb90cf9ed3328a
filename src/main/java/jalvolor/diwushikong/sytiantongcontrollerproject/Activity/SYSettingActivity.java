/*
 * A settings screen for a paired satellite box. It shows live satellite status pushed from the
 * shared Bluetooth manager singleton and turns taps into box commands, dialogs or other screens.
 * onCreate builds the two input dialogs, then the views and click handlers, and then installs a
 * state callback on the singleton that rewrites the status text on the UI thread. A hidden command
 * dialog splits typed text into a three-letter prefix and a payload, which are either sent as test
 * codes or used to open diagnostic screens. The SOS number is only stored in local preferences
 * here.
 */
package jalvolor.diwushikong.sytiantongcontrollerproject.Activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import jalvolor.diwushikong.sytiantongcontrollerproject.Activity.GuideActivity.LogInfoActivity;
import jalvolor.diwushikong.sytiantongcontrollerproject.Activity.GuideActivity.SYOTAActivity;
import jalvolor.diwushikong.sytiantongcontrollerproject.Activity.SimulationSboxActivity.SimulationSboxActivity;
import jalvolor.diwushikong.sytiantongcontrollerproject.Ble_HFP.SYBleSingMangerUtils;
import jalvolor.diwushikong.sytiantongcontrollerproject.R;
import jalvolor.diwushikong.sytiantongcontrollerproject.SYUtils.SYLocalSP;
import jalvolor.diwushikong.sytiantongcontrollerproject.SYVisonTool;
import jalvolor.diwushikong.sytiantongcontrollerproject.View.SYAlerDialogUtils;
import jalvolor.diwushikong.sytiantongcontrollerproject.View.SYAlerDialogUtils_sv;
import jalvolor.diwushikong.sytiantongcontrollerproject.View.SYAnmotion;
import jalvolor.diwushikong.sytiantongcontrollerproject.View.SYInputAlerDialogUtils;
import jalvolor.diwushikong.sytiantongcontrollerproject.View.SYInputAlerDialogUtils_SOSnumber;

public class SYSettingActivity extends AppCompatActivity {
    private ImageView imageView_back;
    private ImageView imageView_agreen;
    /**
     * The four item images are wired in initUI: item1 opens the command dialog, item2 sends a
     * restart test code, item3 opens the dialer, and item4 opens the OTA screen.
     */
    private ImageView linearLayout_item1;
    private ImageView linearLayout_item2;
    private ImageView linearLayout_item3;
    private ImageView linearLayout_item4;
    private TextView textView;//隐私政策

    private TextView pinTextView;//pin码

    private RelativeLayout relativeLayout;//SOS紧急联系人

    /**
     * Badge image that initUI shows only when the launching intent carries a countNumber of 1 or
     * 2.
     */
    private  ImageView imageView_notification;
    private ImageView imageView_quanxian;




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_sysetting);
        // The dialogs are built before the listeners that use them, so the dialog fields are
        // already set by the time any click can happen.
        initAlert();
        initUI();
        // This replaces whatever state callback the singleton held before. While this screen
        // lives, no other screen receives tiantong state changes through this field.
        SYBleSingMangerUtils.sharedCenter().onTianTongConnectBlock = new SYBleSingMangerUtils.OnTianTongConnectBlock() {
            @Override
            public void message_tiantongStateChange() {
                // A value of 2 in jalvolorPhoneCardN closes this screen. The method still goes on
                // to build and post the status text afterwards.
                if (SYBleSingMangerUtils.sharedCenter().jalvolorPhoneCardN == 2) {
                    SYSettingActivity.this.finish();
                }
                String pinStr = SYBleSingMangerUtils.sharedCenter().pin_stbox;
                String imei;
                String sTbox_virsonNumber;
                // An empty imei or version string leaves the local value as the empty string. The
                // status line then ends right after its label.
                if (SYBleSingMangerUtils.sharedCenter().imei.length() > 0) {
                    imei = SYBleSingMangerUtils.sharedCenter().imei;
                } else {
                    imei = "";
                }

                if (SYBleSingMangerUtils.sharedCenter().sTbox_virsonNumber.length() > 0) {
                    sTbox_virsonNumber = SYBleSingMangerUtils.sharedCenter().sTbox_virsonNumber;
                } else {
                    sTbox_virsonNumber = "";
                }


                // The callback may arrive off the main thread, so the text update is posted to the
                // UI thread. The string values above are captured before posting, but signal and
                // SNR are read again when the runnable runs.
                SYSettingActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        pinTextView.setText("卫星pin:" + pinStr + "\n"
                                + "信号强度:" + SYBleSingMangerUtils.sharedCenter().tiantongStateNumber + "\n"
                                + "信噪比:" + SYBleSingMangerUtils.sharedCenter().recvSSRI + "\n"

                                + "IMEI:" + imei + "\n"
                                + "MCU版本:" + sTbox_virsonNumber + "\n"
                        );
                        //MCU 读写//
                        //判断版本号是否支持MCU读写检测
                        int minimumVison = 12;
                        // The MCU read/write line is added only when the version check against 12
                        // passes for the box's firmware version string.
                        boolean isSupport = new SYVisonTool().isBig_minimumVersion(SYBleSingMangerUtils.sharedCenter().sTbox_virsonNumber, minimumVison);
                        if (isSupport) {
                            String mcuInfo = "MCU读写:";
                            int mcuFlishState = SYBleSingMangerUtils.sharedCenter().mcuFlishState;
                            // State 0 is "fetching", 1 is "normal" and 2 is "abnormal". Any other
                            // value leaves just the label, so for example state 5 appends "MCU读写:"
                            // plus a newline.
                            switch (mcuFlishState) {
                                case 0:
                                    mcuInfo = mcuInfo + "正在获取";
                                    break;
                                case 1:
                                    mcuInfo = mcuInfo + "正常";
                                    break;
                                case 2:
                                    mcuInfo = mcuInfo + "异常";
                                    break;
                                default:
                                    break;
                            }
                            mcuInfo += "\n";
                            // The MCU line is appended after the base text written above, so the
                            // final text is the base block followed by one MCU line.
                            pinTextView.setText(pinTextView.getText().toString() + mcuInfo);
                        }


                    }
                });
            }
        };


    }

    private void initUI() {
        imageView_back = findViewById(R.id.image_backId);
        imageView_agreen = findViewById(R.id.app_setting_agreenId);

        linearLayout_item1 = findViewById(R.id.image_setting_item1Id);
        linearLayout_item2 = findViewById(R.id.image_setting_item2Id);
        linearLayout_item3 = findViewById(R.id.image_setting_item3Id);
        linearLayout_item4 = findViewById(R.id.image_setting_item4Id);
        textView = findViewById(R.id.app_setting_textId);


        pinTextView = findViewById(R.id.tv_setting_pinId);


        relativeLayout = findViewById(R.id.rl_otainitId);

        imageView_notification = findViewById(R.id.notificationId);
        imageView_quanxian=findViewById(R.id.image_checkId);





        imageView_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                SYSettingActivity.this.finish();
            }
        });
        imageView_agreen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAgreenAlert();
            }
        });
        linearLayout_item1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Plays the scale animation, then opens the free-text command dialog handled in
                // initAlert.
                SYAnmotion.animScaleIn(view);

                syAlerDialogUtils.showDialog(getString(R.string.input_command));
            }
        });
        linearLayout_item2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SYAnmotion.animScaleIn(view);
                // A restart command takes no payload, so an empty byte array is sent. The toast
                // reports only the success flag returned by the manager.
                byte[] bs = new byte[0];
                SYBleSingMangerUtils.sharedCenter().sendData_testCode_block(SYBleSingMangerUtils.CodeEnum.Code_testRestar_Enum, bs, new SYBleSingMangerUtils.OnSendTestCodeBlock() {
                    @Override
                    public void callBack(boolean flg) {
                        if (flg) {
                            Toast.makeText(getApplicationContext(), "指令下发成功", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getApplicationContext(), "指令下发失败", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
        linearLayout_item3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //拨打电话
                Intent intent = new Intent(Intent.ACTION_DIAL);
                // ACTION_DIAL only fills in the dialer with the fixed number. The user still has
                // to place the call.
                Uri data = Uri.parse("tel:02100000000");
                intent.setData(data);
                startActivity(intent);
            }
        });
        linearLayout_item4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SYAnmotion.animScaleIn(view);
                Intent intent = new Intent();
                intent.setClass(SYSettingActivity.this, SYOTAActivity.class);
                SYSettingActivity.this.startActivity(intent);
            }
        });
        Context context = this;
        relativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //设置SOS
                String sosNumberStr = new SYLocalSP().getLoclSP_sosNumber(context);
                syInputAlerDialogUtils_userLocal_SOSNumber.showDialog_EditText("输入SOS紧急联系人手机号", sosNumberStr);
            }
        });

        imageView_quanxian.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SYAnmotion.animScaleIn(view);
                Intent intent = new Intent();
                intent.setClass(SYSettingActivity.this,SYPermissionActivity.class);
                SYSettingActivity.this.startActivity(intent);
            }
        });

        Intent intent = getIntent();

        // The extra defaults to 0 when it is missing. Only 1 and 2 change the badge, and any other
        // value keeps the visibility set by the layout.
        int countNumber = intent.getIntExtra("countNumber", 0);
        if (countNumber == 1) {
            imageView_notification.setVisibility(View.VISIBLE);
            imageView_notification.setImageResource(R.mipmap.app_home_yuan1);
        }

        if (countNumber == 2) {
            imageView_notification.setVisibility(View.VISIBLE);
            imageView_notification.setImageResource(R.mipmap.app_home_yuan2);

        }


    }

    /**
     * The command dialog, opened from item1. Its text is parsed in the callback that initAlert
     * installs.
     */
    SYInputAlerDialogUtils syAlerDialogUtils;


    /**
     * The SOS number dialog, opened from relativeLayout. Its callback saves the entered number and
     * closes the dialog.
     */
    SYInputAlerDialogUtils_SOSnumber syInputAlerDialogUtils_userLocal_SOSNumber;

    private void initAlert() {

        syAlerDialogUtils = new SYInputAlerDialogUtils();
        syAlerDialogUtils.init(this, getLayoutInflater(), new SYInputAlerDialogUtils.OnAlertBlock() {
            @Override
            public void callBack(String codeInfo) {
                // The input needs more than three characters. For example, "pin1234" gives preStr
                // "pin" and sufStr "1234", while plain "sos" falls to the error toast because it
                // has no payload.
                if (codeInfo.length() > 3) {
                    String preStr = codeInfo.substring(0, 3);
                    String sufStr = codeInfo.substring(3, codeInfo.length());

                    // The payload is encoded with the platform default charset. "1234" becomes its
                    // four character bytes, not a number.
                    byte[] ds = sufStr.getBytes();

                    // The prefix checks are separate ifs. An input whose prefix matches none of
                    // them (sos, pin, log or pcm) does nothing and shows no toast.
                    if (preStr.equals("sos")) {
                        SYBleSingMangerUtils.sharedCenter().sendData_testCode_block(SYBleSingMangerUtils.CodeEnum.Code_testSettingPhone_Enum, ds, new SYBleSingMangerUtils.OnSendTestCodeBlock() {
                            @Override
                            public void callBack(boolean flg) {
                                if (flg) {
                                    Toast.makeText(getApplicationContext(), "指令下发配置手机号成功", Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(getApplicationContext(), "指令下发失败", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });

                    }

                    if (preStr.equals("pin")) {
                        SYBleSingMangerUtils.sharedCenter().sendData_testCode_block(SYBleSingMangerUtils.CodeEnum.Code_testPin_Enum, ds, new SYBleSingMangerUtils.OnSendTestCodeBlock() {
                            @Override
                            public void callBack(boolean flg) {
                                if (flg) {
                                    Toast.makeText(getApplicationContext(), "指令下发配置pin成功", Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(getApplicationContext(), "指令下发失败", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });

                    }


                    // The log and pcm prefixes open diagnostic screens only when the payload is
                    // exactly "701". Any other payload is ignored silently.
                    if (preStr.equals("log") && sufStr.equals("701")) {

                        Intent intent = new Intent();
                        intent.setClass(SYSettingActivity.this, LogInfoActivity.class);
                        SYSettingActivity.this.startActivity(intent);

                    }
                    if (preStr.equals("pcm") && sufStr.equals("701")) {

                        Intent intent = new Intent();
                        intent.setClass(SYSettingActivity.this, SimulationSboxActivity.class);
                        SYSettingActivity.this.startActivity(intent);
                    }

                } else {
                    Toast.makeText(getApplicationContext(), "异常指令", Toast.LENGTH_SHORT).show();
                }

            }
        });

        //完成 回调代码
        Context context = this;
        // This dialog's context is the activity itself. It is captured in a local variable so the
        // anonymous callback can pass it to the preferences helper.
        syInputAlerDialogUtils_userLocal_SOSNumber = new SYInputAlerDialogUtils_SOSnumber();
        syInputAlerDialogUtils_userLocal_SOSNumber.init(this, getLayoutInflater(), new SYInputAlerDialogUtils_SOSnumber.OnAlertBlock() {
            @Override
            public void callBack(String codeInfo) {
                //本地 记住 需要设置的号码
                new SYLocalSP().setLoclSP_sosNumber(context, codeInfo);
                // The dialog is dismissed only after the number has been saved. Nothing is sent to
                // the box here, unlike the "sos" command in the first dialog.
                syInputAlerDialogUtils_userLocal_SOSNumber.dismiss();
            }
        });
    }


    //隐私政策
    private void showAgreenAlert() {
        // A new dialog is built on each tap. Its button callback is empty, so closing it has no
        // side effect.
        SYAlerDialogUtils_sv alerDialogUtils_sv = new SYAlerDialogUtils_sv();
        alerDialogUtils_sv.init(this, getLayoutInflater(), new SYAlerDialogUtils.OnAlertBlock() {
            @Override
            public void callBack() {

            }
        });
        // The dialog gets the privacy policy title and an empty message string. Whatever content
        // it shows comes from the dialog class itself.
        alerDialogUtils_sv.showDialog(getString(R.string.privacy_policy_title), "");
    }

    private byte[] int_to_bytes(int iSource, int iArrayLen) {
        byte[] bLocalArr = new byte[iArrayLen];
        for (int i = 0; (i < 4) && (i < iArrayLen); i++) {
            bLocalArr[i] = (byte) (iSource >> 8 * i & 0xFF);
        }
        return bLocalArr;
    }

}
