/*
 * Blends a randomly chosen bundled image over an image file on disk on the GPU, writes the result
 * as a JPEG into the app's external cache, and reports the saved path through a callback.
 * applyBlendFilter loads both bitmaps, wires them into a two-input normal blend and hands the
 * prepared GPUImage to executeSave. SaveTask renders and writes the image off the calling thread
 * and starts a media scan. It then posts the listener back to the thread that created the task,
 * where applyBlendFilter's listener checks the file and calls the callback.
 */
package app.imagefilter;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageNormalBlendFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageTwoInputFilter;

public class BlendFilter {

    /**
     * Receives the outcome of one applyBlendFilter call: a file path on success or the empty
     * string on failure.
     */
    public interface ResultCallback {
        void onResult(String path);
    }

    /**
     * The callback gets "" when either bitmap fails to load or the save fails. Otherwise it gets
     * the saved file path once the save and the media scan finish. A null context or an empty path
     * returns without calling it.
     */
    public static void applyBlendFilter(Context context, String controlPath, ResultCallback callback) {
        if (context == null || controlPath == null || controlPath.isEmpty()) {
            return;
        }
        // The blend layer is picked at random from the image files in the "blend" asset folder, so
        // repeated calls on the same input can give different results.
        Bitmap srcBitmap = ImageAssets.loadRandomAsset(context, "blend");
        if (!ImageAssets.isValid(srcBitmap)) {
            Log.d("InkeImageFilter", "srcBitmap not available:");
            if (callback != null) {
                callback.onResult("");
            }
            return;
        }
        // The asset becomes the filter's second input through setBitmap; the disk image set on
        // GPUImage below is the first input it is blended with.
        GPUImageTwoInputFilter blendFilter = new GPUImageNormalBlendFilter();
        blendFilter.setBitmap(srcBitmap);

        Bitmap dstBitmap = ImageAssets.loadDisk(controlPath);
        if (!ImageAssets.isValid(dstBitmap)) {
            Log.d("InkeImageFilter", "dstBitmap not available:");
            if (callback != null) {
                callback.onResult("");
            }
            return;
        }

        final GPUImage gpuImage = new GPUImage(context);
        gpuImage.setImage(dstBitmap);
        gpuImage.setFilter(blendFilter);

        // The pattern gives names of 8 date digits, an underscore and 6 time digits, so names
        // change only once per second.
        SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.CHINESE);
        String name = fmt.format(new Date()) + ".jpg"; // 拼接照片名称

        // Files go in a fixed subfolder of the external cache dir; SaveTask creates that folder
        // when it is missing.
        final String saveToPictures = context.getExternalCacheDir().getAbsolutePath() + File.separator + "viva" + File.separator + name;
        // The listener runs back on this calling thread after the background save, through the
        // handler SaveTask creates.
        BlendFilter.executeSave(saveToPictures, new GPUImage.OnPictureSavedListener() {
            @Override
            public void onPictureSaved(Uri uri) {
                if (callback != null) {
                    // This is the same path built in the same way as saveToPictures, so it matches
                    // the file that was written; "" when the save failed and left no file.
                    String saveToPictures = context.getExternalCacheDir().getAbsolutePath() + File.separator + "viva" + File.separator + name;
                    Log.d("InkeImageFilter", "saveToPictures:" + saveToPictures);
                    callback.onResult(new File(saveToPictures).exists() ? saveToPictures : "");
                }
            }
        }, gpuImage, context);
    }

    /**
     * Builds the task on the calling thread, which must have a Looper because SaveTask's Handler
     * binds to it. AsyncTask.execute then runs tasks one at a time on a shared background thread.
     */
    public static void executeSave(String path, GPUImage.OnPictureSavedListener listener, GPUImage gpuImage, Context context) {
        new SaveTask(path, listener, gpuImage, context).execute();
    }

    /**
     * Renders the filtered image in doInBackground and writes it to path; every outcome reaches
     * the listener through handler, not from the background or scanner thread.
     */
    public static class SaveTask extends AsyncTask<Void, Void, Void> {

        private final String path;
        private final GPUImage.OnPictureSavedListener listener;
        private final Handler handler;
        private final Context context;
        private final GPUImage gpuImage;

        public SaveTask(String path, GPUImage.OnPictureSavedListener listener, GPUImage gpuImage, Context context) {
            this.path = path;
            this.listener = listener;
            // A Handler built with no Looper argument binds to the constructing thread's Looper,
            // and onPictureSaved later runs there.
            handler = new Handler();
            this.context = context;
            this.gpuImage = gpuImage;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The blend is rendered here, off the calling thread, from the image and filter set on
            // gpuImage before the task started.
            Bitmap result = gpuImage.getBitmapWithFilterApplied();
            saveImage(path, result);
            return null;
        }

        private void saveImage(String fileName, Bitmap bitmap) {
            File file = new File(fileName);
            try {
                // Creates the folder chain under the cache dir on first use; the result is not
                // checked, and a missing folder shows up as the IOException below.
                file.getParentFile().mkdirs();
                // The image is written as a JPEG at quality 80. If the file cannot be written, no
                // scan runs and the listener is called with no uri.
                FileOutputStream out = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
                out.close();
                // The scan starts only after the stream is closed, so the scanner sees the
                // complete JPEG; its completion callback posts the listener with the uri the
                // scanner reports.
                MediaScannerConnection.scanFile(context, new String[]{file.toString()}, null,
                        new MediaScannerConnection.OnScanCompletedListener() {
                            @Override
                            public void onScanCompleted(String path, final Uri uri) {
                                if (listener != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            listener.onPictureSaved(uri);
                                        }
                                    });
                                }
                            }
                        });
            } catch (IOException e) {
                e.printStackTrace();
                if (listener != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onPictureSaved(null);
                        }
                    });
                }
            }
        }
    }
}
