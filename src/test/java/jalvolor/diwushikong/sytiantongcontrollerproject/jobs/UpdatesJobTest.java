/*
 * Walks the updates screen reached through settings. The server holds a newer apk, an older and a
 * newer firmware image, and the box answers 0x19 with a BLE version string and 0x20 with
 * readiness. The test checks the offered versions, the apk download and install intent, and the
 * firmware transfer in 512-byte packets over the RFCOMM message channel, each one acknowledged by
 * hand. It ends with the factory-restore command and its result dialog. The message socket must be
 * captured before the OTA screen opens, since the packet loop reads and answers on it directly.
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

import android.net.Uri;
import java.io.File;

/** Job: updates: the newer app is downloaded and installed, the newer firmware is sent to the box, factory restore. */
public class UpdatesJobTest extends JobTest {

    @Test
    public void newerAppAndFirmwareAreOfferedInstalledAndSentAndTheFactoryProgramRestores() throws Exception {
        // 1300 bytes, each set to its index truncated to a byte, so a misplaced chunk shows in the
        // final array compare; 1300 gives packets of 512, 512 and 276 bytes.
        byte[] firmware = new byte[1300];
        for (int i = 0; i < firmware.length; i++) {
            firmware[i] = (byte) i;
        }
        // S7C012 and S7C014 sit on either side of the box's S7C013, and the screen is expected to
        // offer S7C014.
        server.file("android", "stboxsbox", "第五时空v2.4.37.apk", "apk".getBytes(StandardCharsets.US_ASCII))
                .file("mcu", "scbox", "S7C012.bin", new byte[]{1})
                .file("mcu", "scbox", "S7C014.bin", firmware);
        Box box = new Box("STbox-01", "S7C013");
        // Any 0x19 write is answered with a frame whose body is this BLE version text.
        box.answers.put(0x19, f -> new byte[][]{Box.frame(0x19, "BLE_V1.2.3_2024___".getBytes(StandardCharsets.US_ASCII))});
        // 设备就绪: 结果字节 [3] 为 0
        box.answers.put(0x20, f -> new byte[][]{Box.reply(0x20, 0, 0)});
        ActivityController<HomeActivity> home = connectedHome(box);
        // A linked status frame opens the message channel, which the firmware transfer uses.
        box.push(box.status(3, true, 0, 60, 1));
        await("message channel open", () -> Box.messageSocket() != null);
        BluetoothSocket channel = Box.messageSocket();
        click(home.get(), R.id.clickItem4Id);
        ActivityController<? extends Activity> settings = open(home.get());
        click(settings.get(), R.id.image_setting_item4Id);
        ActivityController<? extends Activity> ota = open(settings.get());
        Activity o = ota.get();

        await("firmware offered", () -> text(o, R.id.tv_mcu).equals("当前固件mcu版本:S7C013.bin\n最新固件mcu版本:S7C014.bin"));
        await("app offered", () -> text(o, R.id.tv_android).endsWith("最新app版本:第五时空v2.4.37.apk"));
        assertEquals(View.VISIBLE, o.findViewById(R.id.ll_android).getVisibility());
        assertEquals(View.VISIBLE, o.findViewById(R.id.ll_mcu).getVisibility());
        await("BLE version", () -> text(o, R.id.tv_ble).equals("当前固件蓝牙版本:BLE_V1.2.3_2024___"));

        // 软件升级: 下载后交给安装程序
        click(o, R.id.ll_android);
        ShadowDialog.getLatestDialog().findViewById(R.id.imageview_alertdialog_okId).performClick();
        // peek leaves the intent queued so that getNextStartedActivity below still returns it.
        await("installer started", () -> shadowOf(o).peekNextStartedActivity() != null);
        Intent install = shadowOf(o).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("content", install.getData().getScheme());
        assertEquals("jalvolor.diwushikong.sytiantongcontrollerproject.provider", install.getData().getAuthority());
        // The apk must have been saved under the app's external files directory with its server
        // name.
        assertTrue(new File(app.getExternalFilesDir(null), "第五时空v2.4.37.apk").isFile());

        // 固件升级: 0x20 {01}, 设备就绪后按包发送, 每包确认
        click(o, R.id.ll_mcu);
        ShadowDialog.getLatestDialog().findViewById(R.id.imageview_alertdialog_okId).performClick();
        await("upgrade started", () -> box.written(0x20).size() == 1);
        // Byte 4 is the first body byte; 1 starts an upgrade, while the restore below writes 2.
        assertEquals(1, box.written(0x20).get(0)[4]);
        java.io.ByteArrayOutputStream received = new java.io.ByteArrayOutputStream();
        for (int k = 1; k <= 3; k++) {
            // For k = 1, 2, 3 this gives 512, 512 and 1300 - 1024 = 276 bytes.
            int payload = Math.min(512, firmware.length - (k - 1) * 512);
            // Each packet is 12 header bytes, the payload and 3 trailing bytes, for example 12 +
            // 276 + 3 = 291 for the last; read waits up to 10 s.
            byte[] packet = Box.read(channel, 12 + payload + 3, 10000);
            assertEquals(12 + payload + 3, packet.length);
            assertEquals(0x21, packet[4]);
            // Byte 6 is checked against 3, and byte 8 against the packet index k.
            assertEquals(3, packet[6]);
            assertEquals(k, packet[8]);
            received.write(packet, 12, payload);
            // The app sends the next packet only after this 0x21 acknowledgement carrying the
            // packet index.
            Box.send(channel, 0x21, new byte[]{0, (byte) k});
        }
        // The three payloads joined back together must equal the firmware byte for byte.
        assertArrayEquals(firmware, received.toByteArray());
        await("verifying", () -> ShadowDialog.getLatestDialog() != null
                && ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_prograssId)).getText().toString().contains("mcu固件正在校验"));
        // The final result goes out as a 0x20 reply frame, with 2 at byte 3 where the app reads
        // the result.
        box.push(Box.reply(0x20, 2, 0));
        await("upgrade result", () -> alertTitle().equals("升级成功"));

        // 恢复出厂程序
        click(o, R.id.image_ota_item1Id);
        await("restore written", () -> box.written(0x20).size() == 2);
        // The second 0x20 write carries body byte 2 for the factory restore.
        assertEquals(2, box.written(0x20).get(1)[4]);
        await("restore result", () -> alertTitle().equals("恢复出厂程序成功"));
    }
}
