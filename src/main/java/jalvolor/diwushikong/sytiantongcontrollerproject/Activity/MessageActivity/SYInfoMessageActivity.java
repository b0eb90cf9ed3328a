/*
 * Runs one SMS screen in two modes: a compose mode where the user types or searches a contact
 * number, and a conversation mode listing stored messages for one conversation key. Messages are
 * stored through MessageManger, encoded to PDU by PDUCodeTool and sent through the shared
 * SYBleSingMangerUtils instance, whose callback later marks the stored message finished or sends
 * the user back to HomeActivity. The shared phone-user singleton supplies contact names and the
 * search list, and UtilsSingle carries a picker callback that fills the number box. Both message
 * boxes start with the current location text, which two linked toggle icons add or remove.
 */
package jalvolor.diwushikong.sytiantongcontrollerproject.Activity.MessageActivity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.kaopiz.kprogresshud.KProgressHUD;

import java.util.ArrayList;

import jalvolor.diwushikong.sytiantongcontrollerproject.Activity.HomeActivity;
import jalvolor.diwushikong.sytiantongcontrollerproject.Activity.SYPhoneUserActivity;
import jalvolor.diwushikong.sytiantongcontrollerproject.Activity.UtilsActivity.UtilsPhoneUserActivity;
import jalvolor.diwushikong.sytiantongcontrollerproject.Activity.UtilsActivity.UtilsSingle;
import jalvolor.diwushikong.sytiantongcontrollerproject.Ble_HFP.SYBleSingMangerUtils;
import jalvolor.diwushikong.sytiantongcontrollerproject.MessageSPTool.MessageManger;
import jalvolor.diwushikong.sytiantongcontrollerproject.MessageSPTool.MessageModel;
import jalvolor.diwushikong.sytiantongcontrollerproject.MessageSPTool.PDUCodeTool;
import jalvolor.diwushikong.sytiantongcontrollerproject.MessageSPTool.SYBle_MessageTool;
import jalvolor.diwushikong.sytiantongcontrollerproject.MessageSPTool.SYSingleMessageRecveBlock;
import jalvolor.diwushikong.sytiantongcontrollerproject.R;
import jalvolor.diwushikong.sytiantongcontrollerproject.SIngleMangerPhoneUser;
import jalvolor.diwushikong.sytiantongcontrollerproject.SYAdpter.SYInfoMessageListViewAdpter;
import jalvolor.diwushikong.sytiantongcontrollerproject.SYAdpter.SYPhoneUserListViewAdpter;
import jalvolor.diwushikong.sytiantongcontrollerproject.SYCheckSelfPermission;
import jalvolor.diwushikong.sytiantongcontrollerproject.View.SYAlerDialogUtils;
import jalvolor.diwushikong.sytiantongcontrollerproject.View.SYAnmotion;
import jalvolor.diwushikong.sytiantongcontrollerproject.View.SYTextAlerDialogUtils;

public class SYInfoMessageActivity extends AppCompatActivity {

    private ImageView imageView_back;
    private ImageView image_back_nophone;
    private ImageView imageView_send;
    private EditText inputIphone;
    private EditText inputMessage;
    private EditText inputMessage_11;
    private ImageView imageView_send_11;
    private ListView listView;
    private LinearLayout ll_infomessage;
    private RelativeLayout rl_infomessage;
    private ListView listView_search;

    private TextView phoneNumber_tv;

    private SYBle_MessageTool syBleMessageTool;

    private SYInfoMessageListViewAdpter adapter;
    private SYPhoneUserListViewAdpter adapter_search;

    private TextView tv_inputMessageSize;
    private TextView tv_inputMessageSize11;

    private KProgressHUD hud;

    /**
     * Key of the conversation shown; reflshDataUI loads messages by it, and addSendMessage
     * replaces it with the key of the message just stored.
     */
    private String messageInfoURL_key_intent = "";
    /**
     * Number of the open conversation, used for the title lookup and to filter incoming-message
     * callbacks; it becomes null when the launching intent has no "phone" extra.
     */
    private String phone_intent = "";

    private ImageView imageView_dingwei1;
    private ImageView imageView_dingwei2;
    /**
     * One flag shared by both location icons; while true, the location text is put back into the
     * conversation box after each send from it.
     */
    private boolean isHaveDingWeiFlg = true;
    /**
     * Location line built once in onCreate, reused whenever a toggle or a send restores the box
     * text.
     */
    private String dingwei = "";

    private LinearLayout ll_utilsUsers;
    /**
     * Only permission results carrying this request code are handled in
     * onRequestPermissionsResult.
     */
    private static final int PERMISSION_REQUEST_CODE_phoneUser = 5;


    /**
     * Set by a long-press on a row and read by the delete dialog's confirm callback, so the dialog
     * deletes the row that was pressed last.
     */
    MessageModel removeMessageModel; //删除指定的消息
    /**
     * List last handed to the message adapter, so list positions from click handlers index into it
     * directly.
     */
    private ArrayList<MessageModel> arrayList = new ArrayList<>();
    SYTextAlerDialogUtils syTextAlerDialogUtils;

    /**
     * Contacts searched by seachInfo; either the singleton's own list or a copy of it, chosen in
     * onCreate.
     */
    public ArrayList<SYPhoneUserActivity.SYPhoneUserModel> arrayList_all = new ArrayList<>();
    /**
     * Reused result list for the number search: cleared and refilled on every keystroke.
     */
    public ArrayList<SYPhoneUserActivity.SYPhoneUserModel> arrayList_search = new ArrayList<>();



    @Override
    protected void onResume() {
        super.onResume();
        // Posting waits until the list has been laid out, so the jump to the last row happens
        // after the adapter count is final.
        listView.post(new Runnable() {
            @Override
            public void run() {
                int count = listView.getAdapter().getCount();
                listView.setSelection(count-1);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        //不需要电话了
        UtilsSingle.sharedCenter().onSelectUserPhoneBlock = null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_syinfo_message);

        initAlert();
        hud = KProgressHUD.create(this);

        initUI();
        initListView();
        initSearchListView();

        // Once the contact load has finished, the singleton's list object itself is shared, and
        // later changes to it show up here; before that, only the entries loaded so far are copied
        // in.
        if (SIngleMangerPhoneUser.sharedCenter().isFinshedRedFlg ){
            arrayList_all = SIngleMangerPhoneUser.sharedCenter().arrayList;
        }else {
            for (SYPhoneUserActivity.SYPhoneUserModel syPhoneUserModel : SIngleMangerPhoneUser.sharedCenter().arrayList ){
                arrayList_all.add(syPhoneUserModel);
            }
        }



        try {
            Intent intent = this.getIntent();
            messageInfoURL_key_intent = intent.getStringExtra("messageInfoURL_key");
            phone_intent = intent.getStringExtra("phone");

            // Conversation mode needs both extras; if either is missing the screen opens in
            // compose mode with the number box and search list.
            if (phone_intent == null || messageInfoURL_key_intent == null){
                rl_infomessage.setVisibility(View.VISIBLE);
                ll_infomessage.setVisibility(View.GONE);
            }else {

                // The title shows the contact's name when the number is in the contact map,
                // otherwise the raw number.
                SYPhoneUserActivity.SYPhoneUserModel syPhoneUserModel = SIngleMangerPhoneUser.sharedCenter().phoneUserModelMap.get(phone_intent);
                if (syPhoneUserModel != null){
                    phoneNumber_tv.setText(syPhoneUserModel.userName);
                }else {
                    phoneNumber_tv.setText(phone_intent);
                }
                rl_infomessage.setVisibility(View.GONE);
                ll_infomessage.setVisibility(View.VISIBLE);
                reflshDataUI();

            }

        }catch (Exception e){
        }



        // The shared block holds a single receiver, so this replaces any earlier screen's
        // callback; it refreshes only when the incoming number equals the open conversation's
        // number.
        SYSingleMessageRecveBlock.sharedCenter().syRecvMessageBlock = new SYSingleMessageRecveBlock.SYRecvMessageBlock() {
            @Override
            public void callBack(String phone) {
                if (phone_intent == null){return;}
                if (phone.equals(phone_intent)){
                    reflshDataUI();
                }
            }
        };

        //刷新页面数据
        reflshDataUI();

        isHaveDingWeiFlg = true;

        // Hemisphere letters from the device pick the longitude and latitude labels; any value
        // other than E/W or N/S keeps the plain label.
        String st = SYBleSingMangerUtils.sharedCenter().longitudeTypeStr;
        String sw = SYBleSingMangerUtils.sharedCenter().latitudeTypeStr;

        String longitudeTypeStr = getString(R.string.longitude);
        String latitudeTypeStr = getString(R.string.latitude);

        switch (st){
            case "E":longitudeTypeStr = getString(R.string.longitude_e); break;
            case "W":longitudeTypeStr = getString(R.string.longitude_w); break;
        }
        switch (sw){
            case "N":latitudeTypeStr = getString(R.string.latitude_n); break;
            case "S":latitudeTypeStr = getString(R.string.latitude_s); break;
        }

        // For example with "E", longitude 12.5, "N" and latitude 3.25 this gives the east label +
        // "12.5 " + the north label + "3.25" and a newline, so the typed message starts on the
        // next line.
        String locationText = longitudeTypeStr+SYBleSingMangerUtils.sharedCenter().longitude + " "+latitudeTypeStr+ SYBleSingMangerUtils.sharedCenter().latitude+"\n";
        dingwei = locationText;

        inputMessage.setText(locationText);
        inputMessage_11.setText(locationText);
        // Putting the cursor after the preset text lets the user type their message below the
        // location line.
        inputMessage.setSelection(inputMessage.getText().length());
        inputMessage_11.setSelection(inputMessage_11.getText().length());

        // Whatever code invokes this shared block, such as a contact picker, fills the compose
        // number box; onDestroy clears it so the singleton stops pointing into this finished
        // screen.
        UtilsSingle.sharedCenter().onSelectUserPhoneBlock = new UtilsSingle.OnSelectUserPhoneBlock() {
            @Override
            public void callBack(SYPhoneUserActivity.SYPhoneUserModel syPhoneUserModel) {
                inputIphone.setText(syPhoneUserModel.phoneNumber);
            }
        };



    }

    /**
     * The dialog's confirm callback deletes removeMessageModel through MessageManger and reloads
     * the list; with no row chosen yet it does nothing.
     */
    private void initAlert(){
        Context context = this;
        syTextAlerDialogUtils = new SYTextAlerDialogUtils();
        syTextAlerDialogUtils.init(this, this.getLayoutInflater(), new SYAlerDialogUtils.OnAlertBlock() {
            @Override
            public void callBack() {
                if (removeMessageModel != null){
                    MessageManger messageManger = new MessageManger();
                    messageManger.rmMessages(context,removeMessageModel);
                    reflshDataUI();

                }
            }
        });
    }

    private void initUI(){
        imageView_back = this.findViewById(R.id.image_backId);
        imageView_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        image_back_nophone = this.findViewById(R.id.image_back_nophoneId);
        image_back_nophone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });



        imageView_send = (ImageView)this.findViewById(R.id.image_sendBtnId);
        imageView_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Compose-mode send checks, in order: number present, number all digits, message
                // present; the first failure shows a toast and stops.
                if (inputIphone.getText().toString().length() <= 0){
                    Toast.makeText(getApplicationContext(),getString(R.string.enter_number), Toast.LENGTH_SHORT).show();
                    return;
                }

                if (!isNumeric(inputIphone.getText().toString())){
                    Toast.makeText(getApplicationContext(),"手机号只能为数字", Toast.LENGTH_SHORT).show();
                    return;
                }

                if (inputMessage.getText().toString().length() <= 0){
                    Toast.makeText(getApplicationContext(),"请输入短信内容", Toast.LENGTH_SHORT).show();
                    return;
                }
                // A one-character message is padded with a trailing space before sending, so "a"
                // is sent as "a ".
                if (inputMessage.getText().toString().length() == 1){
                    inputMessage.setText(inputMessage.getText().toString() + " ");
                }
                // Storing the typed number as the conversation number makes the title lookup and
                // the incoming-message filter follow the new conversation.
                phone_intent = inputIphone.getText().toString();
                addSendMessage(inputIphone.getText().toString(),inputMessage.getText().toString());

                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(inputMessage.getWindowToken(),0);
            }
        });

        imageView_send_11 = (ImageView)this.findViewById(R.id.image_sendBtn_11Id);
        imageView_send_11.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This button is only visible in conversation mode, which is entered with a phone
                // extra or after a compose send has set phone_intent.
                if (phone_intent.length() <= 0){
                    Toast.makeText(getApplicationContext(),getString(R.string.enter_number), Toast.LENGTH_SHORT).show();
                    return;
                }
                if (inputMessage_11.getText().toString().length() <= 0){
                    Toast.makeText(getApplicationContext(),getString(R.string.enter_message), Toast.LENGTH_SHORT).show();
                    return;
                }
                if (inputMessage_11.getText().toString().length() == 1){
                    inputMessage_11.setText(inputMessage_11.getText().toString() + " ");
                }
                addSendMessage(phone_intent,inputMessage_11.getText().toString());

                // The box is emptied after sending and, when the location flag is on, refilled
                // with the location line for the next message.
                inputMessage_11.setText("");
                if (isHaveDingWeiFlg){
                    inputMessage_11.setText(dingwei);
                    inputMessage_11.setSelection(inputMessage_11.getText().length());
                }


                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(inputMessage_11.getWindowToken(),0);
            }
        });


        Context context = this;

        ll_utilsUsers = this.findViewById(R.id.ll_utilsUsersId);
        ll_utilsUsers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SYAnmotion.animScaleIn(v);
                // With contacts permission the picker screen opens; otherwise the permission
                // request starts, and its result is handled in onRequestPermissionsResult.
                if (SYCheckSelfPermission.checkSelfPermission_phoneUser(context)){
                    Intent intent = new Intent();
                    intent.setClass(context, UtilsPhoneUserActivity.class);
                    startActivity(intent);
                }else {
                    permission();
                }

            }
        });




        inputIphone = (EditText)this.findViewById(R.id.inputIphoneId);
        inputMessage = (EditText)this.findViewById(R.id.inputMessageId);
        inputMessage_11 = (EditText)this.findViewById(R.id.inputMessage_11Id);
        ll_infomessage = (LinearLayout)this.findViewById(R.id.ll_infomessageId);
        rl_infomessage = (RelativeLayout)this.findViewById(R.id.rl_infomessageId);
        phoneNumber_tv = (TextView)this.findViewById(R.id.tv_phoneNumberId);





        inputMessage.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {

                // The counter is updated only for lengths 1 to 50; past 50 it keeps its last
                // value, so a 51-character text still shows "50/50".
                if (s.toString().length() == 0){
                    tv_inputMessageSize.setText("");
                }
                if (s.toString().length() > 0 && s.toString().length() <= 50){
                    int len = s.toString().length();
                    tv_inputMessageSize.setText(len + "/50");
                }
            }
        });

        inputMessage_11.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                if (s.toString().length() == 0){
                    tv_inputMessageSize11.setText("");
                }
                if (s.toString().length() > 0 && s.toString().length() <= 50){
                    int len = s.toString().length();
                    tv_inputMessageSize11.setText(len + "/50");
                }

            }
        });

        // These counter views are looked up after the watchers that write to them are attached;
        // that works because the watchers first fire on the setText calls in onCreate, after
        // initUI has returned.
        tv_inputMessageSize11 = (TextView)this.findViewById(R.id.tv_inputMessageSize11Id);
        tv_inputMessageSize = (TextView)this.findViewById(R.id.tv_inputMessageSizeId);

        imageView_dingwei1 = (ImageView)this.findViewById(R.id.dingweiId_1);
        imageView_dingwei2 = (ImageView)this.findViewById(R.id.dingweiId_2);

        imageView_dingwei1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                 // Both location icons flip the one shared isHaveDingWeiFlg, so both icons are
                 // set to show the state the other view and the resend logic see.
                 isHaveDingWeiFlg= !isHaveDingWeiFlg;
                 // This icon rewrites the conversation box, while the second icon rewrites the
                 // compose box, though both flip the same flag.
                 if (isHaveDingWeiFlg){
                     imageView_dingwei1.setImageResource(R.mipmap.app_dingwei_have);
                     imageView_dingwei2.setImageResource(R.mipmap.app_dingwei_have);
                     inputMessage_11.setText(dingwei);
                     inputMessage_11.setSelection(inputMessage_11.getText().length());
                 }else {
                     imageView_dingwei1.setImageResource(R.mipmap.app_dingwei_no);
                     imageView_dingwei2.setImageResource(R.mipmap.app_dingwei_no);
                     inputMessage_11.setText("");
                     inputMessage_11.setSelection(inputMessage_11.getText().length());
                 }
            }
        });

        imageView_dingwei2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isHaveDingWeiFlg= !isHaveDingWeiFlg;
                if (isHaveDingWeiFlg){
                    imageView_dingwei2.setImageResource(R.mipmap.app_dingwei_have);
                    imageView_dingwei1.setImageResource(R.mipmap.app_dingwei_have);
                    inputMessage.setText(dingwei);
                    inputMessage.setSelection(inputMessage.getText().length());
                }else {
                    imageView_dingwei2.setImageResource(R.mipmap.app_dingwei_no);
                    imageView_dingwei1.setImageResource(R.mipmap.app_dingwei_no);
                    inputMessage.setText("");
                    inputMessage.setSelection(inputMessage.getText().length());
                }

            }
        });


        initListView();
    }

    private void initListView(){

        listView = (ListView)this.findViewById(R.id.listViewId);

        adapter = new SYInfoMessageListViewAdpter(this,new ArrayList<MessageModel>());
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                //隐藏键盘
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(inputMessage_11.getWindowToken(),0);
            }
        });

        // The long-press only records the row and opens the confirm dialog; returning true
        // consumes the press so the item-click handler does not also run.
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                removeMessageModel = arrayList.get(position);
                syTextAlerDialogUtils.showDialog(getString(R.string.delete_message),getString(R.string.delete_message_sure));
                return true;
            }
        });
    }


    /**
     * Reloads the whole conversation from storage by the current key on each call and then redraws
     * the list and title.
     */
    private void reflshDataUI() {
        MessageManger messageManger = new MessageManger();

        arrayList = messageManger.getMessageInfo(this,messageInfoURL_key_intent);
        showUI();
    }


    /**
     * Send callbacks may arrive off the main thread, so the redraw is queued with runOnUiThread;
     * the title is looked up again because phone_intent may have changed since onCreate.
     */
    private void showUI(){
        //在主线程刷新UI
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                SYPhoneUserActivity.SYPhoneUserModel syPhoneUserModel = SIngleMangerPhoneUser.sharedCenter().phoneUserModelMap.get(phone_intent);
                if (syPhoneUserModel != null){
                    phoneNumber_tv.setText(syPhoneUserModel.userName);
                }else {
                    phoneNumber_tv.setText(phone_intent);
                }


                adapter.setDataList(arrayList);
                adapter.notifyDataSetChanged();

                //滚动到底部
                SYInfoMessageActivity.this.listView.post(new Runnable() {
                    @Override
                    public void run() {
                        // Selecting the last row keeps the newest message in view after each
                        // refresh.
                        int count = listView.getAdapter().getCount();

                        listView.setSelection(count-1);
                    }
                });

            }

        });
    }


    //滚动到最后一条数据
    private void scrollListViewToPosition(){

        int count = listView.getAdapter().getCount() - 1;
        listView.smoothScrollToPosition(count);
    }


    //发送短信

    private void addSendMessage(String phone,String message){

        hud.show();

        //切换到短信详情界面
        rl_infomessage.setVisibility(View.GONE);
        // Switching to conversation mode first means a compose-mode send lands the user in the
        // conversation it creates.
        ll_infomessage.setVisibility(View.VISIBLE);

        MessageManger messageManger = new MessageManger();
        MessageModel messageModel = new MessageModel();

        messageModel.phone = phone;
        messageModel.message = message;
        messageModel.isSendFlg = true;

        // The message ID joins the model's time value with the number, so two sends to the same
        // number differ only by time.
        messageModel.messageID = messageModel.time + phone;

        // The message is stored before transmission, so it shows in the list at once while the
        // spinner runs.
        messageManger.addHomeMessage(this,messageModel);

        // Reading the key back from the stored model points the screen at that message's
        // conversation; in compose mode this is what first gives the screen a key.
        messageInfoURL_key_intent = messageModel.messageInfoURL_key;
        reflshDataUI();

        PDUCodeTool pduCodeTool = new PDUCodeTool();


        // The stored model is encoded to a PDU string, and that string is what goes to the shared
        // sender.
        String pdu =  pduCodeTool.pduCode(messageModel);


        boolean isSuc = SYBleSingMangerUtils.sharedCenter().sendMessagePDU(pdu, new SYBle_MessageTool.OnSendMessageBlock() {
            @Override
            public void callBack_sendMessageState(int sendState) {

                hud.dismiss();
                // State 2 replaces the stored record with one marked finished, by removing and
                // re-adding it, then reloads the list; state 5 raises the shared timeout flag and
                // returns to HomeActivity; any other state only dismisses the spinner.
                switch (sendState){
                    case 2:
                        //成功
                        //删除 本地消息 添加到联系人消息

                        messageManger.rmMessages(SYInfoMessageActivity.this,messageModel);

                        messageModel.isSendFinshed = true;
                        messageManger.addHomeMessage(SYInfoMessageActivity.this,messageModel);

                        reflshDataUI();
                        break;
                    case 5:
                        //超时
                        SYBleSingMangerUtils.sharedCenter().sendMessageTimeOutFlg = true;
                        Intent intent = new Intent(SYInfoMessageActivity.this, HomeActivity.class);
                        // CLEAR_TOP with SINGLE_TOP reuses the existing HomeActivity instance and
                        // finishes the screens above it, this one included.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(intent);
                        break;
                }

            }
        });

        // On a false return the spinner is closed here; the message stays stored as it was added
        // above.
        if (isSuc == false){
            hud.dismiss();
        }

    }


    //搜索框部分
    private void initSearchListView(){
        inputIphone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit of the number box, including text set by a picker or a search-row
                // click, reruns the contact search.
                seachInfo(s.toString());
            }
        });



        listView_search = (ListView)this.findViewById(R.id.listViewSearchId);

        adapter_search = new SYPhoneUserListViewAdpter(this,new ArrayList<SYPhoneUserActivity.SYPhoneUserModel>());
        listView_search.setAdapter(adapter_search);

        listView_search.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SYAnmotion.animScaleIn(view);

                // Setting the number re-triggers the watcher, so the list narrows to contacts
                // matching the full chosen number.
                SYPhoneUserActivity.SYPhoneUserModel syPhoneUserModel = arrayList_search.get(position);
                inputIphone.setText(syPhoneUserModel.phoneNumber);

            }
        });


    }

    private void showUI_search(){
        //在主线程刷新UI
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                adapter_search.setDataList(arrayList_search);
                adapter_search.notifyDataSetChanged();
            }

        });
    }

    private void seachInfo(String info){

        // An empty query leaves the result list empty, which hides all suggestions.
        arrayList_search.clear();
        if (info.length() > 0){

            for (SYPhoneUserActivity.SYPhoneUserModel syPhoneUserModel : arrayList_all){

                // Case-sensitive substring match on number or name; for example "138" matches the
                // number "13812345678".
                if ( syPhoneUserModel.phoneNumber.contains(info) || syPhoneUserModel.userName.contains(info)){
                    arrayList_search.add(syPhoneUserModel);
                }
            }
        }


        showUI_search();
    }




    /**
     * String.matches tests the whole string, so "13800000000" passes while "+86138" or "138 0000"
     * fail.
     */
    private boolean isNumeric(String str){
        // Digits only, as the message shown on failure says.
        return str.matches("\\d+");

    }




    //获取通信录信息权限
    private void permission(){

        SYCheckSelfPermission.getPhoneUser(this,this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // When permission is granted, contacts load on a background thread through the singleton,
        // with the spinner shown until its finish callback; when denied, a toast asks the user to
        // enable the permission in system settings.
        if (requestCode == PERMISSION_REQUEST_CODE_phoneUser){

            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                if (hud != null){
                    hud.show();
                }

                SIngleMangerPhoneUser.sharedCenter().getUserBooksData_thread_ByBlock(this, new SIngleMangerPhoneUser.OnFinshBlock() {
                    @Override
                    public void callBack() {
                        if (hud != null){
                            hud.dismiss();
                        }
                    }
                });

            } else {
                Toast.makeText(this, "通信录权限被拒绝,请到系统设置中打开该权限", Toast.LENGTH_SHORT).show();

            }
        }

    }



}
