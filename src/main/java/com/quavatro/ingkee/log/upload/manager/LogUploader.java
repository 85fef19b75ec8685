/*
 * Zips every file under a set of log directories into one timestamped archive, asks a token
 * endpoint for an upload target, sends the archive there with PUT, and reports through
 * LogUploadListener. upload() starts a worker thread that runs zipLogs. zipLogs gathers files with
 * getFileList and writes them with appendToZip, whose onZipped hands the archive to uploadLogs;
 * uploadLogs chains two asynchronous network calls. Every listener callback is posted to the
 * main-thread Handler. Failures carry codes 1001 to 1005, and once the archive exists it is
 * deleted on each failure and after the PUT finishes.
 */
package com.quavatro.ingkee.log.upload.manager;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.inke.core.network.IKNetworkManager;
import com.inke.core.network.http.ProgressListener;
import com.inke.core.network.http.UploadRequest;
import com.inke.core.network.model.BaseRequest;
import com.inke.core.network.model.BaseResponse;
import com.quavatro.ingkee.json.Jsons;
import com.quavatro.ingkee.log.upload.model.ReqUploadUrlModel;
import com.quavatro.ingkee.log.upload.model.ReqUploadUrlParamEntity;
import com.quavatro.ingkee.log.upload.model.TrackLogResult;
import com.quavatro.ingkee.log.upload.model.UploadFileModel;
import com.quavatro.ingkee.log.upload.model.UploadUrlResultEntity;
import com.quavatro.ingkee.log.upload.utils.IKLogMd5Utils;
import com.quavatro.ingkee.log.upload.utils.IKStorageUtils;
import com.quavatro.ingkee.tracker.Trackers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LogUploader{

    /**
     * Read for the uid, the context that locates the archive folder, the biz name used in the task
     * field, and the token URL.
     */
    public LogUploadConfig mConfig;
    /***
     * 上传日志路径列表
     */
    public CopyOnWriteArraySet<String> mPaths;
    /**
     * All listener callbacks are posted through this handler, so they run on the main thread
     * whichever thread produced them.
     */
    public Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * May be null. Every call site checks it before posting.
     */
    public LogUploadListener mLogUploadListener;

    /**
     * The set is kept as given, not copied, so paths added before zipLogs iterates it are
     * included.
     */
    public LogUploader(LogUploadConfig config,CopyOnWriteArraySet<String> subPath,LogUploadListener logUploadListener){
        this.mConfig = config;
        this.mPaths = subPath;
        this.mLogUploadListener = logUploadListener;
    }

    /**
     * 压缩日志文件
     *
     * @param paths 文件目录
     */
    private void zipLogs(final CopyOnWriteArraySet<String> paths) {

        // onStart is posted before any check, so a listener sees onStart even when 1001 follows.
        if (null != mLogUploadListener){
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mLogUploadListener.onStart();
                }
            });
        }


        // A null or empty path set ends in the else branch with 1001.
        if (null != paths && paths.size() > 0) {
            final ArrayList<File> zipFile = new ArrayList<File>();
            // Stores the uid in the shared UploadAtomManager, whose getAtomMap adds it to the
            // token URL in uploadLogs.
            UploadAtomManager.getInstance().initUid(mConfig.getUid());
            // The archive is named by the current time in milliseconds; for example, root "/r" at
            // 123456789 gives "/r/123456789.zip".
            final String zipPath = IKStorageUtils.getRootPath(mConfig.getContext()) + File.separator + System.currentTimeMillis() + ".zip";

            final File finalZip = new File(zipPath);
            // A failed createNewFile is only printed. The FileOutputStream in appendToZip creates
            // or truncates the file anyway.
            if (!finalZip.exists()) {
                try {
                    finalZip.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // Collects the files from every directory in the order the paths are iterated.
            ArrayList<File> zipLogPath = new ArrayList<File>();

            for (String path : paths) {
                File temp = new File(path);
                // Paths that do not exist, are not directories, or cannot be listed (listFiles
                // returns null) are skipped.
                if (temp.exists() && temp.isDirectory() && (null != temp.listFiles())) {

                    // getFileList clears and refills the shared zipFile list and returns it, so
                    // addAll copies this directory's files before the next path clears the list.
                    ArrayList<File> fileList = getFileList(path, zipFile);

                    if (null != fileList) {
                        zipLogPath.addAll(fileList);
                    }
                }
            }
            // Directories that exist but hold no files at any depth end here with 1002, and the
            // empty zip is removed.
            if (zipLogPath.size() <= 0) {
                delete(finalZip);
                //错误提示
                if (mLogUploadListener != null) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mLogUploadListener.onFailure(1002, "LogPath is Empty");
                        }
                    });
                }
                return;
            }

            // TODO: 只允许一个在执行
            appendToZip(finalZip, zipLogPath, new ZipFileListener() {

                @Override
                public void onZipped(File zip) {
                    uploadLogs(zip);
                }

                @Override
                public void onError(Exception e) {
                    // The partly written zip is removed.
                    delete(finalZip);
                    //错误提示
                    if (mLogUploadListener != null) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mLogUploadListener.onFailure(1003, "ZipError");
                            }
                        });
                    }
                }
            });

        } else {
            //错误提示
            if (mLogUploadListener != null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mLogUploadListener.onFailure(1001, "No LogPaths");
                    }
                });
            }
        }
    }

    /***
     * 获取token
     * @param file
     */
    private void uploadLogs(final File file) {

        // Builds a request model for the single archive, posts it to the token URL, and on a
        // usable reply sends the archive with PUT to the returned URL using the returned headers.
        final ReqUploadUrlModel reqUploadUrlModel = new ReqUploadUrlModel();
        UploadFileModel fileModel = new UploadFileModel();
        fileModel.filePath = file.getAbsolutePath();
        fileModel.type = "log";
        fileModel.length = file.length();
        // The task is the biz name, a slash and the current millis; for example, "live" at
        // 123456789 gives "live/123456789".
        fileModel.task = mConfig.getBizName() + "/" + System.currentTimeMillis();
        reqUploadUrlModel.uid = mConfig.getUid();
        // Fills realMd5 and base64 from the file's digest. When no digest is produced, both stay
        // unset.
        generateMd5AndBase64(fileModel, file);
        ArrayList<UploadFileModel> fileList = new ArrayList<>();
        fileList.add(fileModel);
        reqUploadUrlModel.entityList = fileList;

        HashMap<String, Object> params = new HashMap<String, Object>();
        // The array is serialised and parsed back into ReqUploadUrlParamEntity objects, so the
        // POST body carries typed entries under "resource".
        JSONArray jsonArray = getUploadRequestJson(reqUploadUrlModel.entityList);
        String jsonString = jsonArray.toString();
        List<ReqUploadUrlParamEntity> list = Jsons.parseJson2List(jsonString, ReqUploadUrlParamEntity.class);
        params.put("resource", list);

        BaseRequest request = new BaseRequest();
        // Common query parameters come from the atom map, which holds only the uid stored in
        // zipLogs.
        String url = Trackers.getInstance().makeUrl(mConfig.getTokenUrl(), UploadAtomManager.getInstance().getAtomMap());
        request.reqUrl = url;
        request.reqType = IKNetworkManager.REQ_TYPE.POST;
        request.buildType = IKNetworkManager.BUILD_TYPE.TEXT;
        request.reqBody = params;
        BaseResponse<UploadUrlResultEntity> response = new BaseResponse<>(UploadUrlResultEntity.class);
        IKNetworkManager.getInstance().postAsyncHttp(request, response, new IKNetworkManager.NetworkCallback<UploadUrlResultEntity>() {
            @Override
            public void onSuccess(UploadUrlResultEntity result) {
                // Only the first response entry is used; a missing result, list, first entry or
                // header map counts as a token failure, and the zip is removed.
                if (null == result || null == result.response || result.response.isEmpty() || null == result.response.get(0) || null == result.response.get(0).headers) {
                    delete(file);
                    if (null != mLogUploadListener) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mLogUploadListener.onFailure(1004, "Get Token Failed");
                            }
                        });
                    }
                    return;
                }
                // entityList holds only the model built above.
                final UploadFileModel uploadFileModel = reqUploadUrlModel.entityList.get(0);
                uploadFileModel.uploadUrlEntity = result.response.get(0);
                uploadFileModel.uploadState = 0;
                // Header values arrive as lists, and only the first value of each is kept. For
                // example, {"Content-Type": ["application/zip"]} becomes {"Content-Type":
                // "application/zip"}. Keys whose list or first value is null are left out, and the
                // copy keeps the reply's key order.
                LinkedHashMap<String, List<String>> temp = new LinkedHashMap<String, List<String>>(uploadFileModel.uploadUrlEntity.headers);
                final LinkedHashMap<String, String> headers = new LinkedHashMap<String, String>();
                for (String key : temp.keySet()) {
                    if (null != temp.get(key) && null != temp.get(key).get(0)) {
                        headers.put(key, temp.get(key).get(0));
                    }
                }
                UploadRequest request = new UploadRequest();
                request.filePath = uploadFileModel.filePath;
                request.reqUrl = uploadFileModel.uploadUrlEntity.url;
                request.reqType = IKNetworkManager.REQ_TYPE.PUT;
                // Content-Type is taken from the returned headers and is null when the reply has
                // none.
                request.contentType = headers.get("Content-Type");
                IKNetworkManager.getInstance().putAsyncHttp(request, headers, new ProgressListener() {
                    @Override
                    public void onProgress(final long totalBytes, final long currentBytes, boolean done, int id) {
                        if (null != mLogUploadListener) {
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Progress is forwarded as total bytes then bytes sent, e.g.
                                    // (1000, 250) when a quarter has gone.
                                    mLogUploadListener.onProgress(totalBytes, currentBytes);
                                }
                            });
                        }
                    }

                    @Override
                    public void onFailure(int errorCode, String errorMsg) {
                        // 1005 covers any PUT failure; the network error code and message are not
                        // passed on.
                        delete(file);
                        if (null != mLogUploadListener) {
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    mLogUploadListener.onFailure(1005, "Upload Error");
                                }
                            });
                        }
                    }

                    @Override
                    public void onFinished() {
                        // The archive is removed before the result is reported, so the local copy
                        // is gone by the time onSuccess runs.
                        delete(file);
                        // upload log result
                        if (null == uploadFileModel || null == uploadFileModel.uploadUrlEntity) {
                            if (null != mLogUploadListener) {
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        mLogUploadListener.onFailure(1005, "UploadFileModel is Empty");
                                    }
                                });
                            }
                            return;
                        }

                        if (null != mLogUploadListener) {
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // The success value is the upload target URL from the token
                                    // reply.
                                    mLogUploadListener.onSuccess(uploadFileModel.uploadUrlEntity.url);
                                }
                            });
                        }
                        TrackLogResult result = new TrackLogResult();
                        result.url = uploadFileModel.uploadUrlEntity.url;
                        // Records the uploaded URL as a tracking event with the arguments
                        // "app_log_result" and "basic".
                        Trackers.getInstance().sendTrackData(result, "app_log_result", "basic");
                    }

                    @Override
                    public void onStart() {

                    }
                });

            }

            @Override
            public void onFailure(int errorCode) {
                // The token request failed. Its error code is dropped, and the listener gets the
                // same 1004 as for an unusable reply.
                delete(file);
                if (null != mLogUploadListener) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mLogUploadListener.onFailure(1004, "Get Token Failed");
                        }
                    });
                }
            }
        });
    }

    /**
     * 压缩 zip 包
     *
     * @param zipFile  压缩文件
     * @param zip      待压缩的文件
     * @param listener 监听
     */
    public void appendToZip(File zipFile, Iterable<File> zip, ZipFileListener listener) {
        // try-with-resources closes the stream even when an entry fails, and the IOException is
        // then reported through onError.
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFile))) {
            int i = 1;
            for (File file : zip) {
                if (file == null)
                    continue;
                // Each entry is named by a running counter plus the file's base name; for example,
                // "/a/x.log" then "/b/x.log" become "1_x.log" and "2_x.log", so files with the
                // same name in different folders get distinct entry names.
                String name = file.getAbsolutePath();
                int num = name.lastIndexOf("/");
                if (num != -1) {
                    name = i + "_" + name.substring(num + 1);
                    i++;
                }
                ZipEntry zipEntry = new ZipEntry(name);
                zos.putNextEntry(zipEntry);

                // Each source file is closed in finally even if copying fails. An IOException here
                // aborts the whole archive and goes to onError.
                FileInputStream fis = new FileInputStream(file);
                try {
                    copyStream(fis, zos);
                } finally {
                    fis.close();
                }

                zos.closeEntry();
            }
            // The archive is finished and closed before onZipped, so the listener gets a complete
            // file.
            zos.finish();
            zos.close();
            if (listener != null)
                listener.onZipped(zipFile);
        } catch (IOException e) {
            if (listener != null)
                listener.onError(e);
            e.printStackTrace();
        }

    }

    /**
     * Returns at once. Each call runs the zip-and-upload chain on its own thread named
     * LogUploadTask.
     */
    public void upload() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                zipLogs(mPaths);
            }
        };

        Thread thread = new Thread(runnable);
        thread.setName("LogUploadTask");
        //开始上传
        thread.start();

    }




    //------------------------------------------------------------

    public interface ZipFileListener {
        void onZipped(File zip);

        void onError(Exception e);
    }

    public static void copyStream(InputStream input, OutputStream output) throws IOException {
        // Copies in 2048-byte chunks until read returns -1, writing only the bytes read; for
        // example, a 5000-byte file is written as 2048, 2048 and 904. Neither stream is closed
        // here.
        final int BUFFER_SIZE = 2048;
        byte[] buffer = new byte[BUFFER_SIZE];
        while (true) {
            int count = input.read(buffer);
            if (count == -1)
                break;
            output.write(buffer, 0, count);
        }
    }

    /**
     * A failed delete is logged as a warning under the "Uploader" tag. Any exception, including
     * one from a null file, is swallowed.
     */
    public static void delete(File file) {
        try {
            if (!file.delete()) {
                Log.w("Uploader", "delete file failed, file = " + file);
            }

        } catch (Exception ignored) {
        }
    }

    /**
     * Returns null for an empty path or a path that is not a directory. Otherwise it clears the
     * given list and fills it with the regular files found at any depth. Subdirectories are read
     * into fresh lists and then appended, so the clear at the top of the recursive call does not
     * erase this level. For example, a folder holding a.log and sub/b.log yields both files in
     * listFiles order.
     */
    private ArrayList<File> getFileList(String path, final ArrayList<File> zipFile) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        final File dirPath = new File(path);
        if (!dirPath.exists() || !dirPath.isDirectory()) {
            return null;
        }
        zipFile.clear();
        File[] dirs = dirPath.listFiles();
        if (null != dirs) {
            for (int i = 0; i < dirs.length; i++) {
                File tPh = dirs[i];

                if (tPh.isDirectory()) {
                    // 子目录单独收集，避免清空已收集的文件
                    ArrayList<File> subFiles = getFileList(tPh.getAbsolutePath(), new ArrayList<File>());
                    if (null != subFiles) {
                        zipFile.addAll(subFiles);
                    }
                } else if (tPh.isFile()) {
                    zipFile.add(tPh);
                }
            }
        }
        return zipFile;
    }

    /**
     * Returns null for a null or empty list. A model whose put throws JSONException is left out of
     * the array. Because org.json drops a key put with a null value, a model without base64 gets
     * no "md5" field.
     */
    private JSONArray getUploadRequestJson(List<UploadFileModel> fileList) {
        if (fileList == null || fileList.size() <= 0)
            return null;
        JSONArray array = new JSONArray();
        for (UploadFileModel model : fileList) {
            JSONObject json = new JSONObject();
            try {
                // The "md5" field carries the Base64 form of the digest, not realMd5.
                json.put("type", model.type);
                json.put("length", model.length);
                json.put("md5", model.base64);
                json.put("task", model.task);
                array.put(json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return array;
    }

    /**
     * Stores two encodings of the file's MD5 digest: realMd5 through IKLogMd5Utils and base64
     * through Android's Base64 with NO_WRAP, which adds no line breaks. If Base64 encoding throws,
     * base64 keeps its initial value.
     */
    private void generateMd5AndBase64(UploadFileModel model, File file) {
        byte[] result = IKLogMd5Utils.getMd5Digest(file);
        if (result != null) {

            model.realMd5 = IKLogMd5Utils.encodeToString(result);
            String base64 = "";
            try {
                base64 = Base64.encodeToString(result, Base64.NO_WRAP);
            } catch (Throwable e) {
                e.printStackTrace();
            }

            model.base64 = base64;
        }
    }

}
