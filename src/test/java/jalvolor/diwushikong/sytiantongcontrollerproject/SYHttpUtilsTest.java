/*
 * Drives SYHttpUtils against the files registered with ServerRule. A version lookup must return
 * the highest-numbered file for one kind and box type. A failed download must report failure and
 * leave nothing on disk. Callbacks arrive on other threads, so each result goes through a one-slot
 * queue and is awaited with a timeout.
 */
package jalvolor.diwushikong.sytiantongcontrollerproject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import jalvolor.diwushikong.sytiantongcontrollerproject.support.ServerRule;

/** The server rules the update jobs rest on: the newest file is offered, a failed download says so. */
@RunWith(RobolectricTestRunner.class)
public class SYHttpUtilsTest {

    @Rule
    public ServerRule server = new ServerRule();

    @Test
    public void lookupOffersTheNewestFileOfThatKindAndType() throws Exception {
        // Three sbox files are registered out of order, plus one scbox file that must not be
        // picked for sbox.
        server.file("mcu", "sbox", "S7B005.bin", new byte[1])
                .file("mcu", "sbox", "S7B012.bin", new byte[1])
                .file("mcu", "sbox", "S7B009.bin", new byte[1])
                .file("mcu", "scbox", "S7C020.bin", new byte[1]);
        BlockingQueue<SYHttpUtils.VrisonModel> answers = new ArrayBlockingQueue<>(1);
        // A failure becomes an empty model, so the assertions below fail on its null fields rather
        // than on a missing answer.
        new SYHttpUtils().lookVrison("mcu", "sbox", (ok, model) -> answers.add(ok ? model : new SYHttpUtils.VrisonModel()));
        SYHttpUtils.VrisonModel model = answers.poll(10, TimeUnit.SECONDS);
        assertEquals("S7B012.bin", model.file_name);
        assertEquals("mcu", model.type);
        assertTrue(model.url.endsWith("/S7B012.bin"));
    }

    @Test
    public void aDownloadThatFailsIsReportedAsFailedAndLeavesNoFile() throws Exception {
        BlockingQueue<Boolean> finished = new ArrayBlockingQueue<>(1);
        new SYHttpUtils().downLoader(RuntimeEnvironment.getApplication(), "S7B099.bin",
                "http://127.0.0.1:8686/files/mcu/sbox/S7B099.bin", (ok, progress, loading) -> {
                    // Progress calls arrive with loading true; only the final call carries the
                    // outcome.
                    if (!loading) {
                        finished.add(ok);
                    }
                });
        // Nothing registered in this test serves this file, so the download cannot succeed.
        assertFalse(finished.poll(10, TimeUnit.SECONDS));
        // No file under that name may remain in the external files directory after the failure.
        assertFalse(new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "S7B099.bin").exists());
    }
}
