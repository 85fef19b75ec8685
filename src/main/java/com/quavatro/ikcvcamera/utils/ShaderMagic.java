package com.quavatro.ikcvcamera.utils;

import android.opengl.GLES20;
import android.opengl.Matrix;

import com.quavatro.ikcvcamera.gles.IKGLShaderProgram;
import com.quavatro.ikcvcamera.gles.IKGLTools;

import java.nio.ByteBuffer;

/**
 * Turns NV21 or YV12 frames into an RGB texture on the render thread.
 */
public class ShaderMagic {

    private static final String FRAGMENT_HEAD =
            "precision mediump float;\n" +
            "varying vec2 vTextureCoord;\n" +
            "uniform sampler2D sTexture;\n" +
            "uniform sampler2D sTexture1;\n" +
            "uniform sampler2D sTexture2;\n" +
            "void main() {\n" +
            "    float y = texture2D(sTexture, vTextureCoord).r;\n";

    // NV21: one plane of V,U pairs, loaded as luminance (V) and alpha (U)
    private static final String CHROMA_NV21 =
            "    vec4 vu = texture2D(sTexture1, vTextureCoord);\n" +
            "    float u = vu.a - 0.5;\n" +
            "    float v = vu.r - 0.5;\n";

    // YV12: a V plane then a U plane, each loaded as luminance
    private static final String CHROMA_YV12 =
            "    float u = texture2D(sTexture2, vTextureCoord).r - 0.5;\n" +
            "    float v = texture2D(sTexture1, vTextureCoord).r - 0.5;\n";

    private static final String FRAGMENT_TAIL =
            "    gl_FragColor = vec4(y + 1.402 * v, y - 0.344 * u - 0.714 * v, y + 1.772 * u, 1.0);\n" +
            "}\n";

    private final float[] _mvp = new float[16];
    private IKGLShaderProgram _program;
    private final int[] _planes = {-1, -1, -1};
    private int _outputTexture = -1;
    private int _framebuffer = -1;
    private int _width;
    private int _height;
    private int _outWidth;
    private int _outHeight;

    /**
     * Sets up for frames of width x height in one format, drawn into an RGB texture of outWidth x
     * outHeight.
     */
    public void initRender(boolean isNV21, int width, int height, int outWidth, int outHeight) {
        _width = width;
        _height = height;
        _outWidth = outWidth;
        _outHeight = outHeight;
        Matrix.setIdentityM(_mvp, 0);
        _program = new IKGLShaderProgram(FRAGMENT_HEAD + (isNV21 ? CHROMA_NV21 : CHROMA_YV12) + FRAGMENT_TAIL);
        for (int i = 0; i < (isNV21 ? 2 : 3); i++) {
            _planes[i] = IKGLTools.createTexture(GLES20.GL_TEXTURE_2D);
        }
        _outputTexture = IKGLTools.createTextureWithSize(GLES20.GL_TEXTURE_2D, outWidth, outHeight);
        _framebuffer = IKGLTools.createFramebuffer(_outputTexture, 0);
    }

    /**
     * Loads one frame and returns the RGB texture that holds it.
     *
     * @param data   the frame, its Y plane first
     * @param chroma its chroma planes, or null when they follow the Y plane in data
     */
    public int loadYUVData(boolean isNV21, ByteBuffer data, ByteBuffer chroma) {
        int ySize = _width * _height;
        if (chroma == null) {
            data.position(ySize);
            chroma = data.slice();
        }
        data.position(0);
        int chromaWidth = _width / 2;
        int chromaHeight = _height / 2;
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
        loadPlane(_planes[0], GLES20.GL_LUMINANCE, _width, _height, data);
        if (isNV21) {
            loadPlane(_planes[1], GLES20.GL_LUMINANCE_ALPHA, chromaWidth, chromaHeight, chroma);
        } else {
            loadPlane(_planes[1], GLES20.GL_LUMINANCE, chromaWidth, chromaHeight, chroma);
            chroma.position(chromaWidth * chromaHeight);
            loadPlane(_planes[2], GLES20.GL_LUMINANCE, chromaWidth, chromaHeight, chroma.slice());
        }
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, _framebuffer);
        GLES20.glViewport(0, 0, _outWidth, _outHeight);
        _program.drawTextures(GLES20.GL_TEXTURE_2D, isNV21 ? new int[]{_planes[0], _planes[1]} : _planes, _mvp);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        IKGLTools.glCheckError("loadYUVData");
        return _outputTexture;
    }

    private static void loadPlane(int texture, int format, int width, int height, ByteBuffer pixels) {
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, format, width, height, 0, format, GLES20.GL_UNSIGNED_BYTE, pixels);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }
}
