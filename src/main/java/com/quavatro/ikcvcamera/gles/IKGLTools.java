package com.quavatro.ikcvcamera.gles;

import android.opengl.EGL14;
import android.opengl.GLES20;
import android.util.Log;

/**
 * GL object helpers. Every failure is logged and none throws.
 */
public class IKGLTools {

    public static final String TAG = "IKGLTools";

    public static int createTexture(int target) {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        GLES20.glBindTexture(target, textures[0]);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glBindTexture(target, 0);
        glCheckError("createTexture");
        return textures[0];
    }

    /**
     * An RGBA texture of the given size with no content.
     */
    public static int createTextureWithSize(int target, int width, int height) {
        int texture = createTexture(target);
        GLES20.glBindTexture(target, texture);
        GLES20.glTexImage2D(target, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        GLES20.glBindTexture(target, 0);
        glCheckError("createTextureWithSize");
        return texture;
    }

    /**
     * A framebuffer whose colour attachment is the given level of the 2D texture.
     */
    public static int createFramebuffer(int textureId, int level) {
        int[] framebuffers = new int[1];
        GLES20.glGenFramebuffers(1, framebuffers, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffers[0]);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, textureId, level);
        int status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
        if (status != GLES20.GL_FRAMEBUFFER_COMPLETE) {
            Log.e(TAG, "createFramebuffer: status 0x" + Integer.toHexString(status));
        }
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        glCheckError("createFramebuffer");
        return framebuffers[0];
    }

    /**
     * -1, which marks a texture that does not exist, is skipped.
     */
    public static void destroyTexture(int textureId) {
        if (textureId != -1) {
            GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
        }
    }

    public static void destroyFramebuffer(int framebuffer) {
        if (framebuffer != -1) {
            GLES20.glDeleteFramebuffers(1, new int[]{framebuffer}, 0);
        }
    }

    public static void glCheckError(String op) {
        int error;
        while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
            Log.e(TAG, op + ": glError 0x" + Integer.toHexString(error));
        }
    }

    public static void eglCheckError(String op) {
        int error = EGL14.eglGetError();
        if (error != EGL14.EGL_SUCCESS) {
            Log.e(TAG, op + ": EGL error 0x" + Integer.toHexString(error));
        }
    }

    /**
     * The factors by which an input of inWidth x inHeight is scaled down along x and y to fill an
     * output of outWidth x outHeight keeping its aspect, one of them 1. For example a 720x1280
     * input in a 1080x1080 output gives {1, 0.5625}: inverted, the y axis is stretched and the top
     * and bottom are cut off.
     */
    public static float[] inputSizeScale(int inWidth, int inHeight, int outWidth, int outHeight) {
        float inRatio = (float) inWidth / inHeight;
        float outRatio = (float) outWidth / outHeight;
        if (inRatio > outRatio) {
            return new float[]{outRatio / inRatio, 1};
        }
        return new float[]{1, inRatio / outRatio};
    }
}
