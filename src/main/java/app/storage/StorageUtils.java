/*
 * Creates a named folder directly under the app's external files dir; it does nothing when that
 * dir is null because external storage is unavailable, or when the folder already exists.
 */
package app.storage;

import android.content.Context;

import java.io.File;

public class StorageUtils {

    public static void createDirectory(Context context, String directoryName) {
        File targetDir = context.getExternalFilesDir(null);
        if (targetDir != null) {
            String targetDirPath = targetDir.getAbsolutePath();

            File fileTargetDir = new File(targetDirPath + File.separator + directoryName);
            if (!fileTargetDir.exists()) {
                // mkdir makes one level only, and its result is not checked.
                fileTargetDir.mkdir();
            }
        }
    }
}
