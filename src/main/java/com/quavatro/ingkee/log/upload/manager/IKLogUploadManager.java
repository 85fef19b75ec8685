/*
 * Process-wide entry point for log upload. It holds the set of log directories and the upload
 * config, and starts a LogUploader either on request (upload) or each time the device is shaken
 * (registerShake). init must supply a config before registerShake, and addPath fills the directory
 * set that both kinds of upload read. During a shake-started upload the shake detector is stopped,
 * and it is restarted when the upload reports success or failure.
 */
package com.quavatro.ingkee.log.upload.manager;

import android.os.Handler;
import android.os.Looper;

import inke.sensor.shake.ShakeManager;

import java.util.concurrent.CopyOnWriteArraySet;

/***
 * 日志上传入口类
 *
 */

public class IKLogUploadManager {
    /**
     * getInstance returns this one shared instance.
     */
    public static final IKLogUploadManager ourInstance = new IKLogUploadManager();

    /**
     * Duplicate paths are dropped. Iteration reads a snapshot, so paths can be added while an
     * upload walks the set.
     */
    public CopyOnWriteArraySet<String> mPaths = new CopyOnWriteArraySet<String>();

    public LogUploadConfig mConfig;

    public ShakeManager mIKShakeShake;

    /**
     * Main-looper handler, used here only by unRegisterShake.
     */
    public Handler mHandler = new Handler(Looper.getMainLooper());

    public static IKLogUploadManager getInstance() {
        return ourInstance;
    }

    public void addPath(String dirPath){
        mPaths.add(dirPath);
    }

    /**
     * A null config throws. A later call replaces the stored config.
     */
    public void init(LogUploadConfig config) {
        if (null == config){
            throw new RuntimeException("LogUploadConfig is NULL!!!");
        }
        mConfig = config;
    }

    /***
     * 注册摇一摇
     * @param listener
     */
    public void registerShake(final LogUploadListener listener){

        // The context is required because ShakeManager is built from it.
        if (null == mConfig || null == mConfig.getContext()){
            throw new RuntimeException("You should init loguploader First!!!");
        }
        // With no paths registered, the method returns without registering and without telling the
        // listener.
        if (mPaths.size() <= 0){
            // TODO: 提示没有文件夹
            return;
        }

        // A detector from an earlier registerShake is stopped before it is replaced.
        if (null != mIKShakeShake){
            mIKShakeShake.stop();
        }
        mIKShakeShake = new ShakeManager(mConfig.getContext());
        mIKShakeShake.start();
        mIKShakeShake.setListener(new ShakeManager.Listener() {
            @Override
            public void onShake() {
                // Stopping the detector keeps further shakes from starting overlapping uploads
                // until this one reports.
                if (null != mIKShakeShake){
                    mIKShakeShake.stop();
                }

                // Forwards all four events to the caller's listener, which may be null, and
                // restarts the detector only on success or failure. The field is read when each
                // callback runs, so after unRegisterShake sets it to null, a finishing upload does
                // not restart detection.
                LogUploadListener logUploadListener = new LogUploadListener() {
                    @Override
                    public void onFailure(int errorCode, String errorMsg) {
                        if (null != mIKShakeShake){
                            mIKShakeShake.start();
                        }
                        if (null != listener){
                            listener.onFailure(errorCode, errorMsg);
                        }
                    }

                    @Override
                    public void onSuccess(final String urlPath) {
                        if (null != mIKShakeShake){
                            mIKShakeShake.start();
                        }
                        if (null != listener){
                            listener.onSuccess(urlPath);
                        }
                    }

                    @Override
                    public void onProgress(long total, long finished) {
                        if (null != listener){
                            listener.onProgress(total, finished);
                        }
                    }

                    @Override
                    public void onStart() {
                        if (null != listener){
                            listener.onStart();
                        }
                    }
                };
                // The live mPaths set is passed, so paths added later are included in later
                // shakes.
                LogUploader task = new LogUploader(mConfig, mPaths, logUploadListener);
                task.upload();
            }
        });

    }

    /***
     * 取消摇一摇
     */
    public void unRegisterShake(){
        // Drops anything queued on this object's handler only.
        mHandler.removeCallbacksAndMessages(null);
        if (null != mIKShakeShake){
            mIKShakeShake.stop();
            // Cleared so that callbacks from an upload still in flight find no detector to
            // restart.
            mIKShakeShake = null;
        }
    }

    /***
     * 全部上传
     *
     * @param listener
     */
    public void upload(LogUploadListener listener) {
        // Uploads every registered directory. It relies on init having set mConfig, which
        // LogUploader reads for uid, context, biz name and token URL.
        upload(mPaths, listener);
    }

    /***
     * 筛选上传
     * @param subPath  需要上传的文件夹路径
     */
    public void upload(CopyOnWriteArraySet<String> subPath, LogUploadListener listener) {
        // Each call starts its own background thread through LogUploader.upload.
        LogUploader task = new LogUploader(mConfig, subPath, listener);
        task.upload();
    }

}
