/*
 * Goes from Home to settings, enters log701 in the input dialog and opens the log console. It then
 * checks the frames written on the Box's message socket: a 9-byte switch-on frame, a 17-byte AT
 * command frame, and a 9-byte switch-off frame on leaving. A 0x14 frame sent back by the Box must
 * show up in the console text and be appended to the log file in the app's external files
 * directory.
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

import jalvolor.diwushikong.sytiantongcontrollerproject.Activity.SYlogUtils.SyLogInfoTool;
import java.io.File;
import java.nio.file.Files;

/** Job: the log console switches the box's log on, sends AT commands and shows and stores the log lines. */
public class LogConsoleJobTest extends JobTest {

    /**
     * XOR of f[0] to f[end-1], the check byte these frames carry right before the closing 0x24.
     * For example, in the 9-byte frame, index 7 holds the XOR of bytes 0 to 6.
     */
    private static byte bcc(byte[] f, int end) {
        byte b = 0;
        for (int i = 0; i < end; i++) {
            b ^= f[i];
        }
        return b;
    }

    @Test
    public void theConsoleSendsAtCommandsAndShowsAndStoresTheLog() throws Exception {
        Box box = new Box("STbox-01", "S7C013");
        ActivityController<HomeActivity> home = linkedHome(box);
        await("message channel open", () -> Box.messageSocket() != null);
        BluetoothSocket channel = Box.messageSocket();
        click(home.get(), R.id.clickItem4Id);
        ActivityController<? extends Activity> settings = open(home.get());
        click(settings.get(), R.id.image_setting_item1Id);
        Dialog input = ShadowDialog.getLatestDialog();
        ((EditText) input.findViewById(R.id.tv_alertdialog_infoId)).setText("log701");
        input.findViewById(R.id.imageview_alertdialog_okId).performClick();
        ActivityController<? extends Activity> console = open(settings.get());
        Activity c = console.get();
        assertTrue(text(c, R.id.longTextView).startsWith("成功接入设备,并开启日志读取指令"));
        // Box.read waits up to 5000 ms for exactly this many bytes. The expected array embeds
        // bcc(on, 7), so only the check byte is computed from what was received.
        byte[] on = Box.read(channel, 9, 5000);
        assertArrayEquals(new byte[]{0x4C, 0x53, 0x23, 0x23, 0x14, 0x01, 0x01, bcc(on, 7), 0x24}, on);

        ((EditText) c.findViewById(R.id.inputMessageId)).setText("AT+CSQ");
        click(c, R.id.image_sendBtnId);
        // 17 bytes = a 7-byte header, "AT+CSQ\r\n" in bytes 7 to 14, the XOR of bytes 0 to 14 at
        // index 15, and 0x24 at index 16. The app adds CR LF to the typed text.
        byte[] at = Box.read(channel, 17, 5000);
        assertEquals("AT+CSQ\r\n", new String(at, 7, 8, StandardCharsets.US_ASCII));
        assertEquals(bcc(at, 15), at[15]);
        assertEquals(0x24, at[16]);
        assertTrue(text(c, R.id.longTextView).contains("发送AT:AT+CSQ"));

        Box.send(channel, 0x14, "+CSQ: 20,99".getBytes(StandardCharsets.UTF_8));
        await("log line shown", () -> text(c, R.id.longTextView).contains("+CSQ: 20,99"));
        File log = new File(app.getExternalFilesDir(null), SyLogInfoTool.LOG_FILE_NAME);
        // The file may not exist yet, so the await polls until it is a file containing the line; a
        // read error fails the run.
        await("log line stored", () -> {
            try {
                return log.isFile() && new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).contains("+CSQ: 20,99");
            } catch (java.io.IOException e) {
                throw new AssertionError(e);
            }
        });

        click(c, R.id.image_backId);
        byte[] off = Box.read(channel, 9, 5000);
        // The leaving frame has the same length, and byte 6 is 0x00 where the switch-on frame has
        // 0x01.
        assertEquals(0x00, off[6]);
    }
}
