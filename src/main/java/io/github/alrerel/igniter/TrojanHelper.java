/*
 * Writes a TrojanConfig to disk as UTF-8 JSON and logs a file's text back; both methods print and
 * swallow any failure, so callers get no sign of an error.
 */
package io.github.alrerel.igniter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

public class TrojanHelper {
    private static final String TAG = "TrojanConfig";

    /** Writes the config's JSON to filepath; a failure is only printed, as in ClashHelper. */
    public static void WriteTrojanConfig(TrojanConfig config, String filepath) {
        try (FileOutputStream fileOutputStream = new FileOutputStream(filepath)) {
            fileOutputStream.write(config.generateTrojanConfigJSON().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void ShowConfig(String filepath) {
        File file = new File(filepath);
        try (FileInputStream fileInputStream = new FileInputStream(file)) {
            // The buffer takes the file's length and one read fills it; a -1 result is clamped to
            // 0 so an empty string is logged.
            byte[] data = new byte[(int) file.length()];
            int read = fileInputStream.read(data);
            LogHelper.v(TAG, "\r\n" + new String(data, 0, Math.max(read, 0), StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
