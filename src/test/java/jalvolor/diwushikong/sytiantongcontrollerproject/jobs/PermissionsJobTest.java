/*
 * Starts SYPermissionActivity with location and contacts denied and checks the status text and
 * colour of the rows. It taps two rows to see which permission each one requests. It then grants
 * contacts and delivers the result by calling onRequestPermissionsResult directly. The contact
 * load that follows is seen through SIngleMangerPhoneUser's shared state. Pausing and resuming the
 * screen then shows the contacts row as granted, in green.
 */
package jalvolor.diwushikong.sytiantongcontrollerproject.jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Color;
import jalvolor.diwushikong.sytiantongcontrollerproject.Activity.SYPermissionActivity;
import jalvolor.diwushikong.sytiantongcontrollerproject.SIngleMangerPhoneUser;
import jalvolor.diwushikong.sytiantongcontrollerproject.support.Contacts;
import org.robolectric.Robolectric;

/** Job: the permissions screen shows each permission, asks for a missing one, and loads contacts once granted. */
public class PermissionsJobTest extends JobTest {

    @Test
    public void eachRowShowsItsStateATapAsksAndGrantingContactsLoadsThem() {
        Contacts.install("张三", "13800000000");
        // Only these two are denied here, and the microphone row is still expected to read as
        // granted.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_CONTACTS);
        ActivityController<SYPermissionActivity> screen = Robolectric.buildActivity(SYPermissionActivity.class).setup();
        SYPermissionActivity p = screen.get();
        assertEquals("未授权", text(p, R.id.location_status));
        // The text colour is compared with the resolved R.color value, not a literal.
        assertEquals(app.getColor(R.color.red), ((TextView) p.findViewById(R.id.location_status)).getCurrentTextColor());
        assertEquals("已授权", text(p, R.id.microphone_status));

        click(p, R.id.location_btn);
        // getLastRequestedPermission holds only the latest request, so each tap is checked right
        // after it happens.
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, shadowOf(p).getLastRequestedPermission().requestedPermissions);
        click(p, R.id.tongxinlu_btn);
        assertArrayEquals(new String[]{Manifest.permission.READ_CONTACTS}, shadowOf(p).getLastRequestedPermission().requestedPermissions);

        // The shadow grant comes first, so any permission check made inside the callback sees it;
        // the request code is reused from the last request, the contacts tap.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        p.onRequestPermissionsResult(shadowOf(p).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.READ_CONTACTS}, new int[]{PackageManager.PERMISSION_GRANTED});
        await("contacts loaded", () -> SIngleMangerPhoneUser.sharedCenter().isFinshedRedFlg);
        // The first loaded contact must be the one installed at the start.
        assertEquals("张三", SIngleMangerPhoneUser.sharedCenter().arrayList.get(0).userName);
        // The row is checked only after pause and resume; its text before that is not asserted.
        screen.pause().resume();
        assertEquals("已授权", text(p, R.id.tongxinlu_status));
        assertEquals(app.getColor(R.color.green), ((TextView) p.findViewById(R.id.tongxinlu_status)).getCurrentTextColor());
    }
}
