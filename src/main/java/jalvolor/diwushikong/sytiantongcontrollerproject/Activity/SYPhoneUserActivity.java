/*
 * Lists the phone's contacts in an alphabetical ListView with a letter sidebar, a search button,
 * and a tap-to-call action that opens SYCallingActivity. Contacts come from the shared
 * SIngleMangerPhoneUser store: the store's list is used directly when its reading is finished,
 * otherwise a sorted copy is made on a background thread, or the store loads after a contacts
 * grant with code 5. Each of these paths replaces arrayList and then calls showUI, which pushes
 * the list to the adapter on the main thread. While the page is resumed, it also closes itself
 * when a state change reported by SYBleSingMangerUtils leaves jalvolorPhoneCardN at 2.
 */
package jalvolor.diwushikong.sytiantongcontrollerproject.Activity;

import android.app.Activity;
import android.content.Context;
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

import jalvolor.diwushikong.sytiantongcontrollerproject.Activity.SearchActivty.UserSearchInfoActivity;
import jalvolor.diwushikong.sytiantongcontrollerproject.Activity.UtilsActivity.SYSideBar;
import jalvolor.diwushikong.sytiantongcontrollerproject.Activity.UtilsActivity.Utils.ContactUtils;
import jalvolor.diwushikong.sytiantongcontrollerproject.Activity.UtilsActivity.Utils.FirstLetterUtils;
import jalvolor.diwushikong.sytiantongcontrollerproject.Ble_HFP.SYBleSingMangerUtils;
import jalvolor.diwushikong.sytiantongcontrollerproject.R;
import jalvolor.diwushikong.sytiantongcontrollerproject.SIngleMangerPhoneUser;
import jalvolor.diwushikong.sytiantongcontrollerproject.SYAdpter.SYPhoneUserListViewAdpter;
import jalvolor.diwushikong.sytiantongcontrollerproject.SYCheckSelfPermission;
import jalvolor.diwushikong.sytiantongcontrollerproject.View.SYAnmotion;

public class SYPhoneUserActivity extends AppCompatActivity{
    private ImageView imageView_back;
    private ImageView searchImage;
    /**
     * Background loader, started by onCreate only when the shared store has not finished reading.
     * onPause interrupts it if it is still alive.
     */
    private Thread thread;
    private SYSideBar sideBar;
    private ListView listView;
    private KProgressHUD hud;
    /**
     * The sidebar clears this flag just before calling setSelection, so the onScroll that the jump
     * triggers does not overwrite the letter the user touched. onScroll sets it back to true every
     * time, so exactly one callback is skipped.
     */
    private boolean isScrollflg = true;
    private SYPhoneUserListViewAdpter adapter;
    /**
     * The click, scroll and sidebar handlers all index into this list. It is replaced as a whole
     * rather than edited, then handed to the adapter through showUI.
     */
    public ArrayList<SYPhoneUserModel> arrayList = new ArrayList<>();
    /**
     * Only permission results carrying this code are handled in onRequestPermissionsResult.
     */
    private static final int PERMISSION_REQUEST_CODE_phoneUser = 5;

    @Override
    protected void onResume() {
        super.onResume();
        // Reinstalled on every resume, which replaces whatever handler the shared instance held
        // before, so only the page most recently resumed receives the state changes.
        SYBleSingMangerUtils.sharedCenter().onTianTongConnectBlock = new SYBleSingMangerUtils.OnTianTongConnectBlock() {
            @Override
            public void message_tiantongStateChange() {
                if( SYBleSingMangerUtils.sharedCenter().jalvolorPhoneCardN == 2 ){
                    finish();
                }
            }
        };
    }

    @Override
    public void onPause(){
        if( thread != null && thread.isAlive()){
            thread.interrupt();
        }

        super.onPause();// always the last
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_syphone_user);
        // initUI must come first, because it creates the adapter that showUI writes to.
        initUI();
        if( SYCheckSelfPermission.checkSelfPermission_phoneUser(this)){
            // If the shared store is already fully read, its list is used as is. Otherwise a
            // background thread copies the current entries into a new list and sorts the copy, so
            // neither the shared list nor the list the adapter shows changes on that thread.
            if( SIngleMangerPhoneUser.sharedCenter().isFinshedRedFlg == true){
                arrayList = SIngleMangerPhoneUser.sharedCenter().arrayList;
                showUI();
            }else{
                thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        ArrayList<SYPhoneUserModel> copyList = new ArrayList<>(SIngleMangerPhoneUser.sharedCenter().arrayList);
                        ContactUtils.sortContacts(copyList);
                        arrayList = copyList;
                        showUI();
                    }
                });
                thread.start();
            }
        }
        // Called whether or not the check above passed. Any list filling that follows a contacts
        // grant with code 5 happens in onRequestPermissionsResult.
        permission();
    }
    private void initUI(){
        imageView_back = findViewById(R.id.image_backId);
        imageView_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        hud = KProgressHUD.create(this);
        hud.setLabel("正在导入联系人");
        sideBar = findViewById(R.id.sideBar);
        // Scans from the top for the first contact whose first-letter key equals the touched
        // letter. With entries A, B, M, M, touching M selects index 2. If nothing matches, the
        // list does not move and the flag stays set.
        sideBar.setOnTouchingLetterChangedListener(s -> {
            // 在字母表变化时更新列表项位置
            for (int i = 0; i < arrayList.size(); i++) {
                String firstLetter = FirstLetterUtils.getFirstLetters(arrayList.get(i).userName);
                if (firstLetter.equals(s)) {
                    isScrollflg = false;
                    listView.setSelection(i);
                    break;
                }
            }
        });

        initListView();

        Context context = this;
        searchImage = findViewById(R.id.imageView);
        searchImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(context,UserSearchInfoActivity.class);
                SYPhoneUserActivity.this.startActivity(intent);
            }
        });

    }
    private void initListView(){
        listView = findViewById(R.id.listViewId);
        adapter = new SYPhoneUserListViewAdpter(this, new ArrayList<SYPhoneUserModel>());
        listView.setAdapter(adapter);
        Context context = SYPhoneUserActivity.this;
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SYAnmotion.animScaleIn(view);
                //申请定位权限
                if( SYCheckSelfPermission.checkSelfPermission_recodeAndGps(context) == false ){
                    SYCheckSelfPermission.getAudioAndGPS(context,(Activity)context);
                }else{
                    SYPhoneUserModel obj = arrayList.get( position );
                    Intent intent = new Intent();
                    intent.setClass(context, SYCallingActivity.class);
                    // The call screen receives the tapped entry under the extras phoneNumber,
                    // userName and image.
                    intent.putExtra("phoneNumber",obj.phoneNumber);
                    intent.putExtra("userName", obj.userName );
                    intent.putExtra("image",obj.photoUriString);
                    SYPhoneUserActivity.this.startActivity(intent);
                }
            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (isScrollflg) {
                    // The size check keeps get(firstVisibleItem) from running on an empty list,
                    // since onScroll also fires before any contacts are loaded.
                    if( arrayList.size() > 0 ){
                        // 在列表滚动时更新字母表位置
                        String firstLetter = FirstLetterUtils.getFirstLetters(arrayList.get(firstVisibleItem).userName);
                        sideBar.setSelectedLetter(firstLetter);
                    }
                }
                isScrollflg = true;
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }
        });
        // Shows the list as it stands at this point, which stays empty until one of the load paths
        // replaces arrayList.
        showUI();
    }
    /**
     * Posts the adapter update to the main thread, so it can be called from the loader thread and
     * from the store's completion callback alike.
     */
    private void showUI(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.setDataList(arrayList);
                adapter.notifyDataSetChanged();
            }
        });
    }
    private void permission(){
        SYCheckSelfPermission.getPhoneUser(this,this);
    }
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == PERMISSION_REQUEST_CODE_phoneUser) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if( hud != null ){
                    hud.show();
                }
                // The progress HUD is shown before loading starts and dismissed inside the
                // callback. The callback then takes the store's list itself rather than a copy and
                // displays it.
                SIngleMangerPhoneUser.sharedCenter().getUserBooksData_thread_ByBlock(this, new SIngleMangerPhoneUser.OnFinshBlock() {
                    @Override
                    public void callBack() {
                        arrayList = SIngleMangerPhoneUser.sharedCenter().arrayList;
                        //显示UI
                        if( hud != null ){
                            hud.dismiss();
                        }
                        showUI();
                    }
                });
            } else {
                Toast.makeText(this, "通信录权限被拒绝,请到系统设置中打开该权限", Toast.LENGTH_SHORT).show();
            }
        }
    }
    /**
     * Holds one contact. All three fields start as empty strings rather than null.
     */
    public static class SYPhoneUserModel{
        public String userName = "";
        public String photoUriString= "";
        public String phoneNumber= "";
    }
}
