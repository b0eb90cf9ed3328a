/*
 * Dial-pad and call-history screen. It builds a number from key taps, the launching intent or a
 * history row, then asks a BLE device through the SYBleSingMangerUtils singleton to place the
 * call. It opens SYCallphoneActivity once the device reports the call state. The send path runs
 * sendCallPhoneCode, then the toastNetWork_error resend loop, until the onResume callback sees
 * code 0x05 and clears isSending_call. That callback then sets jalvolor_callPhoneFlg and starts
 * the sleepThreadFlg timeout, and a later reply with phoneSate 1 launches intentOk. The history
 * half loads PhoneHistoryManger rows into SYPhoneHistoryAdpter, and two translate animations
 * switch between the panels.
 */
package jalvolor.diwushikong.sytiantongcontrollerproject.Activity.HistoryActivity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.kaopiz.kprogresshud.KProgressHUD;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;

import jalvolor.diwushikong.sytiantongcontrollerproject.Activity.HomeActivity;
import jalvolor.diwushikong.sytiantongcontrollerproject.Activity.SYCallphoneActivity;
import jalvolor.diwushikong.sytiantongcontrollerproject.Activity.SYPhoneUserActivity;
import jalvolor.diwushikong.sytiantongcontrollerproject.Activity.SearchActivty.UserSearchInfoActivity;
import jalvolor.diwushikong.sytiantongcontrollerproject.Ble_HFP.SYBleSingMangerUtils;
import jalvolor.diwushikong.sytiantongcontrollerproject.HistorySPTool.HistoryPhoneModel;
import jalvolor.diwushikong.sytiantongcontrollerproject.HistorySPTool.PhoneHistoryManger;
import jalvolor.diwushikong.sytiantongcontrollerproject.R;
import jalvolor.diwushikong.sytiantongcontrollerproject.SIngleMangerPhoneUser;
import jalvolor.diwushikong.sytiantongcontrollerproject.SYAdpter.SYPhoneHistoryAdpter;
import jalvolor.diwushikong.sytiantongcontrollerproject.SYCheckSelfPermission;
import jalvolor.diwushikong.sytiantongcontrollerproject.View.SYAlerDialogUtils;
import jalvolor.diwushikong.sytiantongcontrollerproject.View.SYAnmotion;
import jalvolor.diwushikong.sytiantongcontrollerproject.View.SYTextAlerDialogUtils;

public class SYNewCallingActivity extends AppCompatActivity implements View.OnClickListener{

    /*
    拨号键盘
     */
    ImageView imageView_navbar;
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
    LinearLayout ll_callphone_item4;
    LinearLayout ll_callphone_item3;
    LinearLayout ll_callphone_item5;
    TextView textView_phoneNumber;
    /**
     * Buffer of the number being dialed, one character per entry; the label text is rebuilt by
     * joining the entries in order whenever the buffer changes.
     */
    private ArrayList<String> phoneNumberArray =new ArrayList<>();

    /**
     * Sent to the call screen only when no contact matches and the dialed number equals
     * phoneNumber_open; initUI replaces it with the launching intent's userName extra when a
     * phoneNumber extra is present.
     */
    private String userName = "未知联系人";
    /**
     * Contact image for the same case as userName, taken from the launching intent's image extra.
     */
    private String image = "";
    //打开本界面时传入的号码, 只有拨打这个号码时才带上传入的联系人信息
    private String phoneNumber_open = "";

    //播放加载
    private MediaPlayer mediaPlayer;

    /**
     * Call-screen intent built by the call key; it is started only from the onResume callback
     * after the device reports phoneSate 1.
     */
    private Intent intentOk;
    /**
     * Set by each successful BLE write and cleared by code 0x05, a failed write, onPause, or the
     * end of the retries; toastNetWork_error resends only while it stays true.
     */
    private boolean isSending_call = false;//本机在给BLE send 消息
    /**
     * Resends made for the current call. The loop resends while it is below 5, so one press of the
     * call key makes at most 6 writes: the first plus 5 resends.
     */
    private int number_BLE_net = 0;
    /**
     * Set when code 0x05 acknowledges the send; cleared when phoneSate 1 arrives, at the 23 s
     * timeout, or in onPause.
     */
    private boolean jalvolor_callPhoneFlg = false; //true 本机 触发一级消息发送
    /**
     * Timeout thread from sleepThreadFlg; a live older one is interrupted before a new one
     * replaces it.
     */
    private Thread sleepThread_call;
    SYAlerDialogUtils syAlerDialogUtils;




    /**
     * Registers both singleton callbacks each time the screen returns, so they point at this
     * activity again after another screen has replaced them.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Two-stage handshake. Stage one needs code 0x05 while a send is pending. Stage two needs
        // the shared phoneSate to be 1 after stage one, whatever code arrives. When neither test
        // passes, the state is left as it is.
        SYBleSingMangerUtils.sharedCenter().onSendCodeBackOkBlock = new SYBleSingMangerUtils.OnSendCodeBackOkBlock() {
            @Override
            public void callBack(byte code) {
                if (code == 0x05 && isSending_call){
                    isSending_call = false;
                    jalvolor_callPhoneFlg = true;
                    //启动超时检测线程
                    sleepThreadFlg();
                }else if (SYBleSingMangerUtils.sharedCenter().phoneSate == 1 && jalvolor_callPhoneFlg){//固件 发送通话状态回传
                    jalvolor_callPhoneFlg = false;
                    // Hides the progress HUD and drops the card-state handler before opening the
                    // call screen, so this screen no longer reacts to card changes while the call
                    // is shown.
                    if (hud != null) hud.dismiss();
                    SYBleSingMangerUtils.sharedCenter().onTianTongConnectBlock = null;
                    startActivity(intentOk);
                    overridePendingTransition(R.anim.slide_up, R.anim.fade_out);//转场动画
                }


            }
        };

        // Captured so the anonymous callback can build an Intent, since `this` inside it is the
        // callback object.
        SYNewCallingActivity context = SYNewCallingActivity.this;
        SYBleSingMangerUtils.sharedCenter().onTianTongConnectBlock = new SYBleSingMangerUtils.OnTianTongConnectBlock() {
            @Override
            public void message_tiantongStateChange() {
                // Only when the shared jalvolorPhoneCardN equals 0x02 does the screen jump back to
                // HomeActivity; other values are ignored.
                if (SYBleSingMangerUtils.sharedCenter().jalvolorPhoneCardN == 0x02) {
                    Intent intent = new Intent(context, HomeActivity.class);
                    //如果栈内存在Activity，先将其之上的所有Activity finish，并复用该实例
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                }
            }
        };
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The two panels and the animated view are looked up before initHistroyUI and the
        // animation methods, which read these fields.
        setContentView(R.layout.activity_synew_calling);
        rl_newcalling_history = findViewById(R.id.rl_newcalling_historyId);//历史通话记录界面
        ll_newcalling_call = findViewById(R.id.ll_newcalling_callId);//拨号界面
        ll_newcalling_anmotion = findViewById(R.id.ll_newcalling_anmotionId);//动画View
        initUI();

        initHistroyUI();
        initPlayLoading();

        // Created before any click or permission result can call show or dismiss on it.
        hud = KProgressHUD.create(this);
        PhoneHistoryManger phoneHistoryManger = new PhoneHistoryManger();
        arrayList = phoneHistoryManger.getPhoneHistory(SYNewCallingActivity.this);
        // Pushes the loaded rows into the adapter, which initListView created empty.
        reflshDataUI();
        syAlerDialogUtils = new SYAlerDialogUtils();
        // Plain message dialog; the sleepThreadFlg timeout uses it to show call_later, and its
        // confirm callback does nothing.
        syAlerDialogUtils.init(this, getLayoutInflater(), new SYAlerDialogUtils.OnAlertBlock() {
            @Override
            public void callBack() {

            }
        });

        //permission
        permission();

    }

    /**
     * Binds the twelve keypad views, the back image, the call key (item4), the history key (item3)
     * and the delete key (item5), and routes every click to onClick.
     */
    private void initUI() {
        imageView_navbar = findViewById(R.id.image_backId);
        linearLayout_1 = findViewById(R.id.linearlayout_1);
        linearLayout_2 = findViewById(R.id.linearlayout_2);
        linearLayout_3 = findViewById(R.id.linearlayout_3);
        linearLayout_4 = findViewById(R.id.linearlayout_4);
        linearLayout_5 = findViewById(R.id.linearlayout_5);
        linearLayout_6 = findViewById(R.id.linearlayout_6);
        linearLayout_7 = findViewById(R.id.linearlayout_7);
        linearLayout_8 = findViewById(R.id.linearlayout_8);
        linearLayout_9 = findViewById(R.id.linearlayout_9);
        linearLayout_xing = findViewById(R.id.linearlayout_10);
        linearLayout_0 = findViewById(R.id.linearlayout_0);
        linearLayout_jing = findViewById(R.id.linearlayout_11);
        ll_callphone_item4 =  findViewById(R.id.ll_callphone_item4Id);
        ll_callphone_item3 =  findViewById(R.id.ll_callphone_item3Id);
        ll_callphone_item5 =  findViewById(R.id.ll_callphone_item5Id);
        textView_phoneNumber = findViewById(R.id.app_calling_textview_phoneId);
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


        // Prefills from the launching intent, keeping only the characters 0-9. For example, "+86
        // 130-1234" becomes "861301234". A missing phoneNumber extra throws at toCharArray and is
        // caught, so the buffer stays empty and the default name and image remain.
        try {
            Intent intent = this.getIntent();
            String phone = intent.getStringExtra("phoneNumber");
            String name= intent.getStringExtra("userName");
            String image = intent.getStringExtra("image");

            char[] phoneArray = phone.toCharArray();
            for (int i = 0;i<phoneArray.length;i++){
                String string = String.valueOf(phoneArray[i]);
                if (string.matches("[0-9]+")){
                    phoneNumberArray.add(string);
                }
            }
            String  phoneNumber = "";
            for (String numberS : phoneNumberArray){
                phoneNumber = phoneNumber + numberS;
            }
            this.userName = name;
            this.image = image;
            // Stores the digit-only form, so the later equals check in onClick compares digits
            // with digits.
            this.phoneNumber_open = phoneNumber;
            textView_phoneNumber.setText(phoneNumber);
        }catch (Exception e){}
    }


    @Override
    public void onClick(View view) {
        // The history key and the back image return before the sound, vibration and buffer edit
        // that every other view goes through.
        if (view == ll_callphone_item3){
            vibrate();
            anmotion_showHistory_anmotionDown();
            return;
        }else if (view == imageView_navbar){
            finish();
            return;
        }
        // Runs before the buffer is edited, so delete and call presses also give feedback.
        starPlayLoading();
        vibrate();
        SYAnmotion.animScaleIn(view);

        // Delete removes the last entry; on an empty buffer it does nothing.
        if (view == ll_callphone_item5 && phoneNumberArray.size()>0) {
            phoneNumberArray.remove(phoneNumberArray.size() -1);
        }
        // Each key appends exactly one entry. Several ifs are tested, but the view is one object,
        // so at most one matches.
        if (view == linearLayout_0) { phoneNumberArray.add("0"); }
        if (view == linearLayout_1) { phoneNumberArray.add("1"); }
        if (view == linearLayout_2) { phoneNumberArray.add("2");}
        if (view == linearLayout_3) { phoneNumberArray.add("3");}
        if (view == linearLayout_4) { phoneNumberArray.add("4"); }
        if (view == linearLayout_5) { phoneNumberArray.add("5");}
        if (view == linearLayout_6) { phoneNumberArray.add("6");}
        if (view == linearLayout_7) { phoneNumberArray.add("7");}
        if (view == linearLayout_8) { phoneNumberArray.add("8");}
        if (view == linearLayout_9) { phoneNumberArray.add("9"); }
        if (view == linearLayout_xing) { phoneNumberArray.add("*");}
        if (view == linearLayout_jing) { phoneNumberArray.add("#");}

        String  phoneNumber = "";
        for (String numberS : phoneNumberArray){
            phoneNumber = phoneNumber + numberS;
        }
        textView_phoneNumber.setText(phoneNumber);

        // Validation order: an empty number shows enter_number, and 19 or more characters are
        // refused. Anything isNumeric rejects is refused too, so "12345*" or any number with * or
        // # never gets sent; an 18-digit number passes.
        if (view == ll_callphone_item4) {//calling
            if ( phoneNumber.length() <= 0){
                Toast.makeText(getApplicationContext(), getString(R.string.enter_number), Toast.LENGTH_SHORT).show();
                return;
            }else if (phoneNumber.length() >= 19){
                Toast.makeText(getApplicationContext(), "请检查输入的号码", Toast.LENGTH_SHORT).show();
                return;
            }else if (!isNumeric(phoneNumber)){
                Toast.makeText(getApplicationContext(), "手机号只能为数字", Toast.LENGTH_SHORT).show();
                return;
            }
            Intent intent = new Intent();
            intent.setClass(this,SYCallphoneActivity.class);
            intent.putExtra("phoneNumber",phoneNumber);

            // Contacts are looked up by the exact digit string. When there is no match, the name
            // and image from the launching intent are used while the number is the one the screen
            // was opened with, else the default "未知联系人" and an empty image.
            SYPhoneUserActivity.SYPhoneUserModel syPhoneUserModel = SIngleMangerPhoneUser.sharedCenter().phoneUserModelMap.get(phoneNumber);
            if (syPhoneUserModel != null){//联系人
                intent.putExtra("userName",syPhoneUserModel.userName);
                intent.putExtra("image",syPhoneUserModel.photoUriString);
            }else{
                boolean isOpenNumber = phoneNumber.equals(this.phoneNumber_open);
                intent.putExtra("userName",isOpenNumber ? this.userName : "未知联系人");
                intent.putExtra("image",isOpenNumber ? this.image : "");
            }

            // Kept for the onResume callback; nothing here starts the call screen directly.
            intentOk = intent;
            if (hud != null) { hud.show(); }
            // Reset so every press of the call key gets the full 5 resends.
            number_BLE_net = 0;
            sendCallPhoneCode(phoneNumber);
        }
    }
    private void vibrate() {//震动  类型；Vibrator对象
        // Buzzes for 200 ms on each key and history tap.
        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(200);//震动的时长，单位是毫秒
    }

    /**
     * Prepares the click sound once at startup with a synchronous prepare. The resource descriptor
     * is closed right after the player has taken it. An IOException is only printed.
     */
    private void initPlayLoading() {
        mediaPlayer = new MediaPlayer();
        try {

            AssetFileDescriptor afd = getResources().openRawResourceFd(R.raw.phone_click);

            mediaPlayer.setDataSource(afd.getFileDescriptor(),afd.getStartOffset(),afd.getLength());
            afd.close();
            mediaPlayer.prepare();



        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    private void starPlayLoading(){
        // Rewinding first restarts the sound from the beginning on rapid presses instead of
        // continuing a clip already playing.
        mediaPlayer.seekTo(0);
        mediaPlayer.start();
    }
    private void stopPlayLoading(){
        if (mediaPlayer != null) {
            mediaPlayer.stop();
        }
    }
    //释放资源
    private void releasePlayLoading() {
        stopPlayLoading();
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * getBytes uses the platform default charset; a digit string gives one byte per digit, so
     * "110" becomes 3 bytes.
     */
    private void sendCallPhoneCode(String phoneString){
        byte[] phoneNumberBytes = phoneString.getBytes();
        SYBleSingMangerUtils.sharedCenter().sendData_testCode_block(SYBleSingMangerUtils.CodeEnum.Code_callPhone_Enum, phoneNumberBytes, new SYBleSingMangerUtils.OnSendTestCodeBlock() {
            @Override
            public void callBack(boolean isOk) {
                // A successful write marks the call as pending and schedules the check for a
                // reply. A failed write clears the pending mark, hides the HUD and posts
                // try_again_link to the UI thread.
                if (isOk){
                    isSending_call = true;
                    toastNetWork_error(phoneString);
                } else {
                    isSending_call = false;
                    if (hud != null) hud.dismiss();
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

    //断联之后提示网络不好
    private void toastNetWork_error(String phoneNumber){
        // Each call starts one thread that waits 500 ms and then checks the state. A resend goes
        // back through sendCallPhoneCode, so retries form a chain spaced at least 500 ms apart.
        // With no reply at all, the counter goes 0 to 5 over 6 writes, and the next check shows
        // away_from.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(500);
                    if (isSending_call && number_BLE_net < 5) {//未发送成功，重发
                        number_BLE_net += 1;
                        sendCallPhoneCode(phoneNumber);
                    } else{
                        // The away_from message is shown only when the retries ran out with no
                        // acknowledgement clearing isSending_call.
                        if (isSending_call){
                            if (hud != null) hud.dismiss();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(getApplicationContext(), getString(R.string.away_from), Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                        // Both values are reset on either outcome. After an acknowledgement,
                        // isSending_call is already false, so only the counter changes here.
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
     * Two-stage timer. After 3 s still waiting it shows too_fast but keeps waiting. After 20 s
     * more, 23 s in all, it stops waiting, hides the HUD and shows the call_later dialog.
     */
    private  void sleepThreadFlg(){
        if (sleepThread_call != null &&  sleepThread_call.isAlive()){
            // Interrupting the older timer ends it in the catch without any message, so a previous
            // call's timeout cannot fire during the new wait.
            sleepThread_call.interrupt();
        }
        sleepThread_call = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(3000);//3s
                    if (jalvolor_callPhoneFlg){//拨号超过3秒钟
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getApplicationContext(), getString(R.string.too_fast), Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                    Thread.sleep(20000);//再过二十秒

                    if (jalvolor_callPhoneFlg){//超过二十三秒钟
                        jalvolor_callPhoneFlg = false;
                        number_BLE_net = 0;
                        if (hud != null) hud.dismiss();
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
        // Leaving the screen cancels any pending call wait, so the resend loop, the timeout
        // watcher and the phoneSate branch in onResume do nothing after the return.
        isSending_call = false;
        jalvolor_callPhoneFlg = false;
        number_BLE_net = 0;
        // Interrupting ends the timer thread in its catch block without a toast or dialog.
        if (sleepThread_call != null &&  sleepThread_call.isAlive()){
            sleepThread_call.interrupt();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Stops and frees the click sound before the activity is torn down.
        releasePlayLoading();
        super.onDestroy();
    }

    /*
    Histroy UI
     */
    private RelativeLayout rl_newcalling_history;
    /**
     * Dial panel; GONE means the history list is showing, which the list-click handler checks
     * before sliding it back up.
     */
    private LinearLayout ll_newcalling_call;
    /**
     * View that both animations translate by its own height.
     */
    private LinearLayout ll_newcalling_anmotion;
    private ImageView searchImage;
    private ImageView btn_addMessageBtn;
    private ListView listView;

    private SYPhoneHistoryAdpter adapter;
    /**
     * Confirmation dialog for deleting the row that was long-pressed.
     */
    SYTextAlerDialogUtils syTextAlerDialogUtils;
    /**
     * Rows currently shown; list click positions index into it, so reflshDataUI replaces it and
     * the adapter's data together.
     */
    private ArrayList<HistoryPhoneModel> arrayList = new ArrayList<>();
    /**
     * Row waiting for delete confirmation, set by the long-press listener.
     */
    HistoryPhoneModel historyPhoneModel;

    /**
     * Wires the search image to open UserSearchInfoActivity and the add button to slide the dial
     * panel back up.
     */
    private void initHistroyUI(){
        initAlert();

        initListView();
        SYNewCallingActivity context = this;
        searchImage = findViewById(R.id.imageView);
        searchImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent =new Intent();
                intent.setClass(context, UserSearchInfoActivity.class);
                startActivity(intent);
            }
        });

        btn_addMessageBtn = findViewById(R.id.btn_addMessageBtnId);
        btn_addMessageBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SYAnmotion.animScaleIn(v);
               anmotion_showCall_anmotionUp();
            }
        });
    }


    private void initAlert(){
        SYNewCallingActivity context = SYNewCallingActivity.this;
        syTextAlerDialogUtils = new SYTextAlerDialogUtils();
        // On confirmation, removes the long-pressed row from stored history and reloads the list;
        // with no row chosen it does nothing.
        syTextAlerDialogUtils.init(this, getLayoutInflater(), new SYAlerDialogUtils.OnAlertBlock() {
            @Override
            public void callBack() {
                if (historyPhoneModel != null){
                    new PhoneHistoryManger().rmHistoryPhoneModel(context,historyPhoneModel);
                    reflshDataUI();
                }
            }
        });
    }
    private void initListView(){
        listView = findViewById( R.id.listViewId);

        // Starts empty; reflshDataUI supplies the rows.
        adapter = new SYPhoneHistoryAdpter(this, new ArrayList<>());
        listView.setAdapter(adapter);
        SYNewCallingActivity context = this;
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                SYAnmotion.animScaleIn(view);

                // Without the recording and location permissions the tap only requests them, and
                // the user must tap the row again afterwards.
                boolean isOK = SYCheckSelfPermission.checkSelfPermission_recodeAndGps(context);
                if (isOK == false){
                    SYCheckSelfPermission.getAudioAndGPS(context,SYNewCallingActivity.this);
                    return;
                }

                // The buffer keeps only the digits of the stored number, and the label shows
                // the same digits.
                phoneNumberArray.clear();
                // Position i is valid only while arrayList is the same list the adapter shows.
                HistoryPhoneModel historyPhoneModel1 = arrayList.get(i);
                char[] phoneArray = historyPhoneModel1.phone.toCharArray();
                for (int j = 0;j<phoneArray.length;j++){
                    String string = String.valueOf(phoneArray[j]);
                    if (string.matches("[0-9]+")){
                        phoneNumberArray.add(string);
                    }
                }

                String  phoneNumber = "";
                for (String numberS : phoneNumberArray){
                    phoneNumber = phoneNumber + numberS;
                }
                textView_phoneNumber.setText(phoneNumber);

                // Slides the pad up only when it is hidden, so a tap while it is visible just
                // refills the number.
                if (ll_newcalling_call.getVisibility() == View.GONE){
                    anmotion_showCall_anmotionUp();//显示拨打电话界面
                }
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Remembers the row, then asks for confirmation. Returning true consumes the long
                // press.
                historyPhoneModel = arrayList.get(i);
                syTextAlerDialogUtils.showDialog("删除通话记录","您确定要删除该通话记录吗?");
                return true;
            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
                // Every scroll-state change slides the dial panel down so the list is fully
                // visible.
                anmotion_showHistory_anmotionDown();
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

    }
    /**
     * Shared progress indicator for the call handshake and the contact load after a permission
     * grant.
     */
    private KProgressHUD hud;
    /**
     * Reloads from storage into a new arrayList, then re-renders it.
     */
    private void reflshDataUI(){
        PhoneHistoryManger phoneHistoryManger = new PhoneHistoryManger();
        arrayList = phoneHistoryManger.getPhoneHistory(SYNewCallingActivity.this);
        showUI();

    }
    private void showUI(){
        // Posting to the UI thread lets reflshDataUI be called from any thread.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.setDataList(arrayList);
                adapter.notifyDataSetChanged();
            }
        });
    }



    /**
     * Writes a fixed sample row and reloads. Its id joins phone, time and a random 0-99 value, so
     * rows sharing phone and time get varied ids.
     */
    private void addHistoryModel(){ int a = new Random().nextInt(100);
        HistoryPhoneModel historyPhoneModel = new HistoryPhoneModel();
        historyPhoneModel.phone = "13000000000";
        historyPhoneModel.isCalledFlg = true;
        historyPhoneModel.isCallOtherFlg = true;

        historyPhoneModel.historyPhoneID = historyPhoneModel.phone + historyPhoneModel.time + a;
        historyPhoneModel.diffMillis = 23000L;

        PhoneHistoryManger phoneHistoryManger = new PhoneHistoryManger();
        phoneHistoryManger.addHistoryPhoneModel(SYNewCallingActivity.this,historyPhoneModel);
        reflshDataUI();
    }
//测试代码
    private void removeHistoryModel(HistoryPhoneModel queryHistoryPhoneModel){
        // Deletes the given row from stored history and refreshes the list.
        PhoneHistoryManger phoneHistoryManger = new PhoneHistoryManger();
        phoneHistoryManger.rmHistoryPhoneModel(SYNewCallingActivity.this,queryHistoryPhoneModel);
        reflshDataUI();
    }


    
    private void anmotion_showHistory_anmotionDown(){
        // Slides the pad down from 0 to its own height over 200 ms. The history panel is shown
        // when the animation starts, and the dial panel is hidden only when it ends.
        TranslateAnimation translateAnimation=new TranslateAnimation(0,0, 0
                ,ll_newcalling_anmotion.getHeight());
        translateAnimation.setDuration(200);

        translateAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                rl_newcalling_history.setVisibility(View.VISIBLE);//显示历史记录界面
            }
            @Override
            public void onAnimationEnd(Animation animation) {
                ll_newcalling_call.setVisibility(View.GONE);//动画结束后隐藏拨号界面
            }
            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        ll_newcalling_anmotion.startAnimation(translateAnimation);
    }
    private void anmotion_showCall_anmotionUp(){


        // Made visible before the animation, so it is drawn while sliding up from its own height
        // back to 0 over 200 ms.
        ll_newcalling_call.setVisibility(View.VISIBLE);
        TranslateAnimation translateAnimation=new TranslateAnimation(0,0, ll_newcalling_anmotion.getHeight()
                ,0);


        translateAnimation.setDuration(200);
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
        ll_newcalling_anmotion.startAnimation(translateAnimation);
    }

    private boolean isNumeric(String str){
        // Accepts an optional minus sign and one decimal part, so "123" and "1.5" pass while
        // "12*3" fails.
        return str.matches("-?\\d+(\\.\\d+)?");
    }

    /**
     * Request code that onRequestPermissionsResult matches for the contacts request.
     */
    private static final int PERMISSION_REQUEST_CODE_phoneUser = 5;
    private void  permission(){

        SYCheckSelfPermission.getPhoneUser(this, this);// 获取权限

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {

            case PERMISSION_REQUEST_CODE_phoneUser:
                // Only the first result is checked. On a grant, contacts are loaded into the
                // shared map that the call key uses to find names, and then the history is
                // reloaded.
                if (grantResults.length > 0) {//手机号码

                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED ) { // 同意
                        if (hud != null) hud.show();
                        //读取联系人信息
                        SIngleMangerPhoneUser.sharedCenter().getUserBooksData(this,false);
                        if (hud != null) hud.dismiss();
                        reflshDataUI();
                    }
                }

                break;
        }
    }


}
