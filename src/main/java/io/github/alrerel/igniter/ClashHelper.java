/*
 * Writes the whole text of a file to the verbose log under "ClashConfig". The file goes into one
 * buffer sized by its length, and any exception is printed and swallowed.
 */
package io.github.alrerel.igniter;

import java.io.File;
import java.io.FileInputStream;

public class ClashHelper {
    private static final String TAG = "ClashConfig";
    public static void ShowConfig(String filepath){
        File file = new File(filepath);
        try {
            try (FileInputStream fileInputStream = new FileInputStream(file)) {

                byte[] data = new byte[(int) file.length()];
                fileInputStream.read(data);

                String content = new String(data);
                LogHelper.v(TAG, "\r\n" + content);
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
