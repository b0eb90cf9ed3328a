/*
 * Talks to the update and report server whose base URL comes from the server_base_url string
 * resource. Every public method starts its own thread, so every callback runs off the main thread.
 * GET and POST calls go through request, which returns the body only for HTTP 200. The reports are
 * fire-and-forget, with failures only printed. Downloads stream into a ".part" file and rename it
 * over the target only after the byte count checks out.
 */
package jalvolor.diwushikong.sytiantongcontrollerproject;

import android.content.Context;
import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import jalvolor.diwushikong.sytiantongcontrollerproject.SYUtils.SYLowBatteryNumberUtils;

/**
 * 更新/上报服务器: 查询最新版本, 下载, 低电量阈值, SOS 位置上报和设备入网上报.
 * 服务器地址是 res/values 的 server_base_url. 回调都在子线程.
 */
public class SYHttpUtils {

    /**
     * Milliseconds, used for both connect and read timeouts, so a stalled server fails after 15
     * seconds per phase.
     */
    private static final int TIMEOUT = 15000;

    public interface OnLookVrisonBlock {
        void callBack(boolean isOkFlg, VrisonModel model);
    }

    public interface OnDownLoaderBlock {
        void callBack(boolean isOkFlg, int progress, boolean isLoading);
    }

    /**
     * Fields are filled by Gson from JSON keys of the same names; a response is usable only when
     * file_name and url are both present.
     */
    public static class VrisonModel {
        public String file_name;
        public String url;
        public String type;
    }

    /**
     * Read on every call, so the resource value is never cached here.
     */
    private String baseUrl() {
        return SYApplication.getAppContext().getString(R.string.server_base_url);
    }

    /** 查询服务器上 kind(android/mcu/tt) 与 type 的最新文件 */
    public void lookVrison(final String kind, final String type, final OnLookVrisonBlock block) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                VrisonModel model = null;
                try {
                    // Query values are URL-encoded; with kind "mcu" and type "a" the URL is the
                    // base followed by "/version?kind=mcu&type=a".
                    String url = Uri.parse(baseUrl() + "/version").buildUpon()
                            .appendQueryParameter("kind", kind).appendQueryParameter("type", type).build().toString();
                    String body = request("GET", url, null);
                    // A non-200 response leaves model null, which the check below reports as
                    // failure.
                    model = body == null ? null : new Gson().fromJson(body, VrisonModel.class);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                boolean ok = model != null && model.file_name != null && model.url != null;
                if (block != null) {
                    // On failure the model is passed as null, so callers need only test isOkFlg.
                    block.callBack(ok, ok ? model : null);
                }
            }
        }).start();
    }

    /** 下载到 getExternalFilesDir(null)/fileName, 过程中回调进度 */
    public void downLoader(final Context context, final String fileName, final String url, final OnDownLoaderBlock block) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                File file = new File(context.getExternalFilesDir(null), fileName);
                // Writing into a sibling ".part" file keeps any previous complete file intact
                // until the new one is fully received.
                File part = new File(file.getPath() + ".part");
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setConnectTimeout(TIMEOUT);
                    connection.setReadTimeout(TIMEOUT);
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        throw new IOException("HTTP " + connection.getResponseCode());
                    }
                    // This is -1 when the server sends no length, and then progress stays at 0
                    // until the final callback.
                    long total = connection.getContentLengthLong();
                    long done = 0;
                    int lastProgress = -1;
                    try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                        byte[] buf = new byte[8192];
                        int n;
                        while ((n = in.read(buf)) > 0) {
                            out.write(buf, 0, n);
                            done += n;
                            // With 20000 bytes expected and 8192 received, progress is
                            // 8192*100/20000 = 40.
                            int progress = total > 0 ? (int) (done * 100 / total) : 0;
                            // Reports each whole percent at most once, no matter how many buffers
                            // it takes.
                            if (progress != lastProgress) {
                                lastProgress = progress;
                                block.callBack(true, progress, true);
                            }
                        }
                    }
                    // A stream that ends early with a known length is treated as a failure rather
                    // than saved.
                    if (total > 0 && done != total) {
                        throw new IOException("incomplete download");
                    }
                    // Any old file is deleted first because renameTo may not replace an existing
                    // target.
                    if ((file.exists() && !file.delete()) || !part.renameTo(file)) {
                        throw new IOException("cannot save " + file);
                    }
                    // Only this callback has isLoading false with success; it arrives once the
                    // file is in place.
                    block.callBack(true, 100, false);
                } catch (Exception e) {
                    e.printStackTrace();
                    // The partial file is removed, so a retry starts from zero.
                    part.delete();
                    block.callBack(false, 0, false);
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        }).start();
    }

    /** 取服务器的低电量阈值并保存 */
    public void getLowBatteryNumber(final Context context) {
        // Holds only the application context, so the background thread does not keep an activity
        // alive.
        final Context appContext = context.getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String body = request("GET", baseUrl() + "/lowBattery", null);
                    if (body != null) {
                        JsonObject json = new Gson().fromJson(body, JsonObject.class);
                        // A missing key leaves the stored threshold unchanged; a non-numeric value
                        // throws and is only printed.
                        if (json != null && json.has("lowBatteryNumber")) {
                            new SYLowBatteryNumberUtils().local_setLowBatteryNumber(appContext, json.get("lowBatteryNumber").getAsInt());
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /** SOS 位置上报 */
    public void network_message(double latitude, double longitude, String imei) {
        Map<String, Object> map = new HashMap<>();
        map.put("latitude", latitude);
        map.put("longitude", longitude);
        map.put("imei", imei);
        post("/report/location", map);
    }

    /** 设备入网状态上报 */
    public void sboxUserLogin(String mac, String netState, boolean isWifi, String attemptNo) {
        Map<String, Object> map = new HashMap<>();
        map.put("mac", mac);
        map.put("state", netState);
        map.put("isWifi", isWifi);
        map.put("count", attemptNo);
        post("/report/login", map);
    }

    /**
     * Serializes the map to JSON and posts it on a new thread; the response body is ignored.
     */
    private void post(final String path, final Map<String, Object> map) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    request("POST", baseUrl() + path, new Gson().toJson(map));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /** 返回 200 的响应体, 其它状态返回 null */
    private String request(String method, String url, String json) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod(method);
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            // Only requests with a JSON body send one; a GET passes null and writes nothing.
            if (json != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(json.getBytes(StandardCharsets.UTF_8));
                }
            }
            // Any status other than 200, including other 2xx codes, makes the caller see null.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buf = new byte[4096];
                int n;
                while ((n = in.read(buf)) > 0) {
                    body.write(buf, 0, n);
                }
            }
            // The body is decoded as UTF-8 whatever charset the server declares.
            return body.toString("UTF-8");
        } finally {
            // Disconnects on every path, including a null return and exceptions.
            connection.disconnect();
        }
    }
}
