/*
 * Filters the shared phone-user list by typed text and returns the tapped contact through
 * UtilsSingle's callback. onCreate fills arrayList from SIngleMangerPhoneUser's shared center.
 * Each text change calls seachInfo, which rebuilds arrayList_search and hands it to the adapter
 * through showUI. A row tap reads arrayList_search at the tapped position, so that list must stay
 * in step with what the adapter shows.
 */
package jalvolor.diwushikong.sytiantongcontrollerproject.Activity.UtilsActivity;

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

import jalvolor.diwushikong.sytiantongcontrollerproject.Activity.SYPhoneUserActivity;
import jalvolor.diwushikong.sytiantongcontrollerproject.R;
import jalvolor.diwushikong.sytiantongcontrollerproject.SIngleMangerPhoneUser;
import jalvolor.diwushikong.sytiantongcontrollerproject.SYAdpter.SYPhoneUserListViewAdpter;
import jalvolor.diwushikong.sytiantongcontrollerproject.View.SYAnmotion;

public class UtilsSearchInfoActivity extends AppCompatActivity {
    private ImageView imageView_back;
    private EditText inputIphone;
    private ListView listView;

    private SYPhoneUserListViewAdpter adapter;
    public ArrayList<SYPhoneUserActivity.SYPhoneUserModel> arrayList = new ArrayList<>();
    public ArrayList<SYPhoneUserActivity.SYPhoneUserModel> arrayList_search = new ArrayList<>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_utils_search_info);
        initUI();

        // With isFinshedRedFlg set, the shared list object itself is used; otherwise its current
        // entries are copied into this screen's own list, so later additions to the shared list
        // are not seen here.
        if (SIngleMangerPhoneUser.sharedCenter().isFinshedRedFlg) {
            arrayList = SIngleMangerPhoneUser.sharedCenter().arrayList;
        } else {
            for (SYPhoneUserActivity.SYPhoneUserModel model : SIngleMangerPhoneUser.sharedCenter().arrayList) {
                arrayList.add(model);
            }
        }
    }

    private void initUI() {
        imageView_back = (ImageView) findViewById(R.id.image_backId);
        imageView_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        initListView();

        inputIphone = (EditText)findViewById(R.id.inputIphoneId);
        inputIphone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                seachInfo(s.toString());
            }
        });
    }

    private void initListView() {
        listView = (ListView) findViewById(R.id.listViewId);
        // The adapter starts empty, so no rows show until some text is typed.
        adapter = new SYPhoneUserListViewAdpter(UtilsSearchInfoActivity.this, new ArrayList<SYPhoneUserActivity.SYPhoneUserModel>());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SYAnmotion.animScaleIn(view);
                // Without a registered callback the tap only animates and the screen stays open.
                if (UtilsSingle.sharedCenter().onSelectUserPhoneBlock != null) {
                    SYPhoneUserActivity.SYPhoneUserModel model = arrayList_search.get(position);
                    UtilsSingle.sharedCenter().onSelectUserPhoneBlock.callBack(model);
                    // Finishes the static instance of UtilsPhoneUserActivity as well as this
                    // screen, so both close after a pick.
                    UtilsPhoneUserActivity.instance.finish();
                    finish();
                }
            }
        });
    }

    private void showUI() {
        // This is called from afterTextChanged on the UI thread, where runOnUiThread runs the
        // block at once.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.setDataList(arrayList_search);
                adapter.notifyDataSetChanged();
            }
        });
    }

    private void seachInfo(String info) {
        arrayList_search.clear();
        // Empty input leaves the result list empty, so clearing the box clears the list rather
        // than showing everyone.
        if (info.length() > 0) {
            for (SYPhoneUserActivity.SYPhoneUserModel model : arrayList) {
                // Plain case-sensitive substring match on either field, e.g. "138" matches the
                // phone number "13800001111".
                if (model.phoneNumber.contains(info) || model.userName.contains(info)) {
                    arrayList_search.add(model);
                }
            }
        }
        showUI();
    }

}
