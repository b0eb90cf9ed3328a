/*
 * Lets the user search contacts from the shared SIngleMangerPhoneUser list by name or number and
 * start a call on a tapped result. Each text change rebuilds arrayList_search from arrayList, and
 * that result list is what the adapter shows and what a click indexes. A tap first checks the
 * audio and location permissions. If they are granted, it opens SYCallingActivity with the
 * contact's number, name and photo URI; otherwise it only requests them. Like other screens,
 * onResume makes this activity the shared connection handler and closes it when jalvolorPhoneCardN
 * equals 2.
 */
package jalvolor.diwushikong.sytiantongcontrollerproject.Activity.SearchActivty;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

import jalvolor.diwushikong.sytiantongcontrollerproject.Activity.SYCallingActivity;
import jalvolor.diwushikong.sytiantongcontrollerproject.Activity.SYPhoneUserActivity;
import jalvolor.diwushikong.sytiantongcontrollerproject.Ble_HFP.SYBleSingMangerUtils;
import jalvolor.diwushikong.sytiantongcontrollerproject.R;
import jalvolor.diwushikong.sytiantongcontrollerproject.SIngleMangerPhoneUser;
import jalvolor.diwushikong.sytiantongcontrollerproject.SYAdpter.SYPhoneUserListViewAdpter;
import jalvolor.diwushikong.sytiantongcontrollerproject.SYCheckSelfPermission;
import jalvolor.diwushikong.sytiantongcontrollerproject.View.SYAnmotion;

/**
 * 联系人搜索 (通话): 按姓名或号码过滤, 点击联系人打开拨号界面.
 */
public class UserSearchInfoActivity extends AppCompatActivity {
    private ImageView imageView_back;
    private EditText inputIphone;
    private ListView listView;

    private SYPhoneUserListViewAdpter adapter;
    /**
     * Source list searched on each keystroke; it is either the singleton's own list or a copy of
     * it, chosen in onCreate.
     */
    public ArrayList<SYPhoneUserActivity.SYPhoneUserModel> arrayList = new ArrayList<>();
    /**
     * Current results; cleared and refilled in place on every text change and also passed to the
     * adapter as its data.
     */
    public ArrayList<SYPhoneUserActivity.SYPhoneUserModel> arrayList_search = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_utils_search_info);
        initUI();
        // Once the singleton has finished reading contacts, its list is shared by reference.
        if (SIngleMangerPhoneUser.sharedCenter().isFinshedRedFlg) {
            arrayList = SIngleMangerPhoneUser.sharedCenter().arrayList;
        } else {
            // While reading is not finished, the singleton's current entries are copied instead.
            // Contacts added to the singleton after this point are not searched.
            for (SYPhoneUserActivity.SYPhoneUserModel model : SIngleMangerPhoneUser.sharedCenter().arrayList) {
                arrayList.add(model);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Replaces any handler set by a previous screen so that this one closes itself when the
        // state value becomes 2.
        SYBleSingMangerUtils.sharedCenter().onTianTongConnectBlock = new SYBleSingMangerUtils.OnTianTongConnectBlock() {
            @Override
            public void message_tiantongStateChange() {
                if (SYBleSingMangerUtils.sharedCenter().jalvolorPhoneCardN == 2) {
                    finish();
                }
            }
        };
    }

    private void initUI() {
        imageView_back = (ImageView) findViewById(R.id.image_backId);
        imageView_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        listView = (ListView) findViewById(R.id.listViewId);
        // The list starts empty. Nothing is shown until the user types, because seachInfo is the
        // only place that fills the adapter.
        adapter = new SYPhoneUserListViewAdpter(this, new ArrayList<SYPhoneUserActivity.SYPhoneUserModel>());
        listView.setAdapter(adapter);
        final Context context = this;
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SYAnmotion.animScaleIn(view);
                // Without recording and location permission the tap only requests them and no call
                // starts. The user must tap again after granting.
                if (!SYCheckSelfPermission.checkSelfPermission_recodeAndGps(context)) {
                    SYCheckSelfPermission.getAudioAndGPS(context, UserSearchInfoActivity.this);
                } else {
                    // Indexes the search results, not arrayList, because the adapter shows
                    // arrayList_search.
                    SYPhoneUserActivity.SYPhoneUserModel obj = arrayList_search.get(position);
                    Intent intent = new Intent();
                    intent.setClass(context, SYCallingActivity.class);
                    intent.putExtra("phoneNumber", obj.phoneNumber);
                    intent.putExtra("userName", obj.userName);
                    intent.putExtra("image", obj.photoUriString);
                    startActivity(intent);
                }
            }
        });

        inputIphone = (EditText) findViewById(R.id.inputIphoneId);
        inputIphone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after every edit, including deletions, so the results always match the
                // whole current text.
                seachInfo(s.toString());
            }
        });
    }

    /**
     * An empty query leaves the results empty rather than listing everyone. Matching is a
     * case-sensitive substring test on number or name; for example "138" keeps every contact whose
     * number contains 138.
     */
    private void seachInfo(String info) {
        arrayList_search.clear();
        if (info.length() > 0) {
            for (SYPhoneUserActivity.SYPhoneUserModel model : arrayList) {
                if (model.phoneNumber.contains(info) || model.userName.contains(info)) {
                    arrayList_search.add(model);
                }
            }
        }
        adapter.setDataList(arrayList_search);
        adapter.notifyDataSetChanged();
    }
}
