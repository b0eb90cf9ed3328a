/*
 * Runs the home screen of a phone app that pairs over Bluetooth with a satellite-network box. It
 * gates each feature on the shared connection flags in SYSingleManger and SYBleSingMangerUtils,
 * shows device status and runs the SOS call flow. onCreate handles one-time privacy consent,
 * builds views and dialogs, and starts a background loop that every 5 seconds checks for an app
 * update and, when no connection is under way, reconnects to the stored device. onResume installs
 * this screen's callbacks on the Bluetooth singleton, so device replies, link changes and network
 * changes all end in reflishUI, which redraws the status panel and shows at most one warning
 * dialog per pass. The SOS button sends a call command and resends it every 500 ms, up to five
 * times, until the device acknowledges with code 0x05; it then waits for the reported call state
 * to open the call screen, and a timeout thread gives up after 23 seconds.
 */
package jalvolor.diwushikong.sytiantongcontrollerproject.Activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.kaopiz.kprogresshud.KProgressHUD;

import jalvolor.diwushikong.sytiantongcontrollerproject.Activity.HistoryActivity.SYHomeFragmentActivity;
import jalvolor.diwushikong.sytiantongcontrollerproject.Activity.MessageActivity.SYMessageActivity;
import jalvolor.diwushikong.sytiantongcontrollerproject.Ble_HFP.SYBleSingMangerUtils;
import jalvolor.diwushikong.sytiantongcontrollerproject.MessageSPTool.SYSOSMessageUtils;
import jalvolor.diwushikong.sytiantongcontrollerproject.R;
import jalvolor.diwushikong.sytiantongcontrollerproject.SIngleMangerPhoneUser;
import jalvolor.diwushikong.sytiantongcontrollerproject.SYApplication;
import jalvolor.diwushikong.sytiantongcontrollerproject.SYCheckSelfPermission;
import jalvolor.diwushikong.sytiantongcontrollerproject.SYHttpUtils;
import jalvolor.diwushikong.sytiantongcontrollerproject.SYSingleManger;
import jalvolor.diwushikong.sytiantongcontrollerproject.SYUtils.SYLocalSP;
import jalvolor.diwushikong.sytiantongcontrollerproject.SYUtils.SYLowBatteryNumberUtils;
import jalvolor.diwushikong.sytiantongcontrollerproject.SYUtils.SYS7CSOSNumberUtils;
import jalvolor.diwushikong.sytiantongcontrollerproject.SYVisonTool;
import jalvolor.diwushikong.sytiantongcontrollerproject.SYrssiTool;
import jalvolor.diwushikong.sytiantongcontrollerproject.View.SYAgreenAlerDialogUtils;
import jalvolor.diwushikong.sytiantongcontrollerproject.View.SYAlerDialogUtils;
import jalvolor.diwushikong.sytiantongcontrollerproject.View.SYAnmotion;
import jalvolor.diwushikong.sytiantongcontrollerproject.View.SYInputAlerDialogUtils_SOSnumber;
import jalvolor.diwushikong.sytiantongcontrollerproject.View.SYSOSAlerDialogUtils;
import jalvolor.diwushikong.sytiantongcontrollerproject.View.SYTextAlerDialogUtils;

public class HomeActivity extends AppCompatActivity {

    /**
     * Timeout thread started by sleepThreadFlg once the device acknowledges an SOS call. It is
     * interrupted before a new one starts and again in onPause, so at most one live timeout refers
     * to the current call attempt.
     */
    private Thread sleepThread_call; //拨打电话超时线程

    private LinearLayout linearLayout_click1; //导航
    private LinearLayout linearLayout_click2; //sos
    private LinearLayout linearLayout_item1; //摄录
    private LinearLayout linearLayout_item2; //短信
    private LinearLayout linearLayout_item3; //通讯录
    private LinearLayout linearLayout_item4; //设置
    /**
     * ll_linkok and ll_linkerror are switched as a pair by reflishUI from connectBLE_flg: exactly
     * one of them is visible after each refresh.
     */
    private LinearLayout ll_linkok;
    private LinearLayout ll_linkerror;
    /**
     * Multi-line status text with longitude, latitude, signal, signal-to-noise, battery and
     * satellite number, rebuilt on every connected refresh.
     */
    private TextView textView_linkgps;
    private LinearLayout ll_701,ll_weingxing; //搜卫星
    private RelativeLayout relativeLayout_huawei; //华为手机引导

    /**
     * Badge whose visibility and image reflishUI_updata sets from the pending app and MCU update
     * flags.
     */
    private ImageView imageView_notification; //安卓和单片机更新提示指示图标
    private ImageView imageView_weixing; //卫星动画
    private ImageView imageView_diqiu; //地球动画
    private ImageView imageView_701,imageView_tiantong; //701和tt的连接指示图标

    private static final int PERMISSION_REQUEST_CODE_blelow = 1; //坐标权限
    private static final int PERMISSION_REQUEST_CODE_bleopen = 2; //蓝牙开关权限
    private static final int PERMISSION_REQUEST_CODE_audiorecode = 3; //录音权限
    private static final int PERMISSION_REQUEST_CODE_audioAndGPS = 4; //录音+gps权限

    /**
     * Progress overlay created in onCreate. It is shown when an SOS send starts and dismissed on
     * the call-state reply, a send failure, exhausted retries or the 23-second timeout. Each use
     * checks for null.
     */
    private KProgressHUD hud;



    /**
     * Defaults to false when the preference file or key is missing, so a fresh install or cleared
     * app data makes onCreate show the consent dialog again.
     */
    private boolean loaclSP_isFastFlg(Context context){
        SharedPreferences sp = context.getSharedPreferences("Jalvolor_STbox_isFast", Context.MODE_PRIVATE);
        return sp.getBoolean("isFast", false);
    }

    /**
     * commit() writes synchronously. It is called only when the user agrees with the checkbox
     * ticked, so agreeing without the box leaves the flag unset and the dialog returns on the next
     * launch.
     */
    private void loaclSP_writeisFastFlg(Context context){
        SharedPreferences.Editor sp = context.getSharedPreferences("Jalvolor_STbox_isFast", Context.MODE_PRIVATE).edit();
        sp.putBoolean("isFast",true);
        sp.commit();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        //常亮
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        //语言适配
        initWordLanguages();
        //获取本地和服务器存储的低电量
        new SYLowBatteryNumberUtils().local_getLowBatteryNumber(this);
        new SYHttpUtils().getLowBatteryNumber(this);

        //初始化applicatipn
        SYSingleManger.sharedCenter().syApplication = (SYApplication) getApplication();
        //初始化常用UI
        initUI();
        //初始化所有alert
        initAlert();
        //初始化通讯录数据
        SIngleMangerPhoneUser.sharedCenter().getUserBooksData(this,true);
        //初始化
        hud = KProgressHUD.create(HomeActivity.this);

        //设置全局的隐私协议是否同意标志
        if(!loaclSP_isFastFlg(HomeActivity.this)){
            //第一次打开,弹出同意协议弹框
            SYAgreenAlerDialogUtils alerDialogUtils_agreen = new SYAgreenAlerDialogUtils();
            // Three outcomes: declining calls finish() and closes the home screen; agreeing with
            // the box unticked only shows a toast, so nothing is stored; agreeing with the box
            // ticked stores the flag.
            alerDialogUtils_agreen.init(HomeActivity.this, getLayoutInflater(), new SYAgreenAlerDialogUtils.OnAlertBlock() {
                @Override
                public void callBack(boolean isAgreenFlg, boolean isCheckedFlg) {
                    if(isAgreenFlg){
                        //同意
                        if(!isCheckedFlg){
                            Toast.makeText(getApplicationContext(),getString(R.string.privacy_policy_agree), Toast.LENGTH_SHORT).show();
                        }else{
                            //记录下第一次打开成功
                            loaclSP_writeisFastFlg(HomeActivity.this);
                        }
                    }else{
                        finish();
                    }
                }
            });
            alerDialogUtils_agreen.showDialog(getString(R.string.privacy_policy_title) ,"");
        }else{
            //请求打开蓝牙
            if(!SYCheckSelfPermission.checkSelfPermission_bleIsEnabled()){
                SYCheckSelfPermission.getBleOpen(this);
            }
        }


    }


    @Override
    protected void onResume() {
        super.onResume();
        // These shared flags are reset every time home comes to the front. Clearing
        // isSearchActivty_flg re-enables the automatic reconnect in the polling loop, which skips
        // reconnecting while that flag is true.
        SYBleSingMangerUtils.sharedCenter().upDataMcuState = 0;
        SYSingleManger.sharedCenter().isSearchActivty_flg = false;
        //清除驾驶模式flg
        SYBleSingMangerUtils.sharedCenter().isIISPCMFlg = false;

        // The callbacks are plain field assignments on the singleton, so whichever screen assigned
        // them last receives the events. Calling linkBlock here routes them back to this screen on
        // every resume.
        linkBlock();

        //到短信界面
        if(SYBleSingMangerUtils.sharedCenter().isSOSMessageFlg){
            SYBleSingMangerUtils.sharedCenter().isSOSMessageFlg = false;
            showSOSMessageUI();
        }
    }




    /**
     * When the message link is up, the progress dialog is shown and the SOS message is sent at
     * once. Otherwise a reconnect is started and a background thread waits 5 seconds before
     * sending. In both paths the dialog is closed in the send callback whatever isOkFlg reports.
     */
    private void showSOSMessageUI(){
        if(SYBleSingMangerUtils.sharedCenter().isOkStateConnectMessage() == true){
            sysosAlerDialogUtils.showDialog();
            new SYSOSMessageUtils().addSendMessage(new SYSOSMessageUtils.OnSendSOSMessageBlock() {
                @Override
                public void callBack(boolean isOkFlg) {
                    sysosAlerDialogUtils.disMiss();
                }
            });
        }
        else{
            //在自动断开时,重新链接发送SOS短信流程
            SYBleSingMangerUtils.sharedCenter().connectBleMessage();
            sysosAlerDialogUtils.showDialog();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Fixed 5-second delay that gives connectBleMessage time to bring the link
                        // up. Nothing checks the link state again before sending.
                        Thread.sleep(5000);
                        new SYSOSMessageUtils().addSendMessage(new SYSOSMessageUtils.OnSendSOSMessageBlock() {
                            @Override
                            public void callBack(boolean isOkFlg) {
                                sysosAlerDialogUtils.disMiss();
                            }
                        });
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }


    /**
     * 200 ms haptic feedback, used only by the SOS button before any of its checks run.
     */
    private void vibrate(){
        //获取到Vibrator震动服务!!
        Vibrator vibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE);
        //震动最少要传一个参数,那就为震动多长时间!!
        vibrator.vibrate(200);
    }


    /**
     * The satellite image swings between -30° and 0° about its centre every 4 s while it drifts by
     * -30% of its width and +50% of its height over 12 s. Both parts reverse and repeat forever.
     * The earth image spins a full 360° every 60 s at a constant rate and restarts without
     * reversing, so the spin looks continuous.
     */
    private void anmotin_weixing(){

        RotateAnimation animation = new RotateAnimation(-30,0, Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f);
        animation.setInterpolator(new LinearInterpolator());
        animation.setDuration(4000);
        animation.setRepeatCount(Animation.INFINITE);
        animation.setRepeatMode(Animation.REVERSE);

        TranslateAnimation animation1 = new TranslateAnimation(Animation.RELATIVE_TO_SELF,0,Animation.RELATIVE_TO_SELF,-0.3f,Animation.RELATIVE_TO_SELF,0,Animation.RELATIVE_TO_SELF,0.5f);
        animation1.setDuration(12000);
        animation1.setRepeatCount(Animation.INFINITE);
        animation1.setRepeatMode(Animation.REVERSE);

        // Passing true makes the two animations share the set's interpolator rather than each
        // using its own.
        AnimationSet animationSet = new AnimationSet(true);
        animationSet.addAnimation(animation);
        animationSet.addAnimation(animation1);
        imageView_weixing.startAnimation(animationSet);

        RotateAnimation animation2 = new RotateAnimation(0,360, Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f);
        animation2.setInterpolator(new LinearInterpolator());
        animation2.setDuration(60000);
        animation2.setRepeatCount(Animation.INFINITE);
        imageView_diqiu.startAnimation(animation2);
    }


    /**
     * Binds every view first, because anmotin_weixing and reflishUI read these fields right away.
     * It then attaches click handlers and finally starts the polling thread. Most feature buttons
     * apply the same gate in order: device link (connectBLE_flg), then satellite network
     * (connectTT_flg), then permissions. Settings has no gate, and the search entries only need
     * location permission.
     */
    private void initUI(){

        linearLayout_click1 = findViewById(R.id.click1Id);
        linearLayout_click2 = findViewById(R.id.click2Id);
        linearLayout_item1 = findViewById(R.id.clickItem1Id);
        linearLayout_item2 = findViewById(R.id.clickItem2Id);
        linearLayout_item3 = findViewById(R.id.clickItem3Id);
        linearLayout_item4 = findViewById(R.id.clickItem4Id);

        imageView_weixing =  (ImageView)findViewById(R.id.weixingId);
        imageView_diqiu =  (ImageView)findViewById(R.id.app_newhome_diqiuId);

        ll_linkok = (LinearLayout)findViewById(R.id.ll_apphome_linkeokId);
        ll_linkerror = (LinearLayout)findViewById(R.id.ll_apphome_linkerrorId);
        textView_linkgps = (TextView)findViewById(R.id.tv_apphome_linkgps);
        imageView_701 = (ImageView)findViewById(R.id.image_apphome_701Id);
        imageView_tiantong = (ImageView)findViewById(R.id.image_apphome_tiantongId);

        ll_701 = (LinearLayout)findViewById(R.id.ll_apphome_701Id);
        ll_weingxing = (LinearLayout)findViewById(R.id.ll_apphome_weixingId);

        relativeLayout_huawei = (RelativeLayout)findViewById(R.id.huaweiId);
        imageView_notification = (ImageView)findViewById(R.id.notificationId) ;

        //显示卫星动画
        anmotin_weixing();
        //处理蓝牙和STbox连接
        reflishUI();

        linearLayout_click1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        // Captured as final so the anonymous listeners can pass the activity where both an
        // Activity and a Context are required.
        final HomeActivity context = this;

        //卫星
        ll_weingxing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SYAnmotion.animScaleIn(view);

                // Without a Bluetooth link to the box, the satellite screen is not opened and the
                // connection-guide alert is shown instead.
                if(!SYSingleManger.sharedCenter().connectBLE_flg){
                    syAlerDialogUtils.showDialog(alertTitle_link, alertInfo_link);
                    return;
                }

                //去打开卫星模式界面
                Intent intent = new Intent();
                intent.setClass(HomeActivity.this, SYSatelliteActivity.class);
                startActivity(intent);
            }
        });

        //701
        ll_701.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SYAnmotion.animScaleIn(view);

                // The search screen needs location permission. goSettingActivity either explains
                // and links to app settings or requests the permission directly, and the click
                // stops there.
                if(!SYCheckSelfPermission.checkSelfPermission_Gps_sbXiaoMi(context)){
                    //提示去打开
                    goSettingActivity(context, context);
                    return;
                }

                //去搜索界面
                Intent intent = new Intent();
                intent.setClass(HomeActivity.this, SYSearchActivity.class);
                startActivity(intent);
            }
        });


        //key_sos
        linearLayout_click2.setOnClickListener(new View.OnClickListener() {
            // SOS path: vibrate, then require the device link, the satellite network and
            // record+GPS permission. Next the current coordinates and IMEI are reported to the
            // server, and then the stored emergency number is required before the call command is
            // sent.
            @Override
            public void onClick(View view) {
                SYAnmotion.animScaleIn(view);

                vibrate();

                if(!SYSingleManger.sharedCenter().connectBLE_flg){
                    syAlerDialogUtils.showDialog(alertTitle_link, alertInfo_link);
                    return;
                }
                //如果不链接天通网络,提示去链接天通网络
                if(!SYSingleManger.sharedCenter().connectTT_flg){
                    syAlerDialogUtils.showDialog(alertTitle_tiantong, alertInfo_tiantong);
                    return;
                }

                //判断权限有没有打开
                if(!SYCheckSelfPermission.checkSelfPermission_recodeAndGps(context)){
                    SYCheckSelfPermission.getAudioAndGPS(context, HomeActivity.this);
                    return;
                }

                SYHttpUtils httpUtils = new SYHttpUtils();
                // The location report goes out before the stored number is checked, so a press
                // that passes the gates sends it even when the number prompt appears next.
                httpUtils.network_message(SYBleSingMangerUtils.sharedCenter().latitude, SYBleSingMangerUtils.sharedCenter().longitude, SYBleSingMangerUtils.sharedCenter().imei);



                SYLocalSP localSP = new SYLocalSP();
                String stbox_userSOSNumberStr = localSP.getLoclSP_sosNumber(context);
                // With no stored number, the input dialog only saves the number and closes (see
                // initAlert). The user has to press SOS again to place the call.
                if(stbox_userSOSNumberStr.equals("")){
                    syInputAlerDialogUtils_userLocal_SOSNumber.showDialog("输入SOS紧急联系人手机号");
                    return;
                }

                if(hud != null){
                    hud.show();
                }

                // Resetting the counter gives each press a fresh budget of five resends in
                // toastNetWork_error. sosUserphoneNumber is kept for the call screen opened in
                // linkBlock.
                number_BLE_net = 0;
                sosUserphoneNumber = stbox_userSOSNumberStr;
                sendSOSCode(stbox_userSOSNumberStr);
            }
        });


        //摄录
        linearLayout_item1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SYAnmotion.animScaleIn(view);

                if(!SYSingleManger.sharedCenter().connectBLE_flg){
                    syAlerDialogUtils.showDialog(alertTitle_link, alertInfo_link);
                    return;
                }
                //如果不链接天通网络,提示去链接天通网络
                if(!SYSingleManger.sharedCenter().connectTT_flg){
                    syAlerDialogUtils.showDialog(alertTitle_tiantong, alertInfo_tiantong);
                    return;
                }

                //判断权限有没有打开
                if(!SYCheckSelfPermission.checkSelfPermission_recodeAndGps(context)){
                    SYCheckSelfPermission.getAudioAndGPS(context, HomeActivity.this);
                    return;
                }

                //去摄录界面
                Intent intent = new Intent();
                intent.setClass(HomeActivity.this, SYHomeFragmentActivity.class);
                startActivity(intent);
            }
        });

        //短信
        linearLayout_item2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SYAnmotion.animScaleIn(view);

                if(!SYSingleManger.sharedCenter().connectBLE_flg){
                    syAlerDialogUtils.showDialog(alertTitle_link, alertInfo_link);
                    return;
                }
                //如果不链接天通网络,提示去链接天通网络
                if(!SYSingleManger.sharedCenter().connectTT_flg){
                    syAlerDialogUtils.showDialog(alertTitle_tiantong, alertInfo_tiantong);
                    return;
                }

                //检查设备版本是否大于2
                SYVisonTool visonTool = new SYVisonTool();
                // The message screen is blocked unless SYVisonTool accepts the box firmware
                // version against the minimum 2; otherwise an upgrade alert is shown.
                boolean isBigFlg = visonTool.isBig_minimumVersion(SYBleSingMangerUtils.sharedCenter().sTbox_virsonNumber,2);
                if(isBigFlg == false){
                    syAlerDialogUtils.showDialog("升级设备版本","使用短信功能请将设备升级到最新版本");
                    return;
                }

                //去短信界面
                Intent intent = new Intent();
                intent.setClass(HomeActivity.this, SYMessageActivity.class);
                startActivity(intent);
            }
        });

        //通讯录
        linearLayout_item3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SYAnmotion.animScaleIn(view);

                if(!SYSingleManger.sharedCenter().connectBLE_flg){
                    syAlerDialogUtils.showDialog(alertTitle_link, alertInfo_link);
                    return;
                }
                //如果不链接天通网络,提示去链接天通网络
                if(!SYSingleManger.sharedCenter().connectTT_flg){
                    syAlerDialogUtils.showDialog(alertTitle_tiantong, alertInfo_tiantong);
                    return;
                }

                //去通讯录界面
                Intent intent = new Intent();
                intent.setClass(HomeActivity.this, SYPhoneUserActivity.class);
                startActivity(intent);
            }
        });

        //设置
        linearLayout_item4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SYAnmotion.animScaleIn(view);

                //去设置界面
                Intent intent = new Intent();
                intent.setClass(HomeActivity.this, SYSettingActivity.class);
                // countNumber_icon is 0, 1 or 2 as last set by reflishUI_updata, so settings
                // receives the number of pending updates.
                intent.putExtra("countNumber",countNumber_icon);
                startActivity(intent);
            }
        });


        //没有700链接
        ll_linkerror.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                SYAnmotion.animScaleIn(view);
                // The intent is created before the permission check but is only used once the
                // check passes.
                Intent intent = new Intent();

                //检查权限
                if(!SYCheckSelfPermission.checkSelfPermission_Gps_sbXiaoMi(context)){
                    //提示去打开
                    goSettingActivity(context, context);
                    return;
                }

                intent.setClass(HomeActivity.this, SYSearchActivity.class);
                startActivity(intent);
            }
        });


        //设置定时提示链接状态线程, 首页销毁后结束
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (!isDestroyed()){
                    HomeActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            getNetModel_android();//android设置提示更新
                            // Reconnects only when no connection attempt is in progress, none is
                            // up, and the search screen is not active. Because connectble sets
                            // isloadingBLE_flg, a pending attempt is not restarted every 5 s.
                            if(SYSingleManger.sharedCenter().isloadingBLE_flg != true && SYSingleManger.sharedCenter().connectBLE_flg != true && SYSingleManger.sharedCenter().isSearchActivty_flg == false){
                                connectble();
                                reflishUI();
                            }
                        }
                    });
                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }


    /**
     * Built-in defaults that initWordLanguages replaces with localized resources in onCreate,
     * before any of these strings is displayed.
     */
    private String alertTitle_link = "设备连接提示";
    private String alertInfo_link = "没有连接到天通STbox设备\n请点击连接向导进行设备连接和卫星搜索。";

    private String alertTitle_tiantong = "卫星连接提示";
    private String alertInfo_tiantong = "没有连接到天通卫星\n请点击天通卫星按钮进行连接和搜星。";

    private String alertInfo_simCard_bootNotUp = "设备网络异常，请关机重启";
    private String alertInfo_simCard_battery = "①未检测到sim卡插入,请关机重新插入sim卡。\n②当前电量低,请及时充电。";
    private String alertInfo_simCard = "未检测到sim卡插入,请关机重新插入sim卡。";
    private String alertInfo_battery = "电池电量低,请及时充电。";
    private String alertInfo_e1004_case5 = "请联系运营商检查是否开通了天通卫星业务";
    private String alertInfo_e1004_case2_case4 = "请检查SIM卡是否开通了天通卫星业务";
    private String alertInfo_noCare = "检测到天通网络异常，建议重启设备重新入网";

    /**
     * Must run before any alert uses these fields. onCreate calls it ahead of initUI and
     * initAlert.
     */
    private void initWordLanguages(){
        alertTitle_link = HomeActivity.this.getString(R.string.alertTitle_link);
        alertInfo_link = HomeActivity.this.getString(R.string.alertInfo_link);

        alertTitle_tiantong = HomeActivity.this.getString(R.string.alertTitle_tiantong);
        alertInfo_tiantong = HomeActivity.this.getString(R.string.alertInfo_tiantong);

        alertInfo_simCard_battery = HomeActivity.this.getString(R.string.alertInfo_simCard_battery);
        alertInfo_simCard = HomeActivity.this.getString(R.string.alertInfo_simCard);
        alertInfo_battery = HomeActivity.this.getString(R.string.alertInfo_battery);

        alertInfo_e1004_case5 = HomeActivity.this.getString(R.string.alertInfo_e1004_case5);
        alertInfo_e1004_case2_case4 =HomeActivity.this.getString(R.string.alertInfo_e1004_case2_case4);

        alertInfo_simCard_bootNotUp = HomeActivity.this.getString(R.string.alertInfo_simCard_bootNotUp);

        alertInfo_noCare = HomeActivity.this.getString(R.string.alertInfo_simCard_bootNotUp);
    }

    //alert
    SYAlerDialogUtils syAlerDialogUtils;
    /**
     * Each warning type has its own dialog instance, so each can have its own dismiss callback.
     * The plain, e1004 and NoCare dialogs do nothing on dismiss.
     */
    SYAlerDialogUtils syAlerDialogUtils_e1004;
    SYAlerDialogUtils syAlerDialogUtils_NoCare;
    /**
     * Its callback resets bootErrorNumber. Without that, the ≥150 check in reflishUI would keep
     * selecting this dialog.
     */
    SYAlerDialogUtils syAlerDialogUtils_bootError; // 天通网络链接异常状态提示
    /**
     * Shown while sendMessageTimeOutFlg is true; dismissing it clears that flag.
     */
    SYAlerDialogUtils syAlerDialogUtils_messageTimeOut; // 发送着短信状态返回超时

    SYSOSAlerDialogUtils sysosAlerDialogUtils;
    SYInputAlerDialogUtils_SOSnumber syInputAlerDialogUtils;
    /**
     * Two number-entry dialogs: syInputAlerDialogUtils sends a number to the device, and
     * syInputAlerDialogUtils_userLocal_SOSnumber only stores one on the phone for the SOS button.
     */
    SYInputAlerDialogUtils_SOSnumber syInputAlerDialogUtils_userLocal_SOSNumber;

    private void initAlert(){
        //初始化所有alert

        syAlerDialogUtils = new SYAlerDialogUtils();
        syAlerDialogUtils.init(HomeActivity.this, getLayoutInflater(), new SYAlerDialogUtils.OnAlertBlock() {
            @Override
            public void callBack() {

            }
        });


        syAlerDialogUtils_e1004 = new SYAlerDialogUtils();
        syAlerDialogUtils_e1004.init(HomeActivity.this, getLayoutInflater(), new SYAlerDialogUtils.OnAlertBlock() {
            @Override
            public void callBack() {

            }
        });

        syAlerDialogUtils_NoCare = new SYAlerDialogUtils();
        syAlerDialogUtils_NoCare.init(HomeActivity.this, getLayoutInflater(), new SYAlerDialogUtils.OnAlertBlock() {
            @Override
            public void callBack() {

            }
        });

        syAlerDialogUtils_bootError = new SYAlerDialogUtils();
        syAlerDialogUtils_bootError.init(HomeActivity.this, getLayoutInflater(), new SYAlerDialogUtils.OnAlertBlock() {
            @Override
            public void callBack() {
                // Clearing the counter on dismiss lets the boot-error warning stop until the
                // device reports 150 more errors.
                SYBleSingMangerUtils.sharedCenter().bootErrorNumber = 0;
            }
        });

        syAlerDialogUtils_messageTimeOut = new SYAlerDialogUtils();
        syAlerDialogUtils_messageTimeOut.init(HomeActivity.this, getLayoutInflater(), new SYAlerDialogUtils.OnAlertBlock() {
            @Override
            public void callBack() {
                // Clearing the flag on dismiss stops reflishUI from choosing the message-timeout
                // dialog on the next refresh.
                SYBleSingMangerUtils.sharedCenter().sendMessageTimeOutFlg = false;
            }
        });



        sysosAlerDialogUtils = new SYSOSAlerDialogUtils();
        sysosAlerDialogUtils.init(HomeActivity.this, getLayoutInflater());

        final Context context = this;
        syInputAlerDialogUtils = new SYInputAlerDialogUtils_SOSnumber();
        syInputAlerDialogUtils.init(HomeActivity.this, getLayoutInflater(), new SYInputAlerDialogUtils_SOSnumber.OnAlertBlock() {
            @Override
            public void callBack(String codeInfo) {

                SYS7CSOSNumberUtils sys7CSOSNumberUtils = new SYS7CSOSNumberUtils();
                // The hud and the dialog itself are passed to sendSetSOSNumber, and this callback
                // does not dismiss the dialog.
                sys7CSOSNumberUtils.sendSetSOSNumber(hud, codeInfo,syInputAlerDialogUtils);
            }
        });

        syInputAlerDialogUtils_userLocal_SOSNumber = new SYInputAlerDialogUtils_SOSnumber();
        syInputAlerDialogUtils_userLocal_SOSNumber.init(HomeActivity.this, getLayoutInflater(), new SYInputAlerDialogUtils_SOSnumber.OnAlertBlock() {
            @Override
            public void callBack(String codeInfo) {

                SYLocalSP localSP = new SYLocalSP();
                // The number is saved with SYLocalSP, the same store the SOS button reads with
                // getLoclSP_sosNumber, and the dialog is closed. No call is started here.
                localSP.setLoclSP_sosNumber(context,codeInfo);
                syInputAlerDialogUtils_userLocal_SOSNumber.dismiss();
            }
        });

    }


    /**
     * Both permission requests can be issued in one pass. If record+GPS is still missing, it
     * returns before the Bluetooth prompt, which then comes from onRequestPermissionsResult after
     * the user answers.
     */
    private void checkPermissions() {

        //判断权限有没有打开
        if(!SYCheckSelfPermission.checkSelfPermission_bleLow(this)){
            //请求坐标权限
            SYCheckSelfPermission.getBleLow(this,this);
        }
        //判断权限有没有打开
        if(!SYCheckSelfPermission.checkSelfPermission_recodeAndGps(this)){
            //请求录音权限
            SYCheckSelfPermission.getAudioAndGPS(this,this);
            return;
        }

        if(!SYCheckSelfPermission.checkSelfPermission_bleIsEnabled()){
            //请求打开蓝牙
            SYCheckSelfPermission.getBleOpen(this);
        }


    }

    /**
     * Same sequence as checkPermissions, but the second check and request use the GPS-only pair
     * from SYCheckSelfPermission instead of record+GPS.
     */
    private void checkPermissions_sbXiaoMi(){
        //判断权限有没有打开
        if(!SYCheckSelfPermission.checkSelfPermission_bleLow(this)){
            //请求坐标权限
            SYCheckSelfPermission.getBleLow(this,this);
        }

        if(!SYCheckSelfPermission.checkSelfPermission_Gps_sbXiaoMi(this)){
            //请求定位权限
            SYCheckSelfPermission.getGPS_sbXiaoMi(this,this);
            return;
        }


        if(!SYCheckSelfPermission.checkSelfPermission_bleIsEnabled()){
            //请求打开蓝牙
            SYCheckSelfPermission.getBleOpen(this);
        }

    }

    /**
     * Handles every request code and result the same way. It hides the guide overlay shown by
     * goSettingActivity, then asks to turn Bluetooth on if it is off.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        relativeLayout_huawei.setVisibility(View.GONE);

        if(!SYCheckSelfPermission.checkSelfPermission_bleIsEnabled()){
            //请求打开蓝牙
            SYCheckSelfPermission.getBleOpen(this);
        }
    }


    /**
     * Installs three callbacks on the Bluetooth singleton, then tries a connection and redraws.
     * onResume calls it, so the callbacks point at this activity again each time it returns to the
     * front.
     */
    private void linkBlock(){

        final Context context = this;
        //接受单片机回执
        SYBleSingMangerUtils.sharedCenter().onSendCodeBackOkBlock = new SYBleSingMangerUtils.OnSendCodeBackOkBlock() {
            @Override
            public void callBack(byte code) {

                // Code 0x05 only counts as the SOS acknowledgement while a send is pending.
                // Clearing isSending_sos here stops the 500 ms retry loop in toastNetWork_error,
                // and setting jalvolor_callPhoneFlg arms the wait for the call state.
                if(code == 0x05 && isSending_sos == true){
                    isSending_sos = false;
                    jalvolor_callPhoneFlg = true;
                    sleepThreadFlg();
                    return;
                }

                //通话呼叫回执
                if(SYBleSingMangerUtils.sharedCenter().phoneSate == 1 && jalvolor_callPhoneFlg == true){
                    number_BLE_net = 0;
                    if(hud != null){
                        hud.dismiss();
                    }
                    jalvolor_callPhoneFlg = false;

                    Intent intent = new Intent();
                    intent.setClass(context, SYCallphoneActivity.class);
                    intent.putExtra("phoneNumber",sosUserphoneNumber);
                    intent.putExtra("userName","应急联系人");
                    intent.putExtra("image","url/sos");
                    intent.setClass(HomeActivity.this, SYCallphoneActivity.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_up, R.anim.fade_out);
                }

            }
        };

        //监听连接状态
        SYBleSingMangerUtils.sharedCenter().onConnectStateBlock = new SYBleSingMangerUtils.OnConnectStateBlock() {
            @Override
            public void connectState(boolean flg, String mac) {
                // The flg and mac arguments are not used. Every link change asks the box for its
                // satellite-network state with an empty payload, then redraws.
                byte[] bt = new byte[]{};
                SYBleSingMangerUtils.sharedCenter().sendData_code(SYBleSingMangerUtils.CodeEnum.Code_tiantongState_Enum,bt);
                reflishUI();
            }
        };

        //监听天通连接状态
        SYBleSingMangerUtils.sharedCenter().onTianTongConnectBlock = new SYBleSingMangerUtils.OnTianTongConnectBlock() {
            @Override
            public void message_tiantongStateChange() {
                // Network state changes only trigger a redraw; reflishUI reads the new state from
                // the shared flags.
                reflishUI();
            }
        };


        //链接模块
        connectble();
        //处理蓝牙和STbox连接
        reflishUI();
    }




    //拨打测试电话恢复回执
    private int number_BLE_net = 0;
    /**
     * Armed when the device acknowledges the SOS command with 0x05. It is cleared when the call
     * screen opens, when the 23 s timeout fires, or in onPause.
     */
    private boolean jalvolor_callPhoneFlg = false; //判断蓝牙模块接受到某个命令返回
    private String sosUserphoneNumber = "";

    /**
     * True from a successful BLE write of the call command until the 0x05 ack arrives or
     * toastNetWork_error runs out of retries. While it is true, each 500 ms check resends the
     * command.
     */
    private boolean isSending_sos = false;


    private void connectble(){
        // An empty stored MAC makes both checks below false, so nothing happens and
        // isloadingBLE_flg is left as it was.
        String mac = SYBleSingMangerUtils.sharedCenter().loaclSP_readMAC(this);

        //判断绑定状态
        if(mac.length() > 0 && SYBleSingMangerUtils.sharedCenter().isBondEd(mac, this) == 0){
            SYSingleManger.sharedCenter().isloadingBLE_flg = false;
            SYBleSingMangerUtils.sharedCenter().removeMACSP(this);
            return;
        }


        mac = SYBleSingMangerUtils.sharedCenter().loaclSP_readMAC(this);
        if(mac.length() > 0 && SYSingleManger.sharedCenter().connectBLE_flg == false){
            // Set before connecting so the polling loop does not start another attempt while this
            // one runs.
            SYSingleManger.sharedCenter().isloadingBLE_flg = true;
            //部分机型使用首页专用的连接方式
            String model = android.os.Build.MODEL;
            // Only the two listed model strings use the home-specific connect call; all others use
            // connectBle. A null model falls through to connectBle.
            if((model != null && model.equals("BVL-AN16")) || (model != null && model.equals("REA-AN00"))){
                SYBleSingMangerUtils.sharedCenter().connectBle_home(mac,this,false);
            }else{
                SYBleSingMangerUtils.sharedCenter().connectBle(mac,this,false);
            }
        }

    }




    /**
     * Everything runs in a runOnUiThread block, so callers on Bluetooth or worker threads can call
     * this. When it is already on the UI thread, the block runs at once. The status part always
     * runs; the warning part shows at most one dialog, in priority order, by returning after the
     * first match.
     */
    private void reflishUI(){
        //显示
        HomeActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                //700连接状态UI
               if(SYSingleManger.sharedCenter().connectBLE_flg){
                   ll_linkok.setVisibility(View.VISIBLE);
                   ll_linkerror.setVisibility(View.GONE);

                   imageView_701.setImageResource(R.mipmap.app_newhome_tt_link2);

                   String stbox_batteryStr = "";
                   // Older firmware reports a level from 1 to 5: 1 is low, and 2–5 map to 25%,
                   // 50%, 75% and 100%. Other positive values add no battery line.
                   if(SYBleSingMangerUtils.sharedCenter().batteryNumber > 0){
                       if(SYBleSingMangerUtils.sharedCenter().batteryNumber == 1){
                           stbox_batteryStr = "\n" + HomeActivity.this.getString(R.string.electricity_low);
                       }else if(SYBleSingMangerUtils.sharedCenter().batteryNumber == 2){
                           stbox_batteryStr = "\n" + HomeActivity.this.getString(R.string.electricity) + "25%";
                       }else if(SYBleSingMangerUtils.sharedCenter().batteryNumber == 3){
                           stbox_batteryStr = "\n" + HomeActivity.this.getString(R.string.electricity) + "50%";
                       }else if(SYBleSingMangerUtils.sharedCenter().batteryNumber == 4){
                           stbox_batteryStr = "\n" + HomeActivity.this.getString(R.string.electricity) + "75%";
                       }else if(SYBleSingMangerUtils.sharedCenter().batteryNumber == 5){
                           stbox_batteryStr = "\n" + HomeActivity.this.getString(R.string.electricity) + "100%";
                       }
                   }
                   SYVisonTool syVisonTool = new SYVisonTool();
                   boolean isBigFlg = syVisonTool.isBig_minimumVersion(SYBleSingMangerUtils.sharedCenter().sTbox_virsonNumber,5);
                   // If SYVisonTool accepts the firmware against 5, batteryNumber is printed
                   // directly as a percentage, except for 254 (no line added here) and 1 (still
                   // shown as low). Example: a value of 3 reads "50%" on older firmware but "3%"
                   // here.
                   if(isBigFlg == true && SYBleSingMangerUtils.sharedCenter().batteryNumber > 0 && SYBleSingMangerUtils.sharedCenter().batteryNumber != 254){
                       if( SYBleSingMangerUtils.sharedCenter().batteryNumber == 1){
                           stbox_batteryStr = "\n"  + HomeActivity.this.getString(R.string.electricity_low);
                       }else{
                           stbox_batteryStr = "\n" + HomeActivity.this.getString(R.string.electricity) + SYBleSingMangerUtils.sharedCenter().batteryNumber + "%";
                       }
                   }

                   String longitudeTypeStr = SYBleSingMangerUtils.sharedCenter().longitudeTypeStr;
                   String latitudeTypeStr = SYBleSingMangerUtils.sharedCenter().latitudeTypeStr;
                   String satelliteNumber = "";
                   // Appended only for a positive satellite number; a reported 240 is displayed as
                   // number 0.
                   if(SYBleSingMangerUtils.sharedCenter().satellite_Number > 0){
                       satelliteNumber = "\n天通"+SYBleSingMangerUtils.sharedCenter().satellite_Number+"号卫星";
                       if(SYBleSingMangerUtils.sharedCenter().satellite_Number == 240){
                           satelliteNumber = "\n天通0号卫星";
                       }

                   }
                   String loaction = HomeActivity.this.getString(R.string.longitude) + longitudeTypeStr + SYBleSingMangerUtils.sharedCenter().longitude
                           + "\n" + HomeActivity.this.getString(R.string.latitude) + latitudeTypeStr + SYBleSingMangerUtils.sharedCenter().latitude
                           + "\n" + HomeActivity.this.getString(R.string.signal) + SYBleSingMangerUtils.sharedCenter().tiantongStateNumber
                           + "\n" + HomeActivity.this.getString(R.string.signal_to_noise) + SYBleSingMangerUtils.sharedCenter().recvSSRI
                           + stbox_batteryStr
                           + satelliteNumber;
                   textView_linkgps.setText(loaction);

                   //显示更新按钮
                   reflishUI_updata();

               }else{
                   ll_linkok.setVisibility(View.GONE);
                   ll_linkerror.setVisibility(View.VISIBLE);
                   if(SYSingleManger.sharedCenter().isloadingBLE_flg == true){
                       imageView_701.setImageResource(R.mipmap.app_newhome_tt_link1);
                   }else{
                       imageView_701.setImageResource(R.mipmap.app_newhome_tt_link0);
                   }

                   //显示更新按钮
                   reflishUI_updata();
               }

                //sTbox连接状态
                if(SYSingleManger.sharedCenter().connectTT_flg){
                    // Values 0 to 4 from getWifiNumber pick the signal icon. Any other value
                    // leaves the icon unchanged.
                    SYrssiTool rssiTool = new SYrssiTool();
                    int number = rssiTool.getWifiNumber();

                    switch (number){
                        case 0:
                            imageView_tiantong.setImageResource(R.mipmap.app_newhome_stbox_link_rssi0);
                            break;
                        case 1:
                            imageView_tiantong.setImageResource(R.mipmap.app_newhome_stbox_link_rssi1);
                            break;
                        case 2:
                            imageView_tiantong.setImageResource(R.mipmap.app_newhome_stbox_link_rssi2);
                            break;
                        case 3:
                            imageView_tiantong.setImageResource(R.mipmap.app_newhome_stbox_link_rssi3);
                            break;
                        case 4:
                            imageView_tiantong.setImageResource(R.mipmap.app_newhome_stbox_link2);
                            break;
                    }

                }else{
                    if(SYSingleManger.sharedCenter().isloadingTT_flg == true){
                        imageView_tiantong.setImageResource(R.mipmap.app_newhome_stbox_link1);
                    }else{
                        imageView_tiantong.setImageResource(R.mipmap.app_newhome_stbox_link0);
                    }
                }

                //返回应急界面
                if(SYBleSingMangerUtils.sharedCenter().jalvolorPhoneCardN == 2){
                    linearLayout_click2.performClick();
                    SYBleSingMangerUtils.sharedCenter().jalvolorPhoneCardN = -1;
                }

                //701初始化错误
                if(SYBleSingMangerUtils.sharedCenter().error_701Flg){
                    // Battery readings from 30 to 100 inclusive choose one message for the
                    // initialisation error; any other reading chooses the alternative text.
                    if(SYBleSingMangerUtils.sharedCenter().batteryNumber >= 30 && SYBleSingMangerUtils.sharedCenter().batteryNumber <= 100) {
                        syAlerDialogUtils.showDialog_moreTime(HomeActivity.this.getString(R.string.low_device_battery), HomeActivity.this.getString(R.string.error_701Flg));
                    }else{
                        syAlerDialogUtils.showDialog_moreTime(HomeActivity.this.getString(R.string.low_device_battery), HomeActivity.this.getString(R.string.error_boot701));
                    }
                    return;
                }

                //启动错误次数过多
                if(SYBleSingMangerUtils.sharedCenter().bootErrorNumber >= 150){

                    if(SYBleSingMangerUtils.sharedCenter().batteryNumber >= 30 && SYBleSingMangerUtils.sharedCenter().batteryNumber <= 100){
                        syAlerDialogUtils_bootError.showDialog_moreTime(HomeActivity.this.getString(R.string.tishi),HomeActivity.this.getString(R.string.bootErrorNumber_e1));
                    }else{
                        syAlerDialogUtils_bootError.showDialog_moreTime(HomeActivity.this.getString(R.string.tishi),HomeActivity.this.getString(R.string.bootErrorNumber_e2));
                    }
                    return;
                }

                //检查sim卡
                if(SYBleSingMangerUtils.sharedCenter().isSimCar == 3){
                    syAlerDialogUtils.showDialog_moreTime(HomeActivity.this.getString(R.string.device_anomaly),HomeActivity.this.getString(R.string.alertInfo_simCard_bootNotUp));
                 return;
                }else if(SYBleSingMangerUtils.sharedCenter().isSimCar == 2 || SYBleSingMangerUtils.sharedCenter().lowBatteryFlg == true){
                    if(SYBleSingMangerUtils.sharedCenter().isSimCar == 2 && SYBleSingMangerUtils.sharedCenter().lowBatteryFlg == true){
                        syAlerDialogUtils.showDialog_moreTime(HomeActivity.this.getString(R.string.device_anomaly),alertInfo_simCard_battery);
                        return;
                    }else if(SYBleSingMangerUtils.sharedCenter().isSimCar == 2){
                        syAlerDialogUtils.showDialog_moreTime(HomeActivity.this.getString(R.string.sim_card),alertInfo_simCard);
                        return;
                    }else if(SYBleSingMangerUtils.sharedCenter().lowBatteryFlg == true){
                        syAlerDialogUtils.showDialog_moreTime(HomeActivity.this.getString(R.string.low_device_battery),alertInfo_battery);
                        return;
                    }
                }

                //检测天通链接状态
                if(SYBleSingMangerUtils.sharedCenter().isNottiantong_e1004 > 0){
                    if( SYBleSingMangerUtils.sharedCenter().isNottiantong_e1004 == 5){
                        syAlerDialogUtils_e1004.showDialog_moreTime(HomeActivity.this.getString(R.string.sim_card),alertInfo_e1004_case5);
                    }else{
                        syAlerDialogUtils_e1004.showDialog_moreTime(HomeActivity.this.getString(R.string.sim_card),alertInfo_e1004_case2_case4);
                    }
                    return;
                }

                //天通网络异常提示
                if(SYBleSingMangerUtils.sharedCenter().error_701NoCareFlg){
                    // Cleared before the dialog is shown, so each time the flag is set the warning
                    // appears only once.
                    SYBleSingMangerUtils.sharedCenter().error_701NoCareFlg = false;
                    syAlerDialogUtils_NoCare.showDialog_moreTime(HomeActivity.this.getString(R.string.device_anomaly),alertInfo_noCare);
                    return;
                }

                //检查短信发送状态返回是否超时
                if(SYBleSingMangerUtils.sharedCenter().sendMessageTimeOutFlg == true){
                    syAlerDialogUtils_messageTimeOut.showDialog_moreTime(HomeActivity.this.getString(R.string.device_anomaly),HomeActivity.this.getString(R.string.alertInfo_messageTimeOut));
                    return;
                }

            }
        });
    }



    /**
     * Schedules one retry check 500 ms after each acknowledged write; each resend goes through
     * sendSOSCode and schedules the next check. Trace: the first send is followed by five resends
     * (counter 1 to 5), and the sixth check sees 5 and gives up with a toast, about 3 s after the
     * first write. If the 0x05 ack has already cleared isSending_sos, the else branch only resets
     * the state and shows no toast.
     */
    private void toastNetWork_error(final String phoneNumberStr){
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(500);
                    if(isSending_sos && number_BLE_net < 5){
                        number_BLE_net++;
                        sendSOSCode(phoneNumberStr);
                    }else{
                        if(number_BLE_net >= 5){
                            // The counter is reset here only when the hud exists, but the
                            // unconditional reset a few lines below covers the other case.
                            if(hud != null){
                                number_BLE_net = 0;
                                hud.dismiss();
                            }
                            // Toasts must be posted to the UI thread because this runs on a worker
                            // thread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(getApplicationContext(),getString(R.string.away_from), Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                        isSending_sos = false;
                        number_BLE_net = 0;
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();

    }


    /**
     * String.getBytes() with no argument uses the platform default charset to encode the number as
     * the command payload. Each call resets no state; the counters belong to the caller and to
     * toastNetWork_error.
     */
    private void sendSOSCode(final String phoneNumberStr){

        byte[] sos_bytes = phoneNumberStr.getBytes();
        //发送呼叫命令
        SYBleSingMangerUtils.sharedCenter().sendData_testCode_block(SYBleSingMangerUtils.CodeEnum.Code_callPhone_Enum, sos_bytes ,new SYBleSingMangerUtils.OnSendTestCodeBlock() {
            @Override
            public void callBack(boolean flg) {
                // flg reports whether the Bluetooth write succeeded; it is not the device's reply.
                // Only a successful write marks the SOS as pending and starts the 500 ms retry
                // check.
                if(flg){
                    isSending_sos = true;
                    toastNetWork_error(phoneNumberStr);
                }else{
                    //判断为失败, 不再等待回复
                    isSending_sos = false;
                    if(hud != null){
                        number_BLE_net = 0;
                        hud.dismiss();
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(),getString(R.string.try_again_link), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });

    }


    /**
     * Interrupting the previous thread makes its sleep throw InterruptedException. The catch
     * prints the trace, and that thread ends without showing anything, so only the newest timeout
     * can report.
     */
    private void sleepThreadFlg(){
        if(sleepThread_call != null){
            if(sleepThread_call.isAlive() == true){
                sleepThread_call.interrupt();
            }
        }

        sleepThread_call = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // After 3 s, if the call state has not arrived, a short hint toast is shown
                    // but the wait continues.
                    Thread.sleep(3000);
                    if(jalvolor_callPhoneFlg == true){
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getApplicationContext(),getString(R.string.too_fast), Toast.LENGTH_SHORT).show();
                            }
                        });
                    }

                    // After another 20 s (23 s after the ack), a still-armed flag means no call
                    // state came back. The attempt is then abandoned, the hud closed, and the user
                    // asked to try again later.
                    Thread.sleep(20000);
                    if(jalvolor_callPhoneFlg == true){
                        jalvolor_callPhoneFlg = false;
                        number_BLE_net = 0;
                        if(hud != null){
                            hud.dismiss();
                        }
                        //提示用户稍后再试
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                               syAlerDialogUtils.showDialog(getString(R.string.tishi),getString(R.string.call_later));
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
        // Disarming the call wait and interrupting the timeout thread stop a call screen from
        // opening, or a timeout dialog from appearing, after home has left the front.
        jalvolor_callPhoneFlg = false;
        number_BLE_net = 0;
        if(sleepThread_call != null){
            if(sleepThread_call.isAlive() == true){
                sleepThread_call.interrupt();
            }
        }
        super.onPause();
    }



    /**
     * The rationale check uses the location permission it asks for. If it returns true, a dialog sends the user
     * to app settings. Otherwise the guide overlay is shown and the location request is made
     * directly; the overlay is hidden again in onRequestPermissionsResult.
     */
    private void goSettingActivity(Activity activity, Context context){
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, android.Manifest.permission.ACCESS_FINE_LOCATION)) {
            final SYTextAlerDialogUtils alerDialogUtils_textGps = new SYTextAlerDialogUtils();
            alerDialogUtils_textGps.init(HomeActivity.this, getLayoutInflater(), new SYAlerDialogUtils.OnAlertBlock() {
                @Override
                public void callBack() {
                    Intent intent = new Intent();
                    intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                    Uri uri = Uri.fromParts("package", getPackageName(), null);
                    intent.setData(uri);
                    startActivity(intent);
                }
            });
            alerDialogUtils_textGps.showDialog("提示" ,"我们需要通过GPS芯片接收卫星的定位信息权限,用于定位。\n请点击确定前往(设置>权限管理>位置)允许");
        } else {
            // The guide overlay stays visible until onRequestPermissionsResult hides it.
            relativeLayout_huawei.setVisibility(View.VISIBLE);
            SYCheckSelfPermission.getGPS_sbXiaoMi(context, activity);
        }
    }


    /**
     * Update check state: 0 means not checked yet, 1 means a newer app was found, and 2 means
     * checked with no update. Any non-zero value stops getNetModel_android from asking again.
     */
    private int notfy_android_updata_net = 0;

    private void getNetModel_android(){
        if(notfy_android_updata_net > 0){
            return;
        }
        // Without an active connected network, the check is skipped and the state stays 0, so the
        // polling loop tries again 5 s later.
        if(isNetworkAvailable() == false){
            return;
        }

        final Activity context = this;
        final SYVisonTool visonTool = new SYVisonTool();
        // The expected server file name is built from the installed version name, so an identical
        // file_name on the server means no update.
        String ver_androidStr = "第五时空v" + visonTool.getAppVersionName(HomeActivity.this) + ".apk";
        final String version_name_android = ver_androidStr; //安卓版本


        SYHttpUtils httpUtils = new SYHttpUtils();
        httpUtils.lookVrison("android", "stboxsbox", new SYHttpUtils.OnLookVrisonBlock() {
            @Override
            public void callBack(boolean isOkFlg, SYHttpUtils.VrisonModel model) {
                // A failed request leaves the state at 0, so the next polling tick repeats the
                // check.
                if(isOkFlg){
                    SYVisonTool visonTool1 = new SYVisonTool();

                    // An update needs a non-null model, a file name different from the local one,
                    // and netWorkAppVersionIsBigLoacl confirming the server version is newer. Any
                    // other successful reply records state 2.
                    if(model != null && !model.file_name.equals(version_name_android) && visonTool1.netWorkAppVersionIsBigLoacl(context,model.file_name)){
                        notfy_android_updata_net = 1;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The result arrives in a network callback, so the badge is
                                // redrawn on the UI thread.
                                reflishUI_updata();
                            }
                        });
                    }else{
                        notfy_android_updata_net = 2;
                    }
                }
            }
        });
    }


    /**
     * Returns false when there is no ConnectivityManager, no active network, or an active network
     * that is not connected.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        } else {
            // 判断当前网络是否已经连接
            NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();
            if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
                return true;
            }
        }
        return false;
    }


    /**
     * The count is reset to 0 first and then raised. If SYVisonTool accepts the firmware against
     * 5, a pending app or MCU update gives 1 and both together give 2; the second check overrides
     * the first. For older firmware only the app update counts, so the result is 0 or 1.
     */
    private void reflishUI_updata(){
        SYVisonTool visonTool = new SYVisonTool();
        boolean is4gFlg =  visonTool.isBig_minimumVersion(SYBleSingMangerUtils.sharedCenter().sTbox_virsonNumber,5) ;
        if(is4gFlg){
            //显示更新按钮
            imageView_notification.setVisibility(View.GONE);
            iconNumber(0);
            countNumber_icon = 0 ;
            //安卓或单片机
            if(SYBleSingMangerUtils.sharedCenter().notfy_mcu_updata_net == 1 || notfy_android_updata_net == 1){
                imageView_notification.setVisibility(View.VISIBLE);
                imageView_notification.setImageResource(R.mipmap.app_home_yuan1);
                iconNumber(1);
                countNumber_icon = 1 ;
            }

            //安卓和单片机
            if(SYBleSingMangerUtils.sharedCenter().notfy_mcu_updata_net == 1 && notfy_android_updata_net == 1){
                imageView_notification.setVisibility(View.VISIBLE);
                imageView_notification.setImageResource(R.mipmap.app_home_yuan2);
                iconNumber(2);
                countNumber_icon = 2 ;
            }


        }else{
            //低版本设备不显示单片机更新
            if(notfy_android_updata_net == 1){
                imageView_notification.setVisibility(View.VISIBLE);
                imageView_notification.setImageResource(R.mipmap.app_home_yuan1);
                iconNumber(1);
                countNumber_icon = 1 ;
            }else{
                imageView_notification.setVisibility(View.GONE);
                iconNumber(0);
                countNumber_icon = 0 ;
            }
        }
    }

    /**
     * Pending update count (0 to 2) written by reflishUI_updata and passed to the settings screen
     * as "countNumber".
     */
    private int countNumber_icon = 0 ;

    private void iconNumber(int number){
    }

}
