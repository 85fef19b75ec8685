/*
 * Static helpers that turn images bundled in app assets or stored on disk into Bitmaps, returning
 * null instead of throwing when a file is missing, undecodable or too large for memory.
 * loadRandomAsset lists one asset folder's image files with listAssetImages, picks one with
 * randomIndex and decodes it with loadAsset. isValid is the check callers apply to any bitmap
 * these loaders return.
 */
package app.imagefilter;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Random;

public class ImageAssets {

    /**
     * True only for a non-null bitmap that has not been recycled, so it also rejects the null the
     * loaders return on failure.
     */
    public static boolean isValid(Bitmap bitmap) {
        return !(bitmap == null || bitmap.isRecycled());
    }

    /**
     * Returns a value from 0 to len - 1; len must be positive, because Random.nextInt throws for
     * zero or less.
     */
    public static int randomIndex(int len) {
        Random random = new Random();
        return random.nextInt(len);
    }

    public static Bitmap loadRandomAsset(Context context, String dir) {
        ArrayList<String> files = listAssetImages(context, dir);
        // A missing or empty listing returns null here, which also keeps randomIndex from being
        // called with 0.
        if (files == null || files.isEmpty()) {
            return null;
        }
        String name = files.get(randomIndex(files.size()));
        return loadAsset(context, dir + File.separator + name);
    }

    public static ArrayList<String> listAssetImages(Context context, String dir) {
        if (context == null || dir == null || dir.isEmpty()) {
            return null;
        }
        ArrayList<String> files = new ArrayList<>();
        String[] tmpFiles = null;
        try {
            tmpFiles = context.getAssets().list(dir);
        } catch (IOException e) {
            Log.e("InkeImageFilter", "getFilesFromAsset error:" + e.getMessage());
            e.printStackTrace();
        }
        for (String temp : tmpFiles) {
            // The suffix is the text after the last dot, or the whole name when there is no dot:
            // "a.JPG" gives "JPG" and is kept, while "readme" gives "readme" and is skipped.
            String suffix = temp.substring(temp.lastIndexOf('.') + 1);
            if (suffix.equalsIgnoreCase("png")
                    || suffix.equalsIgnoreCase("jpg")
                    || suffix.equalsIgnoreCase("jpeg")) {
                files.add(temp);
            }
        }
        return files;
    }

    public static Bitmap loadAsset(Context context, String path) {
        if (context == null || path == null || path.isEmpty()) {
            return null;
        }
        AssetManager am = context.getAssets();
        InputStream inputStream = null;
        Bitmap bitmap = null;
        try {
            inputStream = am.open(path);
            // decodeStream returns null for data it cannot decode, so a null result means either
            // no asset or not an image.
            bitmap = BitmapFactory.decodeStream(inputStream);
        } catch (IOException e) {
            e.printStackTrace();
            Log.d("InkeImageFilter", "getBitmapFromAsset error:" + e.getMessage());
        } catch (Exception e) {
            Log.d("InkeImageFilter", "getBitmapFromAsset error:" + e.getMessage());
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            Log.d("InkeImageFilter", "getBitmapFromAsset error:" + e.getMessage());
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ignored) {
                }
            }
        }
        return bitmap;
    }

    public static Bitmap loadDisk(String path) {
        if (path == null || path.isEmpty()) {
            return null;
        }
        FileInputStream fis = null;
        Bitmap bitmap = null;
        File image = new File(path);
        try {
            // A file that does not exist gives null with nothing logged.
            if (image.exists()) {
                fis = new FileInputStream(image);
                bitmap = BitmapFactory.decodeStream(fis);
            }
        } catch (IOException ex) {
            Log.d("InkeImageFilter", "getBitmapFromDisk error:" + ex.getMessage());
            ex.printStackTrace();
        } catch (OutOfMemoryError ex) {
            bitmap = null;
            Log.d("InkeImageFilter", "getBitmapFromDisk error:" + ex.getMessage());
            ex.printStackTrace();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        return bitmap;
    }

}
