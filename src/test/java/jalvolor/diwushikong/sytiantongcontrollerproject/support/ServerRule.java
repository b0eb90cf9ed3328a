/*
 * JUnit rule that starts an in-process SYUpdateServer on a fresh temporary folder before each test
 * and stops it afterwards. Tests seed files and settings into that folder and read back the
 * reports the server writes there.
 */
package jalvolor.diwushikong.sytiantongcontrollerproject.support;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import jalvolor.diwushikong.sytiantongcontrollerproject.R;
import sytiantong.server.SYUpdateServer;

/** The update/report server stand-in, in-process where the app's setting points, on its own data folder. */
public class ServerRule extends ExternalResource {
    private final TemporaryFolder folder = new TemporaryFolder();
    private SYUpdateServer server;

    @Override
    protected void before() throws Throwable {
        folder.create();
        String base = RuntimeEnvironment.getApplication().getString(R.string.server_base_url);
        // The port is the text after the last colon of server_base_url, so a base ending in
        // ':8080' gives 8080. A trailing slash or path after the digits makes parseInt throw
        // NumberFormatException.
        server = new SYUpdateServer(folder.getRoot(), Integer.parseInt(base.substring(base.lastIndexOf(':') + 1)));
        server.start();
    }

    @Override
    protected void after() {
        server.stop();
        folder.delete();
    }

    public ServerRule file(String kind, String type, String name, byte[] content) throws IOException {
        // Stored at files/<kind>/<type>/<name> under the server's folder, and an existing file of
        // that name is overwritten.
        File dir = new File(folder.getRoot(), "files/" + kind + "/" + type);
        dir.mkdirs();
        Files.write(new File(dir, name).toPath(), content);
        return this;
    }

    public ServerRule lowBattery(int number) throws IOException {
        // Rewrites the whole settings file, so only the last call's value remains.
        Files.write(new File(folder.getRoot(), "settings.properties").toPath(), ("lowBatteryNumber=" + number + "\n").getBytes(StandardCharsets.UTF_8));
        return this;
    }

    /** The reports recorded under that name, one JSON line each. */
    public List<String> reports(String name) throws IOException {
        File f = new File(folder.getRoot(), "reports/" + name + ".log");
        // When nothing was reported under that name, this gives an empty list rather than an
        // exception.
        return f.isFile() ? Files.readAllLines(f.toPath(), StandardCharsets.UTF_8) : new ArrayList<String>();
    }
}
