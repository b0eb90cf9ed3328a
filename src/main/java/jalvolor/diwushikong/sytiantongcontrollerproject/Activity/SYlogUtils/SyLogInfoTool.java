/*
 * Appends text lines to a fixed log file inside a caller-chosen directory through one shared,
 * lazily created instance.
 */
package jalvolor.diwushikong.sytiantongcontrollerproject.Activity.SYlogUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * 把 701 日志逐行追加到目录下的日志文件.
 */
public class SyLogInfoTool {

    public static final String LOG_FILE_NAME = "log701.txt";

    private static SyLogInfoTool instance;

    /**
     * Synchronized so concurrent first calls still create only one instance.
     */
    public static synchronized SyLogInfoTool singleShared() {
        if (instance == null) {
            instance = new SyLogInfoTool();
        }
        return instance;
    }

    /**
     * Synchronized so lines from different threads are never interleaved; each call opens, appends
     * and closes the file.
     */
    public synchronized void writInfo_loacl(File dir, String text) {
        if (dir == null || text == null) {
            return;
        }
        // A missing directory is created first; if that fails the line is silently dropped.
        if (!dir.exists() && !dir.mkdirs()) {
            return;
        }
        // The true flag opens in append mode, so earlier lines are kept; the text is written as
        // UTF-8 followed by a newline.
        try (FileOutputStream out = new FileOutputStream(new File(dir, LOG_FILE_NAME), true)) {
            out.write((text + "\n").getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
