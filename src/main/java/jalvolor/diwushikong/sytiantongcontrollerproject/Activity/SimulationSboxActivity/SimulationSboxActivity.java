/*
 * Runs a BluetoothServerThread for exactly as long as this screen exists. The thread starts in
 * onCreate and is cancelled in onDestroy, and the status text is set once when it starts.
 */
package jalvolor.diwushikong.sytiantongcontrollerproject.Activity.SimulationSboxActivity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import jalvolor.diwushikong.sytiantongcontrollerproject.Ble_HFP.Server.BluetoothServerThread;
import jalvolor.diwushikong.sytiantongcontrollerproject.R;

/**
 * 模拟设备 (指令 pcm701): 打开时运行 RFCOMM 语音服务端, 离开时停止.
 */
public class SimulationSboxActivity extends AppCompatActivity {
    private BluetoothServerThread serverThread;
    private TextView textView_state;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simulation_sbox);
        textView_state = findViewById(R.id.tv_simulationStateId);
        ImageView imageView_back = findViewById(R.id.image_backId);
        imageView_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // A new thread is created per activity instance, so recreating the activity stops the old
        // server and starts a fresh one.
        serverThread = new BluetoothServerThread();
        serverThread.start();
        textView_state.setText("模拟设备已开启,等待手机连接");
    }

    @Override
    protected void onDestroy() {
        // The null check and reset make cancel run at most once per thread.
        if (serverThread != null) {
            serverThread.cancel();
            serverThread = null;
        }
        super.onDestroy();
    }
}
