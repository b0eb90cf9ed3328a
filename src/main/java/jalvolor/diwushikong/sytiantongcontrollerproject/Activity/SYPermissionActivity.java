/*
 * Shows the grant state of five permissions (location, microphone, overlay, storage, contacts) as
 * coloured labels, and gives each one a button that asks for it when it is missing. Runtime
 * requests go through ActivityCompat. Their answers arrive in onRequestPermissionsResult, which
 * repaints the matching label. The overlay permission is instead granted on a system settings
 * screen, which gives no result callback, so checkPermissions runs again on every onResume to pick
 * up changes made outside the page. A contacts grant also triggers a load call on the shared
 * SIngleMangerPhoneUser instance.
 */
package jalvolor.diwushikong.sytiantongcontrollerproject.Activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import jalvolor.diwushikong.sytiantongcontrollerproject.R;
import jalvolor.diwushikong.sytiantongcontrollerproject.SIngleMangerPhoneUser;

public class SYPermissionActivity extends AppCompatActivity {
    private ImageView imageView_back;
    /**
     * The request codes tag each runtime request so onRequestPermissionsResult knows which label
     * to update. The overlay permission has no code because it never goes through
     * requestPermissions.
     */
    private static final int REQUEST_CODE_LOCATION = 1;
    private static final int REQUEST_CODE_MICROPHONE = 2;
    private static final int REQUEST_CODE_STORAGE = 3;
    private static final int REQUEST_CODE_READ_CONTACTS = 4; // 请求通信录权限的请求码

    /**
     * Each status label pairs with the button of the same prefix. A label shows 已授权 in green when
     * the permission is granted and 未授权 in red otherwise.
     */
    private TextView locationStatus, microphoneStatus, overlayStatus, storageStatus, tongxinluStatus;
    private Button locationBtn, microphoneBtn, overlayBtn, storageBtn, tongxinluBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sypermission);

        imageView_back = findViewById(R.id.image_backId);

        imageView_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // 初始化控件
        initViews();

        // 检查权限状态
        checkPermissions();

        // 设置按钮点击事件
        setupButtonListeners();
    }

    /**
     * Must run before checkPermissions and setupButtonListeners, because both dereference these
     * fields. Calling either one first would throw a NullPointerException.
     */
    private void initViews() {
        locationStatus = findViewById(R.id.location_status);
        microphoneStatus = findViewById(R.id.microphone_status);
        overlayStatus = findViewById(R.id.overlay_status);
        storageStatus = findViewById(R.id.storage_status);
        tongxinluStatus = findViewById(R.id.tongxinlu_status); // 初始化通信录权限状态

        locationBtn = findViewById(R.id.location_btn);
        microphoneBtn = findViewById(R.id.microphone_btn);
        overlayBtn = findViewById(R.id.overlay_btn);
        storageBtn = findViewById(R.id.storage_btn);
        tongxinluBtn = findViewById(R.id.tongxinlu_btn); // 初始化通信录权限按钮
    }

    /**
     * Only reads the current grant state and repaints the five labels; it never requests anything.
     * That makes it safe to repeat, and it runs from onCreate and again from every onResume.
     */
    private void checkPermissions() {
        // 检查定位权限
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            locationStatus.setText("已授权");
            locationStatus.setTextColor(getResources().getColor(R.color.green));
        } else {
            locationStatus.setText("未授权");
            locationStatus.setTextColor(getResources().getColor(R.color.red));
        }

        // 检查麦克风权限
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            microphoneStatus.setText("已授权");
            microphoneStatus.setTextColor(getResources().getColor(R.color.green));
        } else {
            microphoneStatus.setText("未授权");
            microphoneStatus.setTextColor(getResources().getColor(R.color.red));
        }

        // 检查悬浮窗权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.canDrawOverlays(this)) {
                overlayStatus.setText("已授权");
                overlayStatus.setTextColor(getResources().getColor(R.color.green));
            } else {
                overlayStatus.setText("未授权");
                overlayStatus.setTextColor(getResources().getColor(R.color.red));
            }
        } else {
            overlayStatus.setText("已授权");
            overlayStatus.setTextColor(getResources().getColor(R.color.green));
        }

        // 检查存储权限
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            storageStatus.setText("已授权");
            storageStatus.setTextColor(getResources().getColor(R.color.green));
        } else {
            storageStatus.setText("未授权");
            storageStatus.setTextColor(getResources().getColor(R.color.red));
        }

        // 检查通信录权限
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            tongxinluStatus.setText("已授权");
            tongxinluStatus.setTextColor(getResources().getColor(R.color.green));
        } else {
            tongxinluStatus.setText("未授权");
            tongxinluStatus.setTextColor(getResources().getColor(R.color.red));
        }
    }

    /**
     * Each button re-checks its permission at click time rather than trusting the label. If the
     * permission is missing, the button starts the system request (for the overlay, the settings
     * screen). Otherwise it only shows a toast saying the permission is already granted.
     */
    private void setupButtonListeners() {
        // 定位权限按钮
        locationBtn.setOnClickListener(view -> {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_CODE_LOCATION);
            } else {
                Toast.makeText(this, "定位权限已授权", Toast.LENGTH_SHORT).show();
            }
        });

        // 麦克风权限按钮
        microphoneBtn.setOnClickListener(view -> {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_CODE_MICROPHONE);
            } else {
                Toast.makeText(this, "麦克风权限已授权", Toast.LENGTH_SHORT).show();
            }
        });

        // 悬浮窗权限按钮
        overlayBtn.setOnClickListener(view -> {
            // Below API 23 the click does nothing, which matches the label checkPermissions shows
            // as granted on those versions.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!Settings.canDrawOverlays(this)) {
                    // The package: URI opens the overlay settings page for this app specifically.
                    // Nothing comes back from startActivity here, so the label only changes when
                    // onResume re-checks.
                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                    startActivity(intent);
                } else {
                    Toast.makeText(this, "悬浮窗权限已授权", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // 存储权限按钮
        storageBtn.setOnClickListener(view -> {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE_STORAGE);
            } else {
                Toast.makeText(this, "存储权限已授权", Toast.LENGTH_SHORT).show();
            }
        });

        // 通信录权限按钮
        tongxinluBtn.setOnClickListener(view -> {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS}, REQUEST_CODE_READ_CONTACTS);
            } else {
                Toast.makeText(this, "通信录权限已授权", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Only the first entry of grantResults is read, because each request asks for a single
     * permission. An empty array, which the system delivers when a request is interrupted, falls
     * into the denied branch just like an explicit refusal. Request codes not listed here are
     * ignored.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_CODE_LOCATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    locationStatus.setText("已授权");
                    locationStatus.setTextColor(getResources().getColor(R.color.green));
                    Toast.makeText(this, "定位权限已授权", Toast.LENGTH_SHORT).show();
                } else {
                    locationStatus.setText("未授权");
                    locationStatus.setTextColor(getResources().getColor(R.color.red));
                    Toast.makeText(this, "定位权限被拒绝,请到系统设置中打开该权限", Toast.LENGTH_SHORT).show();
                }
                break;
            case REQUEST_CODE_MICROPHONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    microphoneStatus.setText("已授权");
                    microphoneStatus.setTextColor(getResources().getColor(R.color.green));
                    Toast.makeText(this, "麦克风权限已授权", Toast.LENGTH_SHORT).show();
                } else {
                    microphoneStatus.setText("未授权");
                    microphoneStatus.setTextColor(getResources().getColor(R.color.red));
                    Toast.makeText(this, "麦克风权限被拒绝,请到系统设置中打开该权限", Toast.LENGTH_SHORT).show();
                }
                break;
            case REQUEST_CODE_STORAGE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    storageStatus.setText("已授权");
                    storageStatus.setTextColor(getResources().getColor(R.color.green));
                    Toast.makeText(this, "存储权限已授权", Toast.LENGTH_SHORT).show();
                } else {
                    storageStatus.setText("未授权");
                    storageStatus.setTextColor(getResources().getColor(R.color.red));
                    Toast.makeText(this, "存储权限被拒绝,请到系统设置中打开该权限", Toast.LENGTH_SHORT).show();
                }
                break;
            case REQUEST_CODE_READ_CONTACTS:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    tongxinluStatus.setText("已授权");
                    tongxinluStatus.setTextColor(getResources().getColor(R.color.green));
                    Toast.makeText(this, "通信录权限已授权", Toast.LENGTH_SHORT).show();
                    // Only the contacts grant does more than repaint and toast: it also asks the
                    // shared SIngleMangerPhoneUser instance to load with this activity and true.
                    SIngleMangerPhoneUser.sharedCenter().getUserBooksData(SYPermissionActivity.this,true);
                } else {
                    tongxinluStatus.setText("未授权");
                    tongxinluStatus.setTextColor(getResources().getColor(R.color.red));
                    Toast.makeText(this, "通信录权限被拒绝,请到系统设置中打开该权限", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    @Override
    protected void onResume() {
        // Besides catching revocations made in system settings, this re-check is the only way the
        // overlay label reflects what the user chose on the settings screen.
        super.onResume();
        // 返回页面时重新检查权限状态
        checkPermissions();
    }
}
