/*
 * Lists phone contacts with an alphabet side bar and opens a call screen when a contact is tapped.
 * Contacts come from the SIngleMangerPhoneUser singleton. If it has already finished reading, its
 * list is reused directly; otherwise its current list is copied and sorted on a worker thread, or
 * loaded through the singleton behind a progress HUD once READ_CONTACTS is granted. On every path
 * the arrayList field is replaced as a whole and pushed to the adapter through showUI. While
 * resumed, the fragment also listens for device state changes from the BLE manager and can close
 * its host activity.
 */
package jalvolor.diwushikong.sytiantongcontrollerproject.Activity.HistoryActivity;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.kaopiz.kprogresshud.KProgressHUD;

import java.util.ArrayList;

import jalvolor.diwushikong.sytiantongcontrollerproject.Activity.SYCallingActivity;
import jalvolor.diwushikong.sytiantongcontrollerproject.Activity.SYPhoneUserActivity;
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

public class SYPhoneUserFragment extends Fragment {
    /**
     * Backs both the adapter and the side bar lookups; code assigns a new list instead of editing
     * this one, and showUI must run after each assignment for the list view to follow.
     */
    public ArrayList<SYPhoneUserActivity.SYPhoneUserModel> arrayList =
            new ArrayList<SYPhoneUserActivity.SYPhoneUserModel>();
    private SYPhoneUserListViewAdpter adapter;
    private ListView listView;
    private SYSideBar sideBar;
    /**
     * Set false when a side bar tap scrolls the list, so the onScroll that setSelection triggers
     * does not move the highlight off the tapped letter.
     */
    private boolean isScrollflg = true;
    private KProgressHUD hud;
    private Thread thread;
    private ImageView imageView_back,searchImage;

    @Override
    public void onResume() {
        super.onResume();

        // Installed on every resume, replacing whatever block was in the shared field. When
        // jalvolorPhoneCardN reads 2 the host activity is finished; other values are ignored.
        SYBleSingMangerUtils.sharedCenter().onTianTongConnectBlock = new SYBleSingMangerUtils.OnTianTongConnectBlock() {
            @Override
            public void message_tiantongStateChange() {
                int customN = SYBleSingMangerUtils.sharedCenter().jalvolorPhoneCardN;
                if(customN==2){
                    getActivity().finish();
                }
            }
        };
    }

    @Override
    public void onPause() {
        // Interrupts the sort worker only if one was started and is still running.
        if(thread!=null&&thread.isAlive()){
            this.thread.interrupt();
        }
        super.onPause();
    }

    private View view;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Activity activity = getActivity();
        // view must be assigned before initUI, which looks every widget up from it.
        view=inflater.inflate(R.layout.activity_syphone_user,container,false);
        initUI();
        // Without contact permission nothing loads here; the list stays empty until
        // onRequestPermissionsResult loads it after the request made in onCreate.
        if(SYCheckSelfPermission.checkSelfPermission_phoneUser(activity)) {
            if (SIngleMangerPhoneUser.sharedCenter().isFinshedRedFlg) {//发现上一次已经读取完毕
                arrayList = SIngleMangerPhoneUser.sharedCenter().arrayList;
                showUI();
            } else {
                //应该放在子线程上去读取数据, 复制到新的列表, 适配器正在显示的列表不在子线程改动
                this.thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        ArrayList<SYPhoneUserActivity.SYPhoneUserModel> copyList = new ArrayList<>(SIngleMangerPhoneUser.sharedCenter().arrayList);
                        ContactUtils.sortContacts(copyList);//排序
                        // The field switches to the sorted copy in one assignment, so the list on
                        // screen keeps its old contents until showUI swaps it in on the UI thread.
                        arrayList = copyList;
                        showUI();
                    }
                });
                thread.start();
            }
        }
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The request is made before the view exists; its answer arrives in
        // onRequestPermissionsResult.
        permission();
    }

    private void initUI(){
        Context context = getActivity();
        imageView_back = view.findViewById(R.id.image_backId);
        imageView_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
        // The HUD is only created here; it is shown later, once the contact permission is granted.
        hud = KProgressHUD.create(getActivity());
        hud.setLabel("正在导入联系人");

        sideBar = (SYSideBar) view.findViewById(R.id.sideBar);
        sideBar.setOnTouchingLetterChangedListener(s -> {
            // Linear search for the first contact whose initial equals the tapped letter; for a
            // letter with no contact the loop ends without scrolling.
            for (int i = 0; i < arrayList.size(); i++) {
                String inde= FirstLetterUtils.getFirstLetters(arrayList.get(i).userName);
                if(inde.equals(s)){
                    isScrollflg = false;
                    listView.setSelection(i);
                    break;
                }
            }
        });
        initListView();
        searchImage = view.findViewById(R.id.imageView);
        searchImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(context, UserSearchInfoActivity.class);
                startActivity(intent);
            }
        });
    }

    private void initListView(){
        Context context = getActivity();
        Activity activity = getActivity();
        listView = (ListView) view.findViewById(R.id.listViewId);
        // Starts with an empty list so the view is valid before contacts load; the showUI call at
        // the end of this method supplies the real data.
        adapter = new SYPhoneUserListViewAdpter(context,new ArrayList<>());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,long id)
            {
                //点击事情
                SYAnmotion.animScaleIn(view);
                // Without recording and location permission, a tap only requests them and returns,
                // so the user must tap again after granting.
                if(SYCheckSelfPermission.checkSelfPermission_recodeAndGps(context)){
                    //有权限
                }else{
                    SYCheckSelfPermission.getAudioAndGPS(context,activity);
                    return;
                }
                // position indexes arrayList directly, which matches the adapter's rows as long as
                // showUI has pushed the current list.
                SYPhoneUserActivity.SYPhoneUserModel userModel = arrayList.get(position);
                Intent intent = new Intent();
                //跳转到拨打电话界面
                intent.setClass(context, SYCallingActivity.class);
                intent.putExtra("phoneNumber",userModel.phoneNumber);
                intent.putExtra("userName",userModel.userName);
                intent.putExtra("image",userModel.photoUriString);
                startActivity(intent);
            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                //设置右边导航栏选中效果
                if (isScrollflg) {
                    if (arrayList.size() > 0) {
                        // Highlights the initial of the top visible row; the size check guards the
                        // get, since firstVisibleItem is 0 on an empty list.
                        String inde= FirstLetterUtils.getFirstLetters(arrayList.get(firstVisibleItem).userName);
                        sideBar.setSelectedLetter(inde);
                    }
                }
                // Reset after every scroll event, so the suppression from a side bar tap lasts for
                // one event.
                isScrollflg = true;
            }
        });
        showUI();
    }

    /**
     * Every list update goes through here so that callers on worker threads can use it; once the
     * fragment is detached there is no activity and nothing to update.
     */
    private void showUI(){
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.setDataList(arrayList);
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Matched in onRequestPermissionsResult to pick out the contacts request.
     */
    private static final int PERMISSION_REQUEST_CODE_phoneUser = 5;
    private void permission(){
        Activity activity = getActivity();
        if (ContextCompat.checkSelfPermission(activity,
                Manifest.permission.READ_CONTACTS)!= PackageManager.PERMISSION_GRANTED){
            // Called on the fragment, so the result is delivered to this fragment's
            // onRequestPermissionsResult.
            requestPermissions(new String[]{Manifest.permission.READ_CONTACTS},PERMISSION_REQUEST_CODE_phoneUser);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if(requestCode==PERMISSION_REQUEST_CODE_phoneUser){
            // An empty grantResults, as when the request is cancelled, counts as a denial and
            // shows the toast.
            if(grantResults.length>0&&grantResults[0]== PackageManager.PERMISSION_GRANTED){
                if (hud !=null){
                    hud.show();//按理说进来不会为空
                }
                SIngleMangerPhoneUser.sharedCenter().getUserBooksData_thread_ByBlock(getActivity(), new SIngleMangerPhoneUser.OnFinshBlock() {
                    @Override
                    public void callBack() {
                        // Takes the singleton's list as it is, without the copy and sort done in
                        // onCreateView.
                        arrayList = SIngleMangerPhoneUser.sharedCenter().arrayList;
                        if(hud!=null){
                            hud.dismiss();
                        }
                        showUI();
                    }
                });
            }else{
                Toast.makeText(getActivity(),"通信录权限被拒绝,请到系统设置中打开该权限", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
