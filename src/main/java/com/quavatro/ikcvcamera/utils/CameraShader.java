package com.quavatro.ikcvcamera.utils;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.quavatro.ikcvcamera.gles.IKGLShaderProgram;
import com.quavatro.ikcvcamera.gles.IKGLTools;

import java.nio.ByteBuffer;

/**
 * Renders a texture into an offscreen texture and reads its RGBA pixels back, for saving a
 * picture. Its GL calls run on the render thread.
 */
public class CameraShader {

    private final boolean _isExternal;
    private final float[] _mvp = new float[16];
    private IKGLShaderProgram _program;
    private int _saveTexture = -1;
    private int _saveFramebuffer = -1;

    /**
     * @param isExternal true when the textures to save are external OES textures
     */
    public CameraShader(boolean isExternal) {
        _isExternal = isExternal;
        Matrix.setIdentityM(_mvp, 0);
    }

    public void load() {
        _program = new IKGLShaderProgram(_isExternal ? 1 : 0);
    }

    /**
     * The offscreen texture and its framebuffer, replacing any earlier ones.
     */
    public void createSaveRenderTex(int width, int height) {
        IKGLTools.destroyFramebuffer(_saveFramebuffer);
        IKGLTools.destroyTexture(_saveTexture);
        _saveTexture = IKGLTools.createTextureWithSize(GLES20.GL_TEXTURE_2D, width, height);
        _saveFramebuffer = IKGLTools.createFramebuffer(_saveTexture, 0);
    }

    /**
     * Draws the texture into the offscreen texture, which must be width x height, and reads the
     * pixels, RGBA, into buffer.
     */
    public void renderForSave(int textureId, int width, int height, ByteBuffer buffer) {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, _saveFramebuffer);
        GLES20.glViewport(0, 0, width, height);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        _program.drawPicture(_isExternal ? GLES11Ext.GL_TEXTURE_EXTERNAL_OES : GLES20.GL_TEXTURE_2D, textureId, _mvp);
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        buffer.position(0);
        IKGLTools.glCheckError("renderForSave");
    }

    public void release() {
        if (_program != null) {
            _program.release();
            _program = null;
        }
        IKGLTools.destroyFramebuffer(_saveFramebuffer);
        _saveFramebuffer = -1;
        IKGLTools.destroyTexture(_saveTexture);
        _saveTexture = -1;
    }
}
