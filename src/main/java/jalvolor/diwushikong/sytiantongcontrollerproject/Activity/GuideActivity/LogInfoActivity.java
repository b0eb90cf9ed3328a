/*
 * Shows a live log console for a connected device. On creation it switches the device's log stream
 * on through the shared BLE manager singleton. Each incoming log line and each AT command the user
 * sends is appended, with a timestamp, to one growing text. The stream is switched off again when
 * leaving. Incoming lines arrive through a callback and are posted to the UI thread before the
 * view is touched, and typed commands are sent only while the manager reports a usable connection.
 */
package jalvolor.diwushikong.sytiantongcontrollerproject.Activity.GuideActivity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.text.SimpleDateFormat;
import java.util.Date;

import jalvolor.diwushikong.sytiantongcontrollerproject.Ble_HFP.SYBleSingMangerUtils;
import jalvolor.diwushikong.sytiantongcontrollerproject.MessageSPTool.SYBle_MessageTool;
import jalvolor.diwushikong.sytiantongcontrollerproject.R;
import jalvolor.diwushikong.sytiantongcontrollerproject.SYCheckSelfPermission;

public class LogInfoActivity extends AppCompatActivity {

    private ImageView imageView_back,image_sendBtn;
    private TextView longTextView;
    private EditText editText;

    /**
     * Whole transcript shown in longTextView; entries are only appended, and the full string is
     * set on the view after each one.
     */
    String logInfo701 = "";
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the log stream whenever the activity is destroyed, which also covers exits that
        // do not go through the back icon.
        SYBleSingMangerUtils.sharedCenter().sendLogInfo701_sendOrColse(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_log_info);
        longTextView = this.findViewById(R.id.longTextView);
        editText = this.findViewById(R.id.inputMessageId);
        image_sendBtn = this.findViewById(R.id.image_sendBtnId);
        imageView_back = this.findViewById(R.id.image_backId);
        // The stream is opened only when connected; otherwise the page still opens and just shows
        // a hint to check the connection.
        if (SYBleSingMangerUtils.sharedCenter().isOkStateConnectMessage() ) {
            SYBleSingMangerUtils.sharedCenter().sendLogInfo701_sendOrColse(true);
            longTextView.setText("成功接入设备,并开启日志读取指令\n");
        } else {
            longTextView.setText("请检查设备连接情况");
        }
        if(SYCheckSelfPermission.checkSelfPermission_recodeAndGpsAndFile(this)){
            //有权限
        }else{
            SYCheckSelfPermission.getAudioAndGPSAndFile(this,this);
        }
        imageView_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SYBleSingMangerUtils.sharedCenter().sendLogInfo701_sendOrColse(false);
                finish();
            }
        });
        image_sendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Accepts 1 to 239 characters, so an empty field or one of 240 or more shows the
                // length toast. The check counts the text before CRLF is appended, so the sent
                // string is at most 241 characters.
                if(editText.getText().toString().length()>0&&editText.getText().toString().length()<240){
                    if(SYBleSingMangerUtils.sharedCenter() .isOkStateConnectMessage()){
                        String at = editText.getText().toString() + "\r\n";
                        SYBleSingMangerUtils.sharedCenter().sendLogCode701_AT(at);
                        LogInfoActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                String nowTime = stampToLogDate();
                                // Logs the typed text without the CRLF, read again from the field
                                // before the next line clears it.
                                logInfo701 = logInfo701 + "\n" + nowTime + "--------发送AT:" + editText.getText().toString();
                                longTextView.setText(logInfo701);
                                editText.setText("");
                            }
                        });
                    }else{
                        Toast.makeText(getApplicationContext(),"error请返回检查设备连接状态",Toast.LENGTH_SHORT).show();
                    }
                }else {
                    Toast.makeText(getApplicationContext(),"输入AT长度错误",Toast.LENGTH_SHORT).show();
                }
            }
        });

        SYBleSingMangerUtils.sharedCenter().onBlock_logInfo701(new SYBle_MessageTool.OnLogInfo_701() {
            @Override
            public void callBack(String info) {
                LogInfoActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String nowTime = stampToLogDate();
                        // Device output is marked by a row of asterisks after the timestamp, while
                        // sent commands use dashes, so the two stay distinguishable in the
                        // transcript.
                        logInfo701 = logInfo701 + "\n"+nowTime+"********\n"+info;
                        longTextView.setText(logInfo701);
                    }
                });

            }
        });

    }
    private String stampToLogDate() {
        // Local time at second precision, with a new formatter built on each call.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return format.format(new Date(System.currentTimeMillis()));
    }

}
