/*
 * Shows the installed app, MCU and Bluetooth firmware versions, asks a server for newer app and
 * MCU packages, and downloads and applies the one the user confirms. onCreate reads local versions
 * from SYVisonTool and the shared SYBleSingMangerUtils instance, starts the network lookups, and
 * registers a completion callback on that shared instance. A row tap stores its model in
 * selectModel and opens a confirmation dialog whose callback runs downLoadFile. A downloaded APK
 * goes to the system installer. An MCU image is pushed over BLE by two background threads that
 * share the isSend_mcu flag and poll upDataMcuState; the factory-restore action works the same way
 * with its own flag and counter.
 */
package jalvolor.diwushikong.sytiantongcontrollerproject.Activity.GuideActivity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.kaopiz.kprogresshud.KProgressHUD;

import java.io.File;
import java.io.IOException;

import jalvolor.diwushikong.sytiantongcontrollerproject.Activity.HomeActivity;
import jalvolor.diwushikong.sytiantongcontrollerproject.Ble_HFP.SYBleSingMangerUtils;
import jalvolor.diwushikong.sytiantongcontrollerproject.R;
import jalvolor.diwushikong.sytiantongcontrollerproject.SYHttpUtils;
import jalvolor.diwushikong.sytiantongcontrollerproject.SYVisonTool;
import jalvolor.diwushikong.sytiantongcontrollerproject.View.SYAlerDialogUtils;
import jalvolor.diwushikong.sytiantongcontrollerproject.View.SYAnmotion;
import jalvolor.diwushikong.sytiantongcontrollerproject.View.SYDownloadAlerDialogUtils;
import jalvolor.diwushikong.sytiantongcontrollerproject.View.SYTextAlerDialogUtils;

public class SYOTAActivity extends AppCompatActivity {

    private ImageView imageView_back;

    private TextView textView_android;
    private TextView textView_mcu;
    private TextView textView_tt;
    private TextView textView_ble;

    private LinearLayout linearLayout_android;
    private LinearLayout linearLayout_mcu;
    private LinearLayout linearLayout_tt;

    private ImageView imageView_init;

    private RelativeLayout relativeLayout_init;

    private int versionCode_now_android;
    /**
     * The local app version is kept in the same file-name form the server returns, so a plain
     * equals against model.file_name detects an identical version.
     */
    private String version_name_android;
    /**
     * Stays empty unless getNetModel_mcu finds a non-empty local version, which it then sets to
     * that version plus ".bin" for comparison with the server file name.
     */
    private String version_name_mcu = "";

    /**
     * Gates the Bluetooth-version polling loop. onDestroy clears it, which lets that thread exit
     * after its current sleep.
     */
    private boolean isRunningFlg = true;

    /**
     * Confirming either this dialog or syAlerDialogUtils_ok calls backHome, so every final success
     * or failure alert leads back to HomeActivity.
     */
    SYAlerDialogUtils syAlerDialogUtils_error;

    SYAlerDialogUtils syAlerDialogUtils_ok;

    /**
     * Confirming this dialog is the only path into downLoadFile.
     */
    SYTextAlerDialogUtils syTextAlerDialogUtils;

    /**
     * Tracks HTTP download progress; syDownloadAlerDialogUtils_mcu tracks the later BLE transfer,
     * so the two phases use separate dialogs.
     */
    private SYDownloadAlerDialogUtils syDownloadAlerDialogUtils;

    private SYDownloadAlerDialogUtils syDownloadAlerDialogUtils_mcu;

    /**
     * Set by the last row tap. downLoadFile reads its file_name, url and type, including inside
     * the asynchronous download callback.
     */
    private SYHttpUtils.VrisonModel selectModel;

    /**
     * Each of these stays null until its lookup callback reports success.
     */
    private SYHttpUtils.VrisonModel model_android;
    private SYHttpUtils.VrisonModel model_tt;
    private SYHttpUtils.VrisonModel model_mcu;

    private KProgressHUD hud;

    /**
     * The MCU watcher thread increments this once per second and gives up when it reaches 20.
     */
    private int numberTime_mcu = 0;

    /**
     * True while the sender thread may still resend the enter-upgrade command. The watcher clears
     * it once the device reports state 2 or 3, which suppresses any remaining resends.
     */
    private boolean isSend_mcu = false;

    /**
     * This counter and isSend_mcu_init play the same roles for the factory-restore sequence, kept
     * separate so the two sequences do not reset each other.
     */
    private int numberTime_mcu_init = 0;

    private boolean isSend_mcu_init = false;

    @Override
    protected void onStop() {
        super.onStop();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the Bluetooth-version polling loop. Resetting upDataMcuState to 0 means a later
        // watcher cannot mistake a leftover 2 or 3 for a fresh ready signal. Clearing the callback
        // drops the reference to this activity's dialogs.
        isRunningFlg = false;
        SYBleSingMangerUtils.sharedCenter().upDataMcuState = 0;
        SYBleSingMangerUtils.sharedCenter().onUpDataFinshedStateBlock = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The polling thread is started only from onCreate, so setting the flag here does not
        // restart a loop that has already exited.
        isRunningFlg = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_syotaactivity);

        imageView_back = (ImageView)findViewById(R.id.image_backId);
        imageView_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The back image is one way off this screen, because onBackPressed below does
                // nothing.
                finish();
            }
        });


        // The HUD serves only as the spinner for the factory-restore sequence.
        hud = KProgressHUD.create(this);


        // The dialogs must exist before any click handler, lookup or BLE callback can use them.
        initAlert();

        textView_android = (TextView)findViewById(R.id.tv_android);
        textView_mcu = (TextView)findViewById(R.id.tv_mcu);
        textView_tt = (TextView)findViewById(R.id.tv_tt);
        textView_ble = (TextView)findViewById(R.id.tv_ble);
        linearLayout_android = (LinearLayout)findViewById(R.id.ll_android);
        linearLayout_mcu = (LinearLayout)findViewById(R.id.ll_mcu);
        linearLayout_tt = (LinearLayout)findViewById(R.id.ll_tt);

        imageView_init = (ImageView)findViewById(R.id.image_ota_item1Id);
        relativeLayout_init = (RelativeLayout)findViewById(R.id.rl_otainitId);

        // Hidden until a Bluetooth version is known. It is then shown either directly below or
        // later by showBleUI.
        relativeLayout_init.setVisibility(View.GONE);

        // Each row tap only records which model to act on and asks for confirmation; the work
        // starts in downLoadFile once the user accepts.
        linearLayout_android.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SYAnmotion.animScaleIn(view);
                selectModel = model_android;
                syTextAlerDialogUtils.showDialog("升级提示","您确定将app升级到"+model_android.file_name);
            }
        });

        linearLayout_tt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SYAnmotion.animScaleIn(view);
                selectModel = model_tt;
                syTextAlerDialogUtils.showDialog("升级提示","您确定将固件天通升级到"+model_tt.file_name);
            }
        });

        linearLayout_mcu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SYAnmotion.animScaleIn(view);
                selectModel = model_mcu;
                syTextAlerDialogUtils.showDialog("升级提示","您确定将固件mcu升级到"+model_mcu.file_name);
            }
        });


        imageView_init.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SYAnmotion.animScaleIn(view);
                // Starts the factory-restore sequence over BLE; its outcome is reported by a
                // spinner and then an ok or error dialog.
                sendLoaclInitMCU();
            }
        });



        SYVisonTool syVisonTool = new SYVisonTool();
        versionCode_now_android = syVisonTool.getAppVersionCode(this);
        // If getAppVersionName returns "1.2", this builds the prefix plus "v1.2.apk", which
        // matches the naming the server uses for app files.
        version_name_android = "第五时空"+"v"+syVisonTool.getAppVersionName(this)+".apk";
        textView_android.setText("当前app版本:"+version_name_android);

        String mcuVersionText;
        // An empty stored MCU version shows the "no information" text; otherwise ".bin" is
        // appended so the label matches the server file naming.
        if ("".equals(SYBleSingMangerUtils.sharedCenter().sTbox_virsonNumber)){
            mcuVersionText = "暂无信息";
        }else{
            mcuVersionText = SYBleSingMangerUtils.sharedCenter().sTbox_virsonNumber+".bin";
        }

        textView_mcu.setText("当前固件mcu版本:"+mcuVersionText);
        textView_tt.setText("当前固件天通版本:暂无信息");

        // These lookups are asynchronous; their callbacks post any UI change through
        // runOnUiThread.
        getNetModel_android();
        getNetModel_tt();

        // With no cached Bluetooth version, a thread keeps asking the device until one appears.
        // With a cached version, the label and the restore button are shown at once.
        if (SYBleSingMangerUtils.sharedCenter().bleVerison == null
                || SYBleSingMangerUtils.sharedCenter().bleVerison.length() <= 0
                || SYBleSingMangerUtils.sharedCenter().bleVerison.equals("")){
            sendGetBleVerisonThread();
        }else{
            textView_ble.setText("当前固件蓝牙版本:"+SYBleSingMangerUtils.sharedCenter().bleVerison);
            relativeLayout_init.setVisibility(View.VISIBLE);
        }

        // Depends only on the stored MCU version string; it returns early without any request if
        // that string is empty or unrecognised.
        getNetModel_mcu();


        // Receives the device's final verdict after an MCU transfer. State 1 means verification
        // failed and state 2 means success; any other value is ignored here. Both handled states
        // close the MCU progress dialog first.
        SYBleSingMangerUtils.sharedCenter().onUpDataFinshedStateBlock = new SYBleSingMangerUtils.OnUpDataFinshedStateBlock() {
            @Override
            public void callBack(int upDataFinshedState) {
                if (upDataFinshedState == 1){
                    dismissLoadNumber_mcu();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            syAlerDialogUtils_error.showDialog("升级失败","MCU校验失败,请重新尝试");
                        }
                    });

                }
                if (upDataFinshedState == 2){
                    dismissLoadNumber_mcu();
                    // A successful upgrade also resets the shared notfy_mcu_updata_net field to 0.
                    SYBleSingMangerUtils.sharedCenter().notfy_mcu_updata_net = 0;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Any error alert still on screen is dismissed before the success
                            // alert appears.
                            syAlerDialogUtils_error.disMiss();
                            syAlerDialogUtils_ok.showDialog_moreTime("升级成功","请重启设备");
                        }
                    });
                }
            }
        };

    }

    /**
     * Builds every dialog once per activity. Confirm callbacks route to backHome for the result
     * dialogs and to downLoadFile for the confirmation dialog.
     */
    private void initAlert() {
        syDownloadAlerDialogUtils = new SYDownloadAlerDialogUtils();
        syDownloadAlerDialogUtils.init(this, getLayoutInflater());

        syDownloadAlerDialogUtils_mcu = new SYDownloadAlerDialogUtils();
        syDownloadAlerDialogUtils_mcu.init(this, getLayoutInflater());

        syAlerDialogUtils_error = new SYAlerDialogUtils();
        syAlerDialogUtils_error.init(this, getLayoutInflater(), new SYAlerDialogUtils.OnAlertBlock() {
            @Override
            public void callBack() {
                backHome();
            }
        });

        syAlerDialogUtils_ok = new SYAlerDialogUtils();
        syAlerDialogUtils_ok.init(this, getLayoutInflater(), new SYAlerDialogUtils.OnAlertBlock() {
            @Override
            public void callBack() {
                backHome();
            }
        });

        syTextAlerDialogUtils = new SYTextAlerDialogUtils();
        syTextAlerDialogUtils.init(this, getLayoutInflater(), new SYAlerDialogUtils.OnAlertBlock() {
            @Override
            public void callBack() {
                downLoadFile();
            }
        });
    }

    /**
     * CLEAR_TOP with SINGLE_TOP reuses an existing HomeActivity in the task and finishes the
     * activities above it, including this one, instead of stacking a new copy. The start is posted
     * to the UI thread because dialog callbacks may arrive from other threads.
     */
    private void backHome() {
        final Context context = this;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(context, HomeActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
        });
    }

    /**
     * The server model becomes the offered upgrade only if its file name differs from the local
     * one and netWorkAppVersionIsBigLoacl judges it newer. Otherwise the label says the app is up
     * to date and the row is hidden. On a failed lookup the views are left untouched.
     */
    private void getNetModel_android(){
        final Context context = this;
        new SYHttpUtils().lookVrison("android", "stboxsbox", new SYHttpUtils.OnLookVrisonBlock() {
            @Override
            public void callBack(boolean isOkFlg,final SYHttpUtils.VrisonModel model) {
                if (isOkFlg){
                    model_android = model;
                    SYVisonTool syVisonTool = new SYVisonTool();
                    if (model_android != null
                            && model_android.file_name.equals(version_name_android) == false
                            && syVisonTool.netWorkAppVersionIsBigLoacl(context,model.file_name)){
                        //版本不一样 并且 大于本地的版本
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                textView_android.setText("当前app版本:"+version_name_android+"\n最新app版本:"+model_android.file_name);
                                linearLayout_android.setVisibility(View.VISIBLE);
                            }
                        });
                    }else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                textView_android.setText("当前app版本:"+version_name_android+"\n已是最新版本");
                                linearLayout_android.setVisibility(View.GONE);
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Runs a chain of early returns: empty local version, unrecognised type prefix, unmapped
     * server product key, or a version failing the minimum check. Any of these means no MCU lookup
     * is made and the label keeps the text set in onCreate.
     */
    private void getNetModel_mcu(){
        //        先检测版本判断是否大于4 大于的话再请求网络版本
        String visinString = SYBleSingMangerUtils.sharedCenter().sTbox_virsonNumber;
        if (visinString.length() <= 0){
            return;
        }
        version_name_mcu = visinString+".bin";
        if (version_name_mcu.length() <= 0){
            return;
        }
        SYVisonTool syVisonTool = new SYVisonTool();
        // The type extracted from the version string picks the server product key; for example
        // "S7B" maps to "sbox". Any other type leaves type_net empty and returns below.
        String type = syVisonTool.getVisonType(SYBleSingMangerUtils.sharedCenter().sTbox_virsonNumber);

        if (type.length() <= 0){
            return;
        }
        String type_net = "";
        if (type.equals("S7T")){
            type_net = "stbox";
        }
        if (type.equals("S7B")){
            type_net = "sbox";
        }
        if (type.equals("S7C")){
            type_net = "scbox";
        }
        if (type.equals("S7D")){
            type_net = "sdbox";
        }
        if (type.equals("S7H")){
            type_net = "shbox";
        }
        if (type.equals("S7W")){
            type_net = "swbox";
        }


        if (type_net.length() <= 0){
            return;
        }

        // Devices whose version does not pass isBig_minimumVersion with threshold 4 are never
        // offered an MCU upgrade.
        if (syVisonTool.isBig_minimumVersion(SYBleSingMangerUtils.sharedCenter().sTbox_virsonNumber,4) == false){
            return;
        }
        // The numeric local version is captured before the request so the callback can compare it
        // with the server's number.
        final int version_nowNumber = syVisonTool.getVisonNumber(SYBleSingMangerUtils.sharedCenter().sTbox_virsonNumber);

        new SYHttpUtils().lookVrison("mcu", type_net, new SYHttpUtils.OnLookVrisonBlock() {
            @Override
            public void callBack(boolean isOkFlg,final SYHttpUtils.VrisonModel model) {
                if (isOkFlg){
                    model_mcu = model;
                    // The row appears only if the names differ and the server number is strictly
                    // larger. For example, local 5 and server 7 shows the upgrade, while server 5
                    // or lower shows "already latest".
                    int netWorkVisonNumber = syVisonTool.getNetWorkVisonNumber(model.file_name);

                    if (model_mcu != null
                            && model_mcu.file_name.equals(version_name_mcu) == false
                            && netWorkVisonNumber > version_nowNumber){
                        //不一样  并且 网络NUm 大于 本地num
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                textView_mcu.setText("当前固件mcu版本:"+version_name_mcu+"\n最新固件mcu版本:"+model_mcu.file_name);

                                linearLayout_mcu.setVisibility(View.VISIBLE);
                            }
                        });
                    }else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                textView_mcu.setText("当前固件mcu版本:"+version_name_mcu+"\n已是最新版本");

                                linearLayout_mcu.setVisibility(View.GONE);
                            }
                        });
                    }
                }
            }
        });
    }


    /**
     * Only stores the model for the tt row's click handler; this lookup changes no label.
     */
    private void getNetModel_tt(){
        new SYHttpUtils().lookVrison("tt", "701", new SYHttpUtils.OnLookVrisonBlock() {
            @Override
            public void callBack(boolean isOkFlg,final SYHttpUtils.VrisonModel model) {
                if (isOkFlg){
                    model_tt = model;
                }
            }
        });
    }

    /**
     * Nothing happens without a selected model. The name must resolve inside the app's external
     * files directory before any download starts. The download callback runs on the UI thread:
     * isLoading true updates progress, and completion dispatches on the model's type. Types other
     * than "android" and "mcu" only close the dialog.
     */
    private void downLoadFile(){
        if (selectModel == null){
            return;
        }
        // For example, "a.bin" passes, while "../a.bin" canonicalises to the parent directory and
        // is rejected with the same network-failure alert.
        if (!isInsideFolder(getExternalFilesDir(null), selectModel.file_name)){
            syAlerDialogUtils_error.showDialog("升级失败","网络下载失败，请检查网络");
            return;
        }
        syDownloadAlerDialogUtils.showDialog();
        final Context context = this;
        new SYHttpUtils().downLoader(this, selectModel.file_name, selectModel.url, new SYHttpUtils.OnDownLoaderBlock() {
            @Override
            public void callBack(boolean isOkFlg, final int progress, final boolean isLoading) {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isOkFlg){
                            if (isLoading){
                                syDownloadAlerDialogUtils.setAlertDialogProgress_info(progress,"下载进度");
                            }else {
                                syDownloadAlerDialogUtils.disMiss();
                                // The finished file is addressed in the external files directory
                                // by the model's file name.
                                File file = new File(context.getExternalFilesDir(null), selectModel.file_name);

                                String type = selectModel.type;
                                switch (type){
                                    case "android":
                                    {//安装
                                        // The authority is the package name plus ".provider",
                                        // which has to match a FileProvider declared for the app.
                                        // The read-URI grant lets the installer open the content
                                        // URI.
                                        Uri fileUri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", file);
                                        Intent intent = new Intent(Intent.ACTION_VIEW);
                                        intent.setDataAndType(fileUri, "application/vnd.android.package-archive");
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                        context.startActivity(intent);
                                    }
                                    break;
                                    case "mcu":{
                                        // Progress 0 opens the MCU progress dialog; the BLE
                                        // transfer then runs on background threads.
                                        showDownLoadNumber_mcu(0);

                                        sendUpdataMUCCode(file);

                                    }
                                    break;
                                }
                            }
                        }else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    syAlerDialogUtils_error.showDialog("升级失败","网络下载失败，请检查网络");
                                }
                            });
                        }
                    }
                });
            }
        });
    }

    /**
     * Returns true only when base/name, after canonicalisation resolves ".." and links, lies
     * strictly below base. Appending the separator keeps a sibling such as "files2/a" from
     * matching base "files". A name resolving to base itself also fails. Null or empty names and
     * IOException both give false.
     */
    private boolean isInsideFolder(File base, String name){
        if (name == null || name.length() <= 0){
            return false;
        }
        try {
            // With a null base the comparison root is the working directory, and new File(null,
            // name) also resolves name against that directory.
            File baseDir = (base != null) ? base : new File("").getAbsoluteFile();
            String basePath = baseDir.getCanonicalPath();
            String filePath = new File(base, name).getCanonicalPath();
            return filePath.startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Each pass checks the shared field first, so an answer stops the loop before another request
     * goes out. Otherwise it waits one second and sends the get-version command with an empty
     * payload. The send result is ignored; the reply is only seen through bleVerison.
     */
    private void sendGetBleVerisonThread(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (isRunningFlg){
                    if (SYBleSingMangerUtils.sharedCenter().bleVerison != null
                            && SYBleSingMangerUtils.sharedCenter().bleVerison.length() > 0
                            && !SYBleSingMangerUtils.sharedCenter().bleVerison.equals("")){
                        showBleUI();
                        break;
                    }
                    try {
                        Thread.sleep(1000);
                        byte[] _data = new byte[0];
                        SYBleSingMangerUtils.sharedCenter().sendData_testCode_block(SYBleSingMangerUtils.CodeEnum.Code_getBleVerison_Enum, _data, new SYBleSingMangerUtils.OnSendTestCodeBlock() {
                            @Override
                            public void callBack(boolean flg) {
                            }
                        });

                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    private void showBleUI(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Showing the version also reveals the factory-restore button, so that action is
                // available only once the Bluetooth version is known.
                textView_ble.setText("当前固件蓝牙版本:"+SYBleSingMangerUtils.sharedCenter().bleVerison);
                relativeLayout_init.setVisibility(View.VISIBLE);
            }
        });
    }


    /**
     * Two threads cooperate. The sender issues the enter-upgrade command with payload 0x01 at 0, 7
     * and 14 seconds, skipping resends once isSend_mcu is cleared. The watcher polls
     * upDataMcuState once a second for up to 20 checks; on state 2 or 3 it clears the flag and
     * streams the file, and otherwise it reports failure.
     */
    private void sendUpdataMUCCode(final File file_download){

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    isSend_mcu = true;


                    byte[] b = {0x01};
                    SYBleSingMangerUtils.sharedCenter().sendData_testCode_block(SYBleSingMangerUtils.CodeEnum.Code_upDataMCU_Enum, b, new SYBleSingMangerUtils.OnSendTestCodeBlock() {
                        @Override
                        public void callBack(boolean flg) {
                        }
                    });


                    Thread.sleep(7000);
                    if (isSend_mcu){
                        SYBleSingMangerUtils.sharedCenter().sendData_testCode_block(SYBleSingMangerUtils.CodeEnum.Code_upDataMCU_Enum, b, new SYBleSingMangerUtils.OnSendTestCodeBlock() {
                            @Override
                            public void callBack(boolean flg) {

                            }
                        });
                    }

                    Thread.sleep(7000);
                    if (isSend_mcu){
                        SYBleSingMangerUtils.sharedCenter().sendData_testCode_block(SYBleSingMangerUtils.CodeEnum.Code_upDataMCU_Enum, b, new SYBleSingMangerUtils.OnSendTestCodeBlock() {
                            @Override
                            public void callBack(boolean flg) {

                            }
                        });
                    }

                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();


        new Thread(new Runnable() {
            @Override
            public void run() {
                // Reset on each run so a retry gets the full 20 checks.
                numberTime_mcu = 0;
                while (numberTime_mcu < 20){
                    if (SYBleSingMangerUtils.sharedCenter().upDataMcuState == 2
                            || SYBleSingMangerUtils.sharedCenter().upDataMcuState == 3){//2是进入升级准备状态
                        isSend_mcu = false;
                        SYBleSingMangerUtils.sharedCenter().sendUpData(file_download, new SYBleSingMangerUtils.OnLoadNumberBlcok() {
                            @Override
                            public void callBack(int number,boolean isFished) {
                                // A finished transfer at 100 switches the dialog to the verifying
                                // text, and any other final number reports a disconnect. The final
                                // result arrives later through onUpDataFinshedStateBlock.
                                if (isFished){
                                    //发送完毕
                                    if (number == 100){
                                        //成功
                                        showDownLoadNumber_mcu_isErrorOrOK(false);
                                    }else{
                                        //异常
                                        showDownLoadNumber_mcu_isErrorOrOK(true);
                                    }
                                }else {
                                    //未完成
                                    int _number = number;
                                    // An in-progress 0 is raised to 1 because
                                    // showDownLoadNumber_mcu treats 0 as "open the dialog", not as
                                    // a progress update.
                                    if (number == 0){
                                        _number = 1;
                                    }
                                    showDownLoadNumber_mcu(_number);
                                }
                            }
                        });
                        // Returning here skips the timeout handling below; from now on, results
                        // come only through the sendUpData callback.
                        return;
                    }else{
                        numberTime_mcu++;
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Reached after 20 unanswered checks, about 20 seconds. Clearing the flag here
                // also cancels any resend still pending in the sender thread.
                isSend_mcu = false;
                dismissLoadNumber_mcu();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        syAlerDialogUtils_error.showDialog("升级失败",getString(R.string.updata_fase));
                    }
                });
            }
        }).start();
    }

    /**
     * Number 0 opens the MCU dialog; any other value updates it. State 3 picks the message warning
     * that the device is charging and must stay plugged in.
     */
    private void showDownLoadNumber_mcu(final int number){
        if (number == 0){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    syDownloadAlerDialogUtils_mcu.showDialog_mcu();
                }
            });
        }else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (SYBleSingMangerUtils.sharedCenter().upDataMcuState == 3){
                        syDownloadAlerDialogUtils_mcu.setAlertDialogProgress_info(number,"检测到设备正在充电，请不要拔掉电源线\n正在更新mcu固件");
                    }else {
                        syDownloadAlerDialogUtils_mcu.setAlertDialogProgress_info(number,"正在更新mcu固件");
                    }
                }
            });
        }
    }


    /**
     * Success only switches the dialog to the verifying text at 100 and leaves it open, so the
     * user waits for the device's verdict. An error shows the disconnect alert.
     */
    private void showDownLoadNumber_mcu_isErrorOrOK(boolean isError){
        if (isError){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    syAlerDialogUtils_error.showDialog_moreTime("升级失败","设备异常断开，请检查并重启设备");
                }
            });
        }else{
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (SYBleSingMangerUtils.sharedCenter().upDataMcuState == 3){
                        syDownloadAlerDialogUtils_mcu.setAlertDialogProgress_info(100,"检测到设备正在充电，请不要拔掉电源线\n" + " mcu固件正在校验..");
                    }else {
                        syDownloadAlerDialogUtils_mcu.setAlertDialogProgress_info(100,"mcu固件正在校验..");
                    }
                }
            });
        }
    }

    private void dismissLoadNumber_mcu(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Posted to the UI thread because callers include the watcher thread and the BLE
                // completion callback.
                syDownloadAlerDialogUtils_mcu.disMiss();
            }
        });
    }





    /**
     * Follows the same sender and watcher pattern as sendUpdataMUCCode, but with payload 0x02 and
     * the HUD spinner. Reaching state 2 or 3 within 20 checks is itself treated as a successful
     * restore, and no file is sent.
     */
    private void sendLoaclInitMCU(){
        hud.show();

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    isSend_mcu_init = true;


                    byte[] b = {0x02};
                    SYBleSingMangerUtils.sharedCenter().sendData_testCode_block(SYBleSingMangerUtils.CodeEnum.Code_upDataMCU_Enum, b, new SYBleSingMangerUtils.OnSendTestCodeBlock() {
                        @Override
                        public void callBack(boolean flg) {
                        }
                    });


                    Thread.sleep(7000);
                    if (isSend_mcu_init){
                        SYBleSingMangerUtils.sharedCenter().sendData_testCode_block(SYBleSingMangerUtils.CodeEnum.Code_upDataMCU_Enum, b, new SYBleSingMangerUtils.OnSendTestCodeBlock() {
                            @Override
                            public void callBack(boolean flg) {

                            }
                        });
                    }

                    Thread.sleep(7000);
                    if (isSend_mcu_init){
                        SYBleSingMangerUtils.sharedCenter().sendData_testCode_block(SYBleSingMangerUtils.CodeEnum.Code_upDataMCU_Enum, b, new SYBleSingMangerUtils.OnSendTestCodeBlock() {
                            @Override
                            public void callBack(boolean flg) {

                            }
                        });
                    }

                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();


        new Thread(new Runnable() {
            @Override
            public void run() {
                numberTime_mcu_init = 0;
                while (numberTime_mcu_init < 20){
                    if (SYBleSingMangerUtils.sharedCenter().upDataMcuState == 2
                            || SYBleSingMangerUtils.sharedCenter().upDataMcuState == 3){//2是进入升级准备状态
                        // Clearing the flag before showing the result cancels any resend still
                        // pending in the sender thread.
                        isSend_mcu_init = false;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                hud.dismiss();
                                syAlerDialogUtils_ok.showDialog("恢复出厂程序成功","请重启设备");
                            }
                        });
                        return;
                    }else{
                        numberTime_mcu_init++;
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // The timeout path clears the flag too and replaces the spinner with the failure
                // alert.
                isSend_mcu_init = false;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hud.dismiss();
                        syAlerDialogUtils_error.showDialog("恢复出厂程序失败",getString(R.string.updata_fase));
                    }
                });
            }
        }).start();
    }

    /**
     * The empty body disables the system back action. The screen is left through the back image or
     * through backHome from a result dialog.
     */
    @Override
    public void onBackPressed() {

    }

    /**
     * Returning true marks every touch that reaches the activity itself as consumed.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }
}
