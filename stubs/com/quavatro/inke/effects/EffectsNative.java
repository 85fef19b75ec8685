// Stand-in for the native effects and detection SDK: a renderer that is not rebuilt. Its licence
// check always refuses. init gives a new handle, process returns the texture it is given, and each
// handle's listener and effect parameters are kept so that a host can see them and report a trigger.
package com.quavatro.inke.effects;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EffectsNative {
    public static final int IKCV_INFER_MASK_FACEALIMENT = 1;
    public static final int IKCV_INFER_MASK_GUESTURE = 1 << 1;

    /** Frame rotation, clockwise, as the detector takes it. */
    public enum frameRotate {
        CLOCK_ROTATE_0, CLOCK_ROTATE_90, CLOCK_ROTATE_180, CLOCK_ROTATE_270
    }

    /** One applyEffectParam call. */
    public record EffectParam(int effectId, boolean enable, String json) {
    }

    private static int nextHandle = 0;
    private static final Map<Integer, IKCVEffectsListener> listeners = new HashMap<>();
    private static final Map<Integer, List<EffectParam>> effectParams = new HashMap<>();

    /** Always refuses: -1. */
    public static int checkLicense(String license) {
        return -1;
    }

    public static synchronized int init(Object owner, String loadImageMethod, int width, int height, Object config) {
        effectParams.put(nextHandle, new ArrayList<>());
        return nextHandle++;
    }

    public static synchronized void uninit(int handle) {
        listeners.remove(handle);
        effectParams.remove(handle);
    }

    public static void setOutput(int handle, int width, int height, int format) {
    }

    public static int initDetector(int handle, String modelPath, int mask, Object config) {
        return 0;
    }

    public static synchronized void addListener(int handle, IKCVEffectsListener listener, int flags) {
        listeners.put(handle, listener);
    }

    public static synchronized void applyEffectParam(int handle, int effectId, boolean enable, String json, int flags) {
        List<EffectParam> params = effectParams.get(handle);
        if (params != null) {
            params.add(new EffectParam(effectId, enable, json));
        }
    }

    public static void detect(int handle, byte[] data, int width, int height, int format, int rotation,
                              int displayRotation, boolean mirrored, long timestamp) {
    }

    public static int process(int handle, int texture, float[] matrix, long timestamp) {
        return texture;
    }

    /** The host's side: the parameters applied to a handle, in order. */
    public static synchronized List<EffectParam> effectParams(int handle) {
        return new ArrayList<>(effectParams.get(handle));
    }

    /** The host's side: reports a trigger to the handle's listener. */
    public static void reportTrigger(int handle, String info) {
        IKCVEffectsListener listener;
        synchronized (EffectsNative.class) {
            listener = listeners.get(handle);
        }
        if (listener != null) {
            listener.onTriggered(info);
        }
    }
}
