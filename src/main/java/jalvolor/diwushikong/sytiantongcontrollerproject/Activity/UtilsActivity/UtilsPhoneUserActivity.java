/*
 * Lets the user pick a contact for a message from a list with a letter side bar and a search
 * screen. A tapped contact is passed to UtilsSingle's onSelectUserPhoneBlock, and then the screen
 * closes. Data comes from SIngleMangerPhoneUser in one of three ways: its finished list directly,
 * a sorted copy made on a worker thread, or a fresh load after the contacts permission is granted.
 * The side bar and list scrolling keep each other in step through isScrollflg. The static instance
 * field holds the live screen so that UtilsSearchInfoActivity can close it.
 */
package jalvolor.diwushikong.sytiantongcontrollerproject.Activity.UtilsActivity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.kaopiz.kprogresshud.KProgressHUD;

import java.util.ArrayList;

import jalvolor.diwushikong.sytiantongcontrollerproject.Activity.SYPhoneUserActivity;
import jalvolor.diwushikong.sytiantongcontrollerproject.Activity.UtilsActivity.Utils.ContactUtils;
import jalvolor.diwushikong.sytiantongcontrollerproject.Activity.UtilsActivity.Utils.FirstLetterUtils;
import jalvolor.diwushikong.sytiantongcontrollerproject.R;
import jalvolor.diwushikong.sytiantongcontrollerproject.SIngleMangerPhoneUser;
import jalvolor.diwushikong.sytiantongcontrollerproject.SYAdpter.SYPhoneUserListViewAdpter;
import jalvolor.diwushikong.sytiantongcontrollerproject.SYCheckSelfPermission;
import jalvolor.diwushikong.sytiantongcontrollerproject.View.SYAnmotion;

/**
 * 选择联系人 (短信): 联系人列表带字母索引和搜索, 点击后通过 UtilsSingle 把联系人交回并关闭.
 */
public class UtilsPhoneUserActivity extends AppCompatActivity {
    /** 搜索界面选中联系人后用它关闭本界面 */
    public static UtilsPhoneUserActivity instance;

    private SYSideBar sideBar;
    private ListView listView;
    private KProgressHUD hud;
    /**
     * Set to false when the side bar moves the list, so the next onScroll does not overwrite the
     * letter the user just touched; that onScroll sets it back to true.
     */
    private boolean isScrollflg = true;
    private SYPhoneUserListViewAdpter adapter;
    public ArrayList<SYPhoneUserActivity.SYPhoneUserModel> arrayList = new ArrayList<>();
    /**
     * Must equal the contacts request code used by SYCheckSelfPermission.getPhoneUser (5), or the
     * grant result below is never matched.
     */
    private static final int PERMISSION_REQUEST_CODE_phoneUser = 5;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before any other setup so the search screen can reach this activity as soon as it
        // exists.
        instance = this;
        setContentView(R.layout.activity_syphone_user);
        initUI();
        // Without contacts permission the list stays empty until onRequestPermissionsResult loads
        // it.
        if (SYCheckSelfPermission.checkSelfPermission_phoneUser(this)) {
            if (SIngleMangerPhoneUser.sharedCenter().isFinshedRedFlg) {
                arrayList = SIngleMangerPhoneUser.sharedCenter().arrayList;
                showUI();
            } else {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Sorts a copy so the singleton's own list is not reordered while its load
                        // is still in progress.
                        ArrayList<SYPhoneUserActivity.SYPhoneUserModel> list = new ArrayList<>(SIngleMangerPhoneUser.sharedCenter().arrayList);
                        ContactUtils.sortContacts(list);
                        // Assigned on the worker thread; showUI then posts the adapter update to
                        // the UI thread.
                        arrayList = list;
                        showUI();
                    }
                }).start();
            }
        } else {
            // Requests READ_CONTACTS; the result returns to onRequestPermissionsResult with code
            // 5.
            SYCheckSelfPermission.getPhoneUser(this, this);
        }
    }

    @Override
    protected void onDestroy() {
        // Clears the static only if it still points to this instance, so a newer instance that
        // already replaced it is not lost.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    private void initUI() {
        ImageView imageView_back = findViewById(R.id.image_backId);
        imageView_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        hud = KProgressHUD.create(this);
        hud.setLabel("正在导入联系人");
        sideBar = findViewById(R.id.sideBar);
        // Jumps to the first contact whose name's first letter equals the touched label; if none
        // matches, the list does not move.
        sideBar.setOnTouchingLetterChangedListener(s -> {
            for (int i = 0; i < arrayList.size(); i++) {
                if (FirstLetterUtils.getFirstLetters(arrayList.get(i).userName).equals(s)) {
                    isScrollflg = false;
                    listView.setSelection(i);
                    break;
                }
            }
        });
        ImageView searchImage = findViewById(R.id.imageView);
        searchImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(UtilsPhoneUserActivity.this, UtilsSearchInfoActivity.class);
                startActivity(intent);
            }
        });

        listView = findViewById(R.id.listViewId);
        adapter = new SYPhoneUserListViewAdpter(this, new ArrayList<SYPhoneUserActivity.SYPhoneUserModel>());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SYAnmotion.animScaleIn(view);
                // The selection handler is optional; without one the tap only closes the screen.
                if (UtilsSingle.sharedCenter().onSelectUserPhoneBlock != null) {
                    UtilsSingle.sharedCenter().onSelectUserPhoneBlock.callBack(arrayList.get(position));
                }
                finish();
            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Highlights the letter of the top visible contact; the size check avoids indexing
                // past the end while the list is empty or being replaced.
                if (isScrollflg && arrayList.size() > firstVisibleItem) {
                    sideBar.setSelectedLetter(FirstLetterUtils.getFirstLetters(arrayList.get(firstVisibleItem).userName));
                }
                isScrollflg = true;
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }
        });
    }

    /**
     * Posts to the UI thread because it is called from worker threads and from the contacts-load
     * callback as well as the main thread.
     */
    private void showUI() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.setDataList(arrayList);
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked; with a single requested permission that is
        // READ_CONTACTS.
        if (requestCode == PERMISSION_REQUEST_CODE_phoneUser) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                hud.show();
                // Shows the progress indicator while the singleton reloads contacts. The callback
                // then adopts the singleton's list without sorting it here, hides the indicator
                // and refreshes the list.
                SIngleMangerPhoneUser.sharedCenter().getUserBooksData_thread_ByBlock(this, new SIngleMangerPhoneUser.OnFinshBlock() {
                    @Override
                    public void callBack() {
                        arrayList = SIngleMangerPhoneUser.sharedCenter().arrayList;
                        hud.dismiss();
                        showUI();
                    }
                });
            } else {
                Toast.makeText(this, "通信录权限被拒绝,请到系统设置中打开该权限", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
