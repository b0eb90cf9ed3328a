/*
 * Walks the home screen's start-up flow. On the first start it shows the privacy agreement from an
 * app asset and accepts it only with the box ticked. On a later start it asks for nothing until
 * BLUETOOTH_CONNECT is granted, then asks to enable Bluetooth. Clearing the stored first-start
 * preferences brings the agreement back, and declining it finishes the activity.
 */
package jalvolor.diwushikong.sytiantongcontrollerproject.jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;

import jalvolor.diwushikong.sytiantongcontrollerproject.Activity.HomeActivity;
import jalvolor.diwushikong.sytiantongcontrollerproject.R;
import jalvolor.diwushikong.sytiantongcontrollerproject.support.Box;
import jalvolor.diwushikong.sytiantongcontrollerproject.support.JobTest;

import android.bluetooth.BluetoothAdapter;
import android.webkit.WebView;
import android.widget.CheckBox;

/** Job: the privacy agreement on the first start, and the Bluetooth request on later starts. */
public class FirstStartJobTest extends JobTest {

    @Test
    public void theAgreementNeedsTheTickIsRememberedAndDecliningCloses() throws Exception {
        ActivityController<HomeActivity> first = home();
        Dialog agreement = ShadowDialog.getLatestDialog();
        assertTrue(agreement.isShowing());
        // The agreement is a WebView loading the bundled HTML asset, which must exist and be
        // non-empty.
        assertEquals("file:///android_asset/privacy_policy.html",
                shadowOf((WebView) agreement.findViewById(R.id.tv_alertdialog_infoId)).getLastLoadedUrl());
        assertTrue(app.getAssets().open(app.getString(R.string.privacy_policy)).available() > 0);

        agreement.findViewById(R.id.imageview_alertdialog_okId).performClick();
        // Without the tick, OK only shows a toast and the dialog stays open.
        assertEquals(app.getString(R.string.privacy_policy_agree), ShadowToast.getTextOfLatestToast());
        assertTrue(agreement.isShowing());
        ((CheckBox) agreement.findViewById(R.id.checkboxId)).setChecked(true);
        agreement.findViewById(R.id.imageview_alertdialog_okId).performClick();
        assertFalse(agreement.isShowing());
        first.pause().stop().destroy();

        // 以后启动: 不再询问; 蓝牙关着时请求打开, 没有 BLUETOOTH_CONNECT 时等权限应答后再请求
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        ShadowDialog.reset();
        ActivityController<HomeActivity> later = home();
        // The agreement was accepted above, so no dialog appears, and with the permission denied
        // no enable request starts.
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(shadowOf(later.get()).getNextStartedActivityForResult());
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        // The test calls the permission callback itself with request code 1 and grant result 0,
        // which is PackageManager.PERMISSION_GRANTED.
        later.get().onRequestPermissionsResult(1, new String[]{Manifest.permission.BLUETOOTH_CONNECT}, new int[]{0});
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(later.get()).getNextStartedActivityForResult().intent.getAction());
        later.pause().stop().destroy();

        // Clearing this preferences file resets the stored acceptance, so the next start shows the
        // agreement again.
        app.getSharedPreferences("Jalvolor_STbox_isFast", 0).edit().clear().commit();
        ActivityController<HomeActivity> declined = home();
        // Pressing the decline button must finish the home screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.imageview_alertdialog_faseId).performClick();
        assertTrue(declined.get().isFinishing());
    }
}
