/*
 * Shows a dial keypad above a list of recent calls, builds a number from key presses or a tapped
 * history row, and sends it over BLE to a paired device to start a call. Each key press changes
 * phoneNumberArray, which is joined again into the display after every press. The call key checks
 * that string, prepares the call-screen intent and hands the number's bytes to
 * SYBleSingMangerUtils. Callbacks set in onResume, a 500 ms retry thread and a timed wait thread
 * share isSending_call, jalvolor_callPhoneFlg and number_BLE_net to move from sending, to
 * acknowledged, to either opening the call screen or giving up.
 */
package jalvolor.diwushikong.sytiantongcontrollerproject.Activity.HistoryActivity;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

public class SYCallingFragment extends Fragment implements View.OnClickListener{

    ImageView imageView_navbar;
    LinearLayout linearLayout_0,linearLayout_1,linearLayout_2,linearLayout_3,linearLayout_4,linearLayout_5,linearLayout_6,
            linearLayout_7,linearLayout_8,linearLayout_9,linearLayout_xing,linearLayout_jing;
    private ImageView imageView_back;
    /**
     * Built when the call key passes validation, and started only once the device reports phone
     * state 1 after acknowledging the call code.
     */
    private Intent intentOk;
    TextView textView_phoneNumber;
    LinearLayout ll_callphone_item3,ll_callphone_item4,ll_callphone_item5;

    /**
     * One entry per accepted key, in order; it is the only store of the typed number, and the
     * display is always rebuilt from it.
     */
    private ArrayList<String> phoneNumberArray = new ArrayList<>();
    /**
     * Default name sent to the call screen when the contact map has no entry for the dialed number
     * and the host intent gave no name.
     */
    private String userName = "未知联系人";
    private String image = "";


    private MediaPlayer mediaPlayer;

    //拨打电话
    private boolean isSending_call = false;
    private Thread sleepThread_call;
    /**
     * Counts resends of the current call code; it is reset to 0 before each new call and after the
     * retry loop ends.
     */
    private int number_BLE_net = 0;
    /**
     * Set once the call code is acknowledged; while it stays set, the fragment is waiting for the
     * device to report phone state 1.
     */
    private boolean jalvolor_callPhoneFlg = false;
    private KProgressHUD hud;
    SYAlerDialogUtils syAlerDialogUtils;

    //===========历史列表
    private View view;
    private RelativeLayout rl_newcalling_history;
    private LinearLayout ll_newcalling_call,ll_newcalling_anmotion;
    private ListView listView;
    private SYPhoneHistoryAdpter adapter;
    private ImageView btn_addMessageBtn;
    SYTextAlerDialogUtils syTextAlerDialogUtils;
    private ImageView searchImage;
    /**
     * Row chosen by the last long press, held until the delete dialog is confirmed.
     */
    HistoryPhoneModel historyPhoneModel;


    /**
     * Same list object that showUI hands to the adapter, so a list position indexes both the row
     * shown and this list.
     */
    private ArrayList<HistoryPhoneModel> arrayList = new ArrayList<>();


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout holds the history panel and, over it, a call panel whose keypad container
        // slides up and down.
        view = inflater.inflate(R.layout.activity_synew_calling, container, false);

        rl_newcalling_history = (RelativeLayout)view.findViewById(R.id.rl_newcalling_historyId);
        ll_newcalling_call = (LinearLayout)view.findViewById(R.id.ll_newcalling_callId);
        ll_newcalling_anmotion = (LinearLayout)view.findViewById(R.id.ll_newcalling_anmotionId);

        initUI();

        initHistroyUI();
        // The click sound is prepared once here, so each key press only rewinds and plays it.
        initPlayLoading();

        hud= KProgressHUD.create(getActivity());
        //初始化adpter，并绑定数据
        arrayList = new PhoneHistoryManger().getPhoneHistory(getActivity());
        // Reads the stored history again and pushes it to the adapter, which starts out with an
        // empty list.
        reflshDataUI();

        syAlerDialogUtils = new SYAlerDialogUtils();
        // The empty callback means this dialog only informs; closing it triggers no action.
        syAlerDialogUtils.init(getActivity(), getActivity().getLayoutInflater(), new SYAlerDialogUtils.OnAlertBlock() {
            @Override
            public void callBack() {

            }
        });

        return view;
    }


    @Override
    public void onResume() {
        super.onResume();

        // Captured here because the connect callback runs later, when it needs a context to start
        // HomeActivity.
        final Context context = getActivity();

        SYBleSingMangerUtils.sharedCenter().onSendCodeBackOkBlock = new SYBleSingMangerUtils.OnSendCodeBackOkBlock() {
            @Override
            public void callBack(byte code) {
                // Code 0x05 counts as the call-code acknowledgement only while a send is pending;
                // it ends the retry loop by clearing isSending_call and starts the 3 s and 20 s
                // wait timers.
                if(code == 0x05 && isSending_call){
                    isSending_call = false;
                    jalvolor_callPhoneFlg = true;
                    sleepThreadFlg();
                }
                else if(SYBleSingMangerUtils.sharedCenter().phoneSate == 1 && jalvolor_callPhoneFlg){
                    jalvolor_callPhoneFlg = false;

                    if (hud != null) {
                        hud.dismiss();
                    }
                    // The connect callback is dropped before leaving, so a card-state change
                    // during the call does not send the user to HomeActivity; onResume sets it
                    // again on return.
                    SYBleSingMangerUtils.sharedCenter().onTianTongConnectBlock = null;
                    startActivity(intentOk);
                    getActivity().overridePendingTransition(R.anim.slide_up, R.anim.fade_out);
                }
            }
        };

        SYBleSingMangerUtils.sharedCenter().onTianTongConnectBlock = new SYBleSingMangerUtils.OnTianTongConnectBlock() {
            @Override
            public void message_tiantongStateChange() {

                // When the device reports card state 2, the user is sent back to the existing
                // HomeActivity, and the activities above it are cleared.
                if(SYBleSingMangerUtils.sharedCenter().jalvolorPhoneCardN == 2){
                    Intent intent = new Intent(context,HomeActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                }
            }
        };
    }


    /**
     * Looks up every keypad key and panel button and routes them all to onClick, then seeds the
     * keypad from the host activity's intent.
     */
    private void initUI(){
        imageView_navbar=(ImageView)view.findViewById(R.id.image_backId);
        linearLayout_1=(LinearLayout)view.findViewById(R.id.linearlayout_1);
        linearLayout_2=(LinearLayout)view.findViewById(R.id.linearlayout_2);
        linearLayout_3=(LinearLayout)view.findViewById(R.id.linearlayout_3);
        linearLayout_4=(LinearLayout)view.findViewById(R.id.linearlayout_4);
        linearLayout_5=(LinearLayout)view.findViewById(R.id.linearlayout_5);
        linearLayout_6=(LinearLayout)view.findViewById(R.id.linearlayout_6);
        linearLayout_7=(LinearLayout)view.findViewById(R.id.linearlayout_7);
        linearLayout_8=(LinearLayout)view.findViewById(R.id.linearlayout_8);
        linearLayout_9=(LinearLayout)view.findViewById(R.id.linearlayout_9);
        linearLayout_xing = (LinearLayout)view.findViewById(R.id.linearlayout_10);
        linearLayout_0 = (LinearLayout)view.findViewById(R.id.linearlayout_0);
        linearLayout_jing = (LinearLayout)view.findViewById(R.id.linearlayout_11);


        ll_callphone_item4=(LinearLayout)view.findViewById(R.id.ll_callphone_item4Id);
        ll_callphone_item3=(LinearLayout)view.findViewById(R.id.ll_callphone_item3Id);
        ll_callphone_item5=(LinearLayout)view.findViewById(R.id.ll_callphone_item5Id);

        textView_phoneNumber=(TextView) view.findViewById(R.id.app_calling_textview_phoneId);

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

        //接受图片和姓名
        try{
            Intent intent=getActivity().getIntent();
            String phoneNumberBack = intent.getStringExtra("phoneNumber");
            String userNameBack = intent.getStringExtra("userName");
            String imageBack = intent.getStringExtra("image");


            // If the phoneNumber extra is missing, this line throws, the empty catch swallows it,
            // and userName and image keep their defaults because they are assigned only after the
            // loop.
            char[] numbers = phoneNumberBack.toCharArray();
            for (int i = 0; i < numbers.length; i++) {
                String str = String.valueOf(numbers[i]);
                // Only digit characters are kept, so "+86 138-0013" becomes "861380013"; spaces,
                // plus signs and dashes are dropped.
                if(str.matches("[0-9]+")){
                    phoneNumberArray.add(str);
                }
            }
            String phoneNumber_base = "";
            for(String number:phoneNumberArray){
                phoneNumber_base = phoneNumber_base + number;
            }
            userName = userNameBack;
            image = imageBack;

            textView_phoneNumber.setText(phoneNumber_base);

        }catch (Exception e){
        }
    }


    /**
     * Handles every key with one chain of identity checks; collapse and back return early, and
     * every other key plays the click sound, vibrates and scales the pressed view before the
     * number is edited.
     */
    public void onClick(View v) {

        // Collapsing the keypad is handled before the sound and the number edit, so it never
        // changes the typed number.
        if(v == ll_callphone_item3){
            vibrate();
            //收起
            anmotion_showHistory_anmotionDown();
            return;
        }

        if(v == imageView_navbar){
            getActivity().finish();
            return;
        }
        starPlayLoading();

        vibrate();

        SYAnmotion.animScaleIn(v);

        // The delete key removes the last entry; on an empty number it does nothing, but the
        // display is still refreshed below.
        if (v == ll_callphone_item5){

            if(phoneNumberArray.size() > 0){
                phoneNumberArray.remove(phoneNumberArray.size() - 1);
            }
        }

        if( v== linearLayout_0)
        {
            phoneNumberArray.add("0");
        }
        if( v== linearLayout_1)
        {
            phoneNumberArray.add("1");
        }
        if( v== linearLayout_2)
        {
            phoneNumberArray.add("2");
        }
        if( v== linearLayout_3)
        {
            phoneNumberArray.add("3");
        }
        if( v== linearLayout_4)
        {
            phoneNumberArray.add("4");
        }
        if( v== linearLayout_5)
        {
            phoneNumberArray.add("5");
        }
        if( v== linearLayout_6)
        {
           phoneNumberArray.add("6");
        }
        if( v== linearLayout_7)
        {
           phoneNumberArray.add("7");
        }
        if( v== linearLayout_8)
        {
            phoneNumberArray.add("8");
        }
        if( v== linearLayout_9)
        {
            phoneNumberArray.add("9");
        }
        // Star and hash are accepted on the keypad, but a number that contains either one fails
        // the isNumeric check when the call key is pressed.
        if( v== linearLayout_xing)
        {
            phoneNumberArray.add("*");
        }
        if( v== linearLayout_jing)
        {
            phoneNumberArray.add("#");
        }

        String phoneNumber_base = "";
        for(String number:phoneNumberArray){
            phoneNumber_base = phoneNumber_base + number;
        }
        textView_phoneNumber.setText(phoneNumber_base);

        // The call key reaches here with the number already rebuilt, so the checks below see
        // exactly what the display shows.
        if (v == ll_callphone_item4 ) {

            // Checks run in this order: empty, then 19 or more characters (18 digits still pass),
            // then non-numeric; the first failure shows its toast and no call is sent.
            if(phoneNumber_base.length() <= 0){
                Toast.makeText(getActivity().getApplicationContext(), getString(R.string.enter_number), Toast.LENGTH_SHORT).show();
            }
            else if(phoneNumber_base.length() >= 19){
                Toast.makeText(getActivity().getApplicationContext(), "请检查输入的号码", Toast.LENGTH_SHORT).show();
            }
            else if(!isNumeric(phoneNumber_base)){
                Toast.makeText(getActivity().getApplicationContext(), "手机号只能为数字", Toast.LENGTH_SHORT).show();
            }
            else{
                final String phoneNumberStr = phoneNumber_base;
                Intent intent = new Intent();
                intent.setClass(getActivity(),SYCallphoneActivity.class);
                intent.putExtra("phoneNumber", phoneNumber_base);

                // A saved contact whose key is exactly this digit string supplies the name and
                // photo; otherwise the values from the host intent, or the defaults, are used.
                SYPhoneUserActivity.SYPhoneUserModel phoneUserModel = SIngleMangerPhoneUser.sharedCenter().phoneUserModelMap.get(phoneNumber_base);
                if(phoneUserModel != null){
                    intent.putExtra("userName", phoneUserModel.userName);
                    intent.putExtra("image", phoneUserModel.photoUriString);
                }
                else{
                    intent.putExtra("userName", userName);
                    intent.putExtra("image", image);
                }


                intentOk = intent;

                if(hud!= null){
                    hud.show();
                }

                // The retry counter starts at zero here, so the first send plus up to five resends
                // in toastNetWork_error makes at most six attempts.
                number_BLE_net = 0;
                sendCallPhoneCode(phoneNumberStr);

            }
        }
    }


    /**
     * Each key press gives a 200 ms vibration through the system vibrator service.
     */
    private void vibrate(){
        // 震动，需要声明权限android.permission.VIBRATE，否则会报错。
        Vibrator vibrator = (Vibrator) getActivity().getSystemService(getActivity().VIBRATOR_SERVICE);
        vibrator.vibrate(200);
    }


    /**
     * 以下内容未采用exo plyer播放
     */
    private void initPlayLoading(){
        //init mediaplay
        mediaPlayer = new MediaPlayer();
        try {
            AssetFileDescriptor fescriptor= getResources().openRawResourceFd(R.raw.phone_click);
            mediaPlayer.setDataSource(fescriptor.getFileDescriptor(), fescriptor.getStartOffset(),fescriptor.getLength());
            fescriptor.close();
            mediaPlayer.prepare();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Rewinding to 0 before start lets quick repeated presses restart the short click from its
     * beginning instead of carrying on from where it was.
     */
    private void starPlayLoading() {
        //star
        //设置为从头播放
        mediaPlayer.seekTo(0);
        mediaPlayer.start();
    }

    private void stopPlayLoading() {
        if(mediaPlayer != null) {
            //停止
            mediaPlayer.stop();
        }
    }

    /**
     * After this the player is released and null, so a later key press would fail in
     * starPlayLoading.
     */
    private void releasePlayLoading() {
        stopPlayLoading();
        if(mediaPlayer != null) {
            //释放
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * For a number made only of digits, getBytes yields one ASCII byte per digit, so "10" is sent
     * as 0x31 0x30 with the call-code enum.
     */
    private void sendCallPhoneCode(String _phoneNumber){
        final String phoneNumberStr = _phoneNumber;
        final Context context = getActivity();
        byte[] bytes = phoneNumberStr.getBytes();

        SYBleSingMangerUtils.sharedCenter().sendData_testCode_block(SYBleSingMangerUtils.CodeEnum.Code_callPhone_Enum,bytes,new SYBleSingMangerUtils.OnSendTestCodeBlock() {
            @Override
            public void callBack(boolean flg) {
                // A true result means the send went out, not that it was received, so the retry
                // watcher is started; false ends the attempt at once with a retry-link toast.
                if (flg) {
                    isSending_call = true;
                    toastNetWork_error(phoneNumberStr);
                }
                else {
                    isSending_call = false;
                    if (hud != null) {
                        hud.dismiss();
                    }

                    // The send callback may run off the UI thread, so the toast is posted to it.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, getString(R.string.try_again_link), Toast.LENGTH_SHORT).show();
                        }
                    });


                }
            }
        });
    }

    /**
     * Runs on a new thread each time: after 500 ms it resends while no acknowledgement has cleared
     * isSending_call and fewer than five resends have been made. Trace: counts 0 to 4 each lead to
     * a resend, so at count 5 (about 3 s after the first send) it gives up and shows the away-from
     * message.
     */
    private void toastNetWork_error(final String phoneNumberStr){
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(500);

                    if(isSending_call && number_BLE_net < 5){

                        number_BLE_net ++;
                        // The resend comes back through sendCallPhoneCode, whose success callback
                        // starts another copy of this thread, which forms the loop.
                        sendCallPhoneCode(phoneNumberStr);
                    }
                    else {

                        // Reaching this branch with isSending_call cleared means the ack arrived,
                        // so only the counter is reset and no message is shown.
                        if (isSending_call) {
                            if (hud != null) {
                                hud.dismiss();
                            }

                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(getActivity().getApplicationContext(), getString(R.string.away_from), Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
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
     * Only one wait timer is kept: a running one is interrupted, and its InterruptedException ends
     * it, before the new one starts.
     */
    private void sleepThreadFlg(){
        if(sleepThread_call != null && sleepThread_call.isAlive()){
            sleepThread_call.interrupt();
        }

        sleepThread_call = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // After 3 s without phone state 1, a hint toast is shown, but waiting
                    // continues.
                    Thread.sleep(3000);

                    if(jalvolor_callPhoneFlg){
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getActivity().getApplicationContext(), getString(R.string.too_fast), Toast.LENGTH_SHORT).show();
                            }
                        });
                    }

                    // The limit is 23 s in total after the acknowledgement; if the call screen
                    // still has not opened, the wait is dropped, the progress indicator closes and
                    // a call-later dialog is shown.
                    Thread.sleep(20000);

                    if(jalvolor_callPhoneFlg){

                        jalvolor_callPhoneFlg = false;

                        number_BLE_net = 0;
                        if (hud!= null){
                            hud.dismiss();
                        }
                        getActivity().runOnUiThread(new Runnable() {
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
    public void onPause() {
        // Clearing the flags and interrupting the wait thread stops the retry loop, and stops a
        // pending call from opening the call screen or showing dialogs once the fragment is paused.
        isSending_call = false;
        jalvolor_callPhoneFlg = false;
        number_BLE_net = 0;
        // Interrupting makes the sleeping wait thread exit through its catch, before either timed
        // check can run.
        if(sleepThread_call != null && sleepThread_call.isAlive()){
            sleepThread_call.interrupt();
        }

        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // The player is released together with the view that created it in onCreateView.
        releasePlayLoading();
        super.onDestroyView();
    }

    /**
     * 以下是初始化历史拨打电话列表
     */
    private void initHistroyUI(){

        // The delete dialog is built before the list listeners that open it.
        initAlert();

        final Context context = getActivity();
        initListView();

        searchImage=(ImageView)view.findViewById(R.id.imageView);
        // The search icon opens the contact search screen and leaves this keypad's number
        // unchanged.
        searchImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent();
                intent.setClass(context,UserSearchInfoActivity.class);
                startActivity(intent);
            }
        });

        btn_addMessageBtn = (ImageView)view.findViewById(R.id.btn_addMessageBtnId);
        btn_addMessageBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The add button only brings the keypad panel up; it does not add a history entry.
                SYAnmotion.animScaleIn(v);

                anmotion_showCall_anmotionUp();

            }
        });
    }

    private void initAlert(){
        final Context context = getActivity();
        syTextAlerDialogUtils = new SYTextAlerDialogUtils();
        syTextAlerDialogUtils.init(getActivity(), getActivity().getLayoutInflater(), new SYAlerDialogUtils.OnAlertBlock() {
            @Override
            public void callBack() {
                // The confirm button deletes the row saved by the last long press, and then the
                // list is reloaded from storage so the adapter matches what is stored.
                if (historyPhoneModel != null) {
                    new PhoneHistoryManger().rmHistoryPhoneModel(context, historyPhoneModel);
                    reflshDataUI();
                }
            }
        });
    }

    private void initListView(){
        final Context context = getActivity();
        final Activity activity = getActivity();
        listView = (ListView)view.findViewById(R.id.listViewId);

        // The adapter starts empty, and showUI later hands it arrayList.
        adapter = new SYPhoneHistoryAdpter(getActivity(),new ArrayList<HistoryPhoneModel>());
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                //填入最近所拨打的电话
                SYAnmotion.animScaleIn(view);

                // Without recording and location permission, a tap only asks for them, and the
                // number is not filled in.
                if (!SYCheckSelfPermission.checkSelfPermission_recodeAndGps(context)) {

                    SYCheckSelfPermission.getAudioAndGPS(context, activity);

                }
                else{

                    // Tapping a history row replaces the keypad input with the digits of that
                    // number, and the display shows the same digits.
                    phoneNumberArray.clear();

                    HistoryPhoneModel tempModel = arrayList.get(position);
                    char[] numbers = tempModel.phone.toCharArray();
                    for (int i = 0; i < numbers.length; i++) {
                        String str = String.valueOf(numbers[i]);
                        if(str.matches("[0-9]+")){
                            phoneNumberArray.add(str);
                        }
                    }
                    String phoneNumber_base = "";
                    for(String phoneNumberStr:phoneNumberArray){
                        phoneNumber_base = phoneNumber_base + phoneNumberStr;
                    }

                    textView_phoneNumber.setText(phoneNumber_base);

                    // The keypad slides up only if it was collapsed, so tapping a row while it is
                    // open just replaces the number.
                    if(ll_newcalling_call.getVisibility() == View.GONE){
                        anmotion_showCall_anmotionUp();
                    }
                }
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Only the row is remembered here; nothing is deleted unless the dialog's confirm
                // callback runs.
                historyPhoneModel = arrayList.get(position);

                syTextAlerDialogUtils.showDialog("删除通话记录","您确定要删除该通话记录吗?");
                return true;
            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

                // Every scroll-state change, including the return to idle, collapses the keypad so
                // that the history list is uncovered.
                anmotion_showHistory_anmotionDown();
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
    }

    /**
     * Replaces arrayList with a fresh read from storage, so any earlier reference to the old list
     * no longer matches the adapter.
     */
    private void reflshDataUI(){
        //初始化adpter，并绑定数据
        arrayList = new PhoneHistoryManger().getPhoneHistory(getActivity());
        showUI();
    }

    private void showUI(){
        // Posting through runOnUiThread lets callers on any thread refresh the list; on the UI
        // thread it runs at once.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.setDataList(arrayList);
                adapter.notifyDataSetChanged();
            }
        });
    }

    private void addHistoryModel(){
        Random random = new Random();
        int value = random.nextInt(100);
        //添加model
        HistoryPhoneModel historyPhoneModel = new HistoryPhoneModel();
        historyPhoneModel.phone = "13000000000";
        historyPhoneModel.isCalledFlg = true;
        historyPhoneModel.isCallOtherFlg = true;
        historyPhoneModel.historyPhoneID = historyPhoneModel.phone + historyPhoneModel.time + value;
        historyPhoneModel.diffMillis = 23 * 1000;

        new PhoneHistoryManger().addHistoryPhoneModel(getActivity(),historyPhoneModel);

        reflshDataUI();

    }

    private void removeHistoryModel(HistoryPhoneModel historyPhoneModel){
        new PhoneHistoryManger().rmHistoryPhoneModel(getActivity(),historyPhoneModel);

        reflshDataUI();
    }

    //判断是否是纯数字
    private boolean isNumeric(String str)
    {
        // Accepts an optional leading minus and one optional decimal part, so "123" and "1.5" pass
        // while "12*3" and "#" fail.
        return str.matches("-?\\d+(\\.\\d+)?");
    }


    private void anmotion_showHistory_anmotionDown(){
        // Slides the keypad container down by its own height; if it has not been laid out yet, its
        // height is 0 and nothing moves.
        TranslateAnimation anmotion = new TranslateAnimation(0,0,0,ll_newcalling_anmotion.getHeight());
        anmotion.setDuration(200);
        anmotion.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // The history panel is shown as the slide starts, so it is already visible as the
                // keypad moves away.
                rl_newcalling_history.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The call panel is hidden only after the slide finishes, which is the GONE state
                // that the history row tap checks for.
                ll_newcalling_call.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        ll_newcalling_anmotion.startAnimation(anmotion);
    }

    private void anmotion_showCall_anmotionUp(){
        // The call panel must be visible before the slide starts, or the container would animate
        // while hidden.
        ll_newcalling_call.setVisibility(View.VISIBLE);
        // Starts the container one full height below its place and moves it back to its resting
        // position over 200 ms.
        TranslateAnimation anmotion = new TranslateAnimation(0,0,ll_newcalling_anmotion.getHeight(),0);
        anmotion.setDuration(200);
        anmotion.setAnimationListener(new Animation.AnimationListener() {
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
        ll_newcalling_anmotion.startAnimation(anmotion);
    }
}
