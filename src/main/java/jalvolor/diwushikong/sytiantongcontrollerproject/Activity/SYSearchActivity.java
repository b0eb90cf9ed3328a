/*
 * Lists nearby Bluetooth devices found through the shared manager and connects to the one the user
 * taps. onResume sets the search flag, registers the connect and satellite callbacks, and starts
 * findBle, which starts itself again each time a scan round times out. Found devices are kept in
 * two parallel lists: SearchResult entries shown by the adapter, and SYFindBleModel entries that
 * carry the time each device was last seen. removeBleUI drops devices not seen for more than ten
 * seconds. The screen closes on a successful connection, on a tap on the device already connected,
 * or on a satellite change with jalvolorPhoneCardN equal to 2.
 */
package jalvolor.diwushikong.sytiantongcontrollerproject.Activity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.inuker.bluetooth.library.search.SearchResult;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.util.ArrayList;

import jalvolor.diwushikong.sytiantongcontrollerproject.Ble_HFP.SYBleSingMangerUtils;
import jalvolor.diwushikong.sytiantongcontrollerproject.Ble_HFP.SYFindBleModel;
import jalvolor.diwushikong.sytiantongcontrollerproject.R;
import jalvolor.diwushikong.sytiantongcontrollerproject.SYAdpter.SYSearchListViewAdpter;
import jalvolor.diwushikong.sytiantongcontrollerproject.SYCheckSelfPermission;
import jalvolor.diwushikong.sytiantongcontrollerproject.SYSingleManger;
import jalvolor.diwushikong.sytiantongcontrollerproject.View.SYAnmotion;

public class SYSearchActivity extends AppCompatActivity {
    private ImageView imageView_back;
    private ListView listView;

    /**
     * The two lists are filled and pruned together: arrayList is handed to the adapter, and
     * arrayList_findBleModel adds the last-seen time for each entry.
     */
    private ArrayList<SearchResult> arrayList = new ArrayList<>();
    private ArrayList<SYFindBleModel> arrayList_findBleModel = new ArrayList<>();
    private SYSearchListViewAdpter adapter;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sysearch);

        imageView_back = findViewById(R.id.image_backId);
        imageView_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stops scanning and clears the search flag before closing, so the restart loop in
                // findBle ends.
                SYBleSingMangerUtils.sharedCenter().stopFindBle();
                SYSingleManger.sharedCenter().isSearchActivty_flg = false;
                finish();
            }
        });

        initLinearLayoutShowAndHid();
        initListView();
        hud = KProgressHUD.create(this);

        //回调
        SYBleSingMangerUtils.sharedCenter().onBindFinshedBlock = new SYBleSingMangerUtils.OnBindFinshedBlock() {
            @Override
            public void callBack() {
                hud.show();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The wait runs on a background thread so the UI thread stays free
                            // while the HUD shows. If Bluetooth is off after five seconds, the
                            // system enable request is started, and its answer arrives in
                            // onActivityResult with request code 2.
                            Thread.sleep(5000);
                            hud.dismiss();
                            //检测蓝牙是否打开
                            if (!SYCheckSelfPermission.checkSelfPermission_bleIsEnabled()) {
                                //启动系统蓝牙
                                Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                                activity.startActivityForResult(intent, PERMISSION_REQUEST_CODE_bleopen);
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
        };
    }
    /**
     * Keeps a reference to the activity for the anonymous classes, where this would refer to the
     * inner object.
     */
    private SYSearchActivity activity = this;

    private KProgressHUD hud;

    //showSearchUI
    private void showSearchUI(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // An empty list swaps to the placeholder layout; otherwise the list layout is
                // shown and refreshed.
                if (arrayList.size() > 0) {
                    showLinearLayout();
                    adapter.setDataList(arrayList);

                    String bleMAC = SYBleSingMangerUtils.sharedCenter().loaclSP_readMAC(activity);
                    // The saved device's row is marked selected only when it is in the list and
                    // Bluetooth is connected; in every other case the adapter is simply refreshed.
                    int selectMac_Number = getSelectMac_Number(bleMAC, arrayList);
                    if (selectMac_Number < 0) {
                        adapter.notifyDataSetChanged();
                    } else {
                        if (SYSingleManger.sharedCenter().connectBLE_flg) {
                            adapter.setSelectedPosition(selectMac_Number);
                        } else {
                            adapter.notifyDataSetChanged();
                        }
                    }
                } else {
                    hidLinearLayout();
                }
            }
        });
    }

    //初始化ShowAndHidLayout
    private LinearLayout linearLayout_show;
    private LinearLayout linearLayout_hid;
    private void initLinearLayoutShowAndHid() {
        linearLayout_show = findViewById(R.id.lyshowId);
        linearLayout_hid = findViewById(R.id.lyhidId);
        linearLayout_show.setVisibility(View.GONE);
        linearLayout_hid.setVisibility(View.VISIBLE);
    }

    private void showLinearLayout() {
        linearLayout_show.setVisibility(View.VISIBLE);
        linearLayout_hid.setVisibility(View.GONE);
    }

    private void hidLinearLayout() {
        linearLayout_show.setVisibility(View.GONE);
        linearLayout_hid.setVisibility(View.VISIBLE);
    }
    //end

    private void initListView(){
        listView = findViewById(R.id.listViewId);
        adapter = new SYSearchListViewAdpter(this,new ArrayList<>());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SYAnmotion.animScaleIn(view);
                // position indexes arrayList, the same list passed to the adapter in showSearchUI,
                // so rows and entries match.
                BluetoothDevice device = arrayList.get(position).device;
                //判断是否已连接，自己选择
                if (SYSingleManger.sharedCenter().connectBLE_flg && device.equals(SYSingleManger.sharedCenter().selectBluetoothDevice)) {
                    SYBleSingMangerUtils.sharedCenter().onConnectStateBlock = null;
                    SYBleSingMangerUtils.sharedCenter().stopFindBle();
                    finish();
                } else {
                    SYBleSingMangerUtils.sharedCenter().connectBle(device.getAddress(), activity ,true);
                }
            }
        });
    }

    private void findBle() {
        //开始查找
        SYBleSingMangerUtils.sharedCenter().initAndFindBle(this, "STbox", new SYBleSingMangerUtils.OnFindBleBlock() {
            @Override
            public void addBle(SYFindBleModel device) {
                // Matching uses SearchResult.equals. A new device is added to both lists and the
                // UI is redrawn. A device already listed has its model replaced with the fresh
                // one, which renews its seen time, and then stale entries are pruned.
                if (!arrayList.contains(device.searchResult)) {
                    arrayList.add(device.searchResult);
                    arrayList_findBleModel.add(device);
                    showSearchUI();
                } else {
                    int number = getSearchResult_Number(device, arrayList_findBleModel);
                    if (number != -1) {
                        arrayList_findBleModel.set(number, device);
                    }
                    removeBleUI();
                }
            }

            // On a scan timeout, stale entries are pruned and a new round starts. Scanning keeps
            // going round by round until stopFindBle is called.
            @Override
            public void lookBle() {
                //超时
                removeBleUI();

                //重新启动
                findBle();
            }
        });
    }

    //removeBleUI
    private void removeBleUI() {
        // Time is in whole seconds and is compared with model.time. A device seen at 100 is
        // removed at 111 because 11 is more than 10, and kept at 110.
        long nowTime = System.currentTimeMillis() / 1000;
        ArrayList<SYFindBleModel> removeBleModel = new ArrayList<>();
        ArrayList<SearchResult> removeSearchResult = new ArrayList<>();
        for (SYFindBleModel model: arrayList_findBleModel) {
            if (nowTime - model.time > 10) {
                removeBleModel.add(model);
                removeSearchResult.add(model.searchResult);
            }
        }
        // Entries are collected first and removed afterwards, because removing inside the for-each
        // loop would throw ConcurrentModificationException.
        arrayList_findBleModel.removeAll(removeBleModel);
        arrayList.removeAll(removeSearchResult);
        // The list is redrawn only when at least one entry was removed.
        if (removeSearchResult.size() > 0) {
            showSearchUI();
        }
    }

    //getSearchResult_Number
    private int getSearchResult_Number(SYFindBleModel model, ArrayList<SYFindBleModel> searchResultArrayList) {
        // Returns -1 when the device is not found, and the caller then leaves the list unchanged.
        int number = -1;
        for (int i = 0; i < searchResultArrayList.size(); i++) {
            SYFindBleModel searchResult = searchResultArrayList.get(i);
            if (model.searchResult.equals(searchResult.searchResult)) {
                number = i;
                break;
            }
        }
        return number;
    }

    //getSelectMac_Number
    private int getSelectMac_Number(String mac, ArrayList<SearchResult> searchResultArrayList) {
        int number = -1;
        // An empty saved MAC returns -1 at once, so no row is selected.
        if (mac.length() <= 0) {
            return  number;
        }
        for (int i = 0; i < searchResultArrayList.size(); i++) {
            SearchResult searchResult = searchResultArrayList.get(i);
            if (mac.equals(searchResult.device.getAddress())) {
                number = i;
                break;
            }
        }
        return number;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This flag stays true while the screen is active; it is cleared by the back button, by
        // onDestroy, or when the user refuses to turn on Bluetooth.
        SYSingleManger.sharedCenter().isSearchActivty_flg = true;
        //回调状态
        SYBleSingMangerUtils.sharedCenter().onConnectStateBlock = new SYBleSingMangerUtils.OnConnectStateBlock() {
            @Override
            public void connectState(boolean isConnectSuccess, String mac) {
                if (isConnectSuccess) {
                    SYBleSingMangerUtils.sharedCenter().onConnectStateBlock = null;
                    SYBleSingMangerUtils.sharedCenter().stopFindBle();
                    finish();
                }
            }
        };
        SYBleSingMangerUtils.sharedCenter().onTianTongConnectBlock = new SYBleSingMangerUtils.OnTianTongConnectBlock() {
            @Override
            public void message_tiantongStateChange() {
                // The screen closes only when jalvolorPhoneCardN equals 2. Other values leave it
                // open.
                if (SYBleSingMangerUtils.sharedCenter().jalvolorPhoneCardN == 2) {
                    finish();
                }
            }
        };
        // Each resume starts a new scan round.
        findBle();
    }

    @Override
    protected void onDestroy() {
        // Leaving by any way, the system back key included, stops the scan and its restarts,
        // clears the search flag and drops the bond callback that only this screen sets.
        SYBleSingMangerUtils.sharedCenter().stopFindBle();
        SYSingleManger.sharedCenter().isSearchActivty_flg = false;
        SYBleSingMangerUtils.sharedCenter().onBindFinshedBlock = null;
        super.onDestroy();
    }

    //SYCheckSelfPermission
    private static final int PERMISSION_REQUEST_CODE_bleopen = 2;
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PERMISSION_REQUEST_CODE_bleopen) {
            // If the user turns Bluetooth on, and a MAC is saved but not connected, the loading
            // flag is set and a reconnect to that device starts. If the user refuses, both lists
            // are cleared, the placeholder is shown, scanning stops and a toast explains what to
            // do.
            if (resultCode == RESULT_OK) {
                //打开
                String bleMac = SYBleSingMangerUtils.sharedCenter().loaclSP_readMAC(this);
                if (bleMac.length() > 0) {
                    if (!SYSingleManger.sharedCenter().connectBLE_flg) {
                        SYSingleManger.sharedCenter().isloadingBLE_flg = true;
                        //连接蓝牙
                        SYBleSingMangerUtils.sharedCenter().connectBle(bleMac, this,true);
                    }
                }
            } else {
                //关闭
                arrayList.clear();
                arrayList_findBleModel.clear();
                showSearchUI();

                SYBleSingMangerUtils.sharedCenter().stopFindBle();
                SYSingleManger.sharedCenter().isSearchActivty_flg = false;

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(),"请进入手机系统设置，打开系统蓝牙",Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
    }
}
