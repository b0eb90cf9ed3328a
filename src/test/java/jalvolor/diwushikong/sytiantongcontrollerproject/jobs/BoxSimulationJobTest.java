/*
 * Opens the box simulation screen and plays the phone side of an RFCOMM link through Robolectric's
 * Bluetooth shadows. A device connects to the screen's listening server socket, and the test waits
 * for audio written by the simulation and feeds 1024 bytes back. It then checks that leaving the
 * screen ends the server thread. A second screen, left while still listening, must close its
 * server socket.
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

import android.bluetooth.BluetoothServerSocket;
import jalvolor.diwushikong.sytiantongcontrollerproject.Activity.SimulationSboxActivity.SimulationSboxActivity;
import jalvolor.diwushikong.sytiantongcontrollerproject.Ble_HFP.Server.BluetoothServerThread;
import java.io.InputStream;
import org.robolectric.Robolectric;

/** Job: the box simulation runs the RFCOMM audio server while its screen is open. */
public class BoxSimulationJobTest extends JobTest {

    @Test
    public void theSimulationServesAPhoneAndStopsWhenLeft() throws Exception {
        Box box = new Box("STbox-01", "S7C013");
        ActivityController<SimulationSboxActivity> screen = Robolectric.buildActivity(SimulationSboxActivity.class).setup();
        assertEquals("模拟设备已开启,等待手机连接", text(screen.get(), R.id.tv_simulationStateId));
        // The server thread is taken from the screen's serverThread field and must already be
        // running once setup returns.
        BluetoothServerThread server = (BluetoothServerThread) field(screen.get(), "serverThread");
        assertTrue(server.isAlive());

        // deviceConnected gives the pending accept a socket for the box device; its output sink
        // shows what the simulation writes, and its input feeder supplies what it reads.
        BluetoothSocket phone = shadowOf((BluetoothServerSocket) field(server, "serverSocket")).deviceConnected(box.device);
        InputStream fromBox = shadowOf(phone).getOutputStreamSink();
        await("microphone audio streamed", () -> {
            try {
                return fromBox.available() > 0;
            } catch (java.io.IOException e) {
                throw new AssertionError(e);
            }
        });
        shadowOf(phone).getInputStreamFeeder().write(new byte[1024]);

        screen.pause().stop().destroy();
        // Draining on each poll keeps the simulation's writes from piling up unread; an
        // IOException means the stream is closed, and either way the test waits for the thread to
        // end.
        await("server stopped", () -> {
            try {
                fromBox.skip(fromBox.available());
            } catch (java.io.IOException e) {
                return !server.isAlive();
            }
            return !server.isAlive();
        });

        // 等待手机连接时离开: 监听的 socket 随之关闭
        ActivityController<SimulationSboxActivity> waiting = Robolectric.buildActivity(SimulationSboxActivity.class).setup();
        Object listening = field(field(waiting.get(), "serverThread"), "serverSocket");
        waiting.pause().stop().destroy();
        // The shadow's private closed flag is read because no connection ever reached this socket.
        assertTrue((Boolean) field(shadowOf((BluetoothServerSocket) listening), "closed"));
    }
}
