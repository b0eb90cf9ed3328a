/*
 * Shows the message home list with one row per phone number, loaded from
 * MessageManger.getHomeMessages, and opens SYInfoMessageActivity from two places. The add button
 * opens it with no extras, and a row opens it with that row's phone and messageInfoURL_key. Each
 * onResume reloads the list and installs this screen as the handler on two shared singletons,
 * replacing any handler set there before. A new-message callback reloads the list again. A
 * connection-state change closes the screen when SYBleSingMangerUtils reports jalvolorPhoneCardN
 * equal to 2.
 */
package jalvolor.diwushikong.sytiantongcontrollerproject.Activity.MessageActivity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

import jalvolor.diwushikong.sytiantongcontrollerproject.Ble_HFP.SYBleSingMangerUtils;
import jalvolor.diwushikong.sytiantongcontrollerproject.MessageSPTool.MessageManger;
import jalvolor.diwushikong.sytiantongcontrollerproject.MessageSPTool.MessageModel;
import jalvolor.diwushikong.sytiantongcontrollerproject.MessageSPTool.SYSingleMessageRecveBlock;
import jalvolor.diwushikong.sytiantongcontrollerproject.R;
import jalvolor.diwushikong.sytiantongcontrollerproject.SYAdpter.SYMessageHomeListViewAdpter;
import jalvolor.diwushikong.sytiantongcontrollerproject.View.SYAnmotion;

/**
 * 短信列表: 每个号码一行最新短信, 点击进入会话, 右上角写新短信.
 */
public class SYMessageActivity extends AppCompatActivity {
    private ListView listView;
    private SYMessageHomeListViewAdpter adapter;
    /**
     * Replaced wholesale by each reload, not mutated. The click handler reads this field, so it
     * must stay the same list that was last handed to the adapter.
     */
    private ArrayList<MessageModel> arrayList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_symessage);

        ImageView imageView_back = findViewById(R.id.image_backId);
        imageView_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ImageView imageView_add = findViewById(R.id.image_addMessageId);
        imageView_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SYAnmotion.animScaleIn(v);
                Intent intent = new Intent();
                intent.setClass(SYMessageActivity.this, SYInfoMessageActivity.class);
                startActivity(intent);
            }
        });

        listView = findViewById(R.id.listViewId);
        // The adapter starts with the empty list. Rows appear only after reflshDataUI runs in
        // onResume.
        adapter = new SYMessageHomeListViewAdpter(this, arrayList);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SYAnmotion.animScaleIn(view);
                // Position indexes arrayList, which matches the adapter only because reflshDataUI
                // assigns the field and the adapter data in the same UI-thread step.
                MessageModel model = arrayList.get(position);
                Intent intent = new Intent();
                intent.setClass(SYMessageActivity.this, SYInfoMessageActivity.class);
                intent.putExtra("phone", model.phone);
                intent.putExtra("messageInfoURL_key", model.messageInfoURL_key);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads on every return to the screen, so messages saved while another activity was in
        // front show up without a separate callback.
        reflshDataUI();
        // 收到新短信时刷新列表
        SYSingleMessageRecveBlock.sharedCenter().syRecvMessageBlock = new SYSingleMessageRecveBlock.SYRecvMessageBlock() {
            @Override
            public void callBack(String phone) {
                reflshDataUI();
            }
        };
        // Overwrites whatever connection handler the previous screen set; the handler stays
        // pointing at this activity until another screen replaces it.
        SYBleSingMangerUtils.sharedCenter().onTianTongConnectBlock = new SYBleSingMangerUtils.OnTianTongConnectBlock() {
            @Override
            public void message_tiantongStateChange() {
                // Any state change with a value other than 2 leaves the screen open.
                if (SYBleSingMangerUtils.sharedCenter().jalvolorPhoneCardN == 2) {
                    finish();
                }
            }
        };
    }

    private void reflshDataUI() {
        // The receive callback may fire off the main thread, so the reload and adapter update are
        // posted to the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Each reload builds a new MessageManger and takes a fresh list, replacing the
                // field rather than merging into it.
                arrayList = new MessageManger().getHomeMessages(SYMessageActivity.this);
                adapter.setDataList(arrayList);
                adapter.notifyDataSetChanged();
            }
        });
    }
}
