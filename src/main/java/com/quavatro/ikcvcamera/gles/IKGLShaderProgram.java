/*
 * Compiles a GLES 2.0 program from a fixed vertex shader and a chosen fragment shader, then draws
 * a four-vertex strip covering clip space with texture coordinates 0 to 1, so the textures fill
 * the viewport once the MVP matrix is applied. The constructor, the draws and release all need the
 * same GL context to be current on the calling thread. A draw binds each texture to its own unit,
 * sets the sampler uniforms and the matrix, draws, then unbinds the textures and the program.
 * Compile and link failures are logged, not thrown.
 */
package com.quavatro.ikcvcamera.gles;

import android.opengl.GLES20;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Draws textures over a full quad, its corners moved by an MVP matrix. Type 0 samples a 2D
 * texture, type 1 an external OES texture.
 */
public class IKGLShaderProgram {

    public static final String TAG = "IKGLShaderProgram";

    /**
     * Only positions go through uMVPMatrix; texture coordinates pass through unchanged, so the
     * matrix moves or scales the quad but never changes which part of the texture is sampled.
     */
    private static final String VERTEX_SHADER =
            "uniform mat4 uMVPMatrix;\n" +
            "attribute vec4 aPosition;\n" +
            "attribute vec2 aTextureCoord;\n" +
            "varying vec2 vTextureCoord;\n" +
            "void main() {\n" +
            "    gl_Position = uMVPMatrix * aPosition;\n" +
            "    vTextureCoord = aTextureCoord;\n" +
            "}\n";

    private static final String FRAGMENT_SHADER_2D =
            "precision mediump float;\n" +
            "varying vec2 vTextureCoord;\n" +
            "uniform sampler2D sTexture;\n" +
            "void main() {\n" +
            "    gl_FragColor = texture2D(sTexture, vTextureCoord);\n" +
            "}\n";

    /**
     * The #extension line must come before the other statements, because it is what makes
     * samplerExternalOES available.
     */
    private static final String FRAGMENT_SHADER_EXT =
            "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "varying vec2 vTextureCoord;\n" +
            "uniform samplerExternalOES sTexture;\n" +
            "void main() {\n" +
            "    gl_FragColor = texture2D(sTexture, vTextureCoord);\n" +
            "}\n";

    /**
     * Four x,y pairs in strip order: bottom-left, bottom-right, top-left, top-right.
     * GL_TRIANGLE_STRIP turns them into two triangles covering -1..1.
     */
    private static final FloatBuffer POSITIONS = floats(-1, -1, 1, -1, -1, 1, 1, 1);
    /**
     * These are in the same corner order as POSITIONS, so texture (0,0) lands on clip corner
     * (-1,-1).
     */
    private static final FloatBuffer TEXTURE_COORDS = floats(0, 0, 1, 0, 0, 1, 1, 1);

    private int _program;

    public IKGLShaderProgram(int type) {
        // Any type other than 1, such as 0 or 5, selects the 2D shader.
        this(type == 1 ? FRAGMENT_SHADER_EXT : FRAGMENT_SHADER_2D);
    }

    /**
     * A program of the quad's vertex shader and this fragment shader, which reads
     * vTextureCoord and the samplers sTexture, sTexture1, sTexture2...
     */
    public IKGLShaderProgram(String fragmentShader) {
        int vertex = loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER);
        // loadShader logs a compile error but still returns the shader, so a bad source also shows
        // up as a link failure below.
        int fragment = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentShader);
        _program = GLES20.glCreateProgram();
        GLES20.glAttachShader(_program, vertex);
        GLES20.glAttachShader(_program, fragment);
        GLES20.glLinkProgram(_program);
        int[] status = new int[1];
        GLES20.glGetProgramiv(_program, GLES20.GL_LINK_STATUS, status, 0);
        if (status[0] != GLES20.GL_TRUE) {
            Log.e(TAG, "link failed: " + GLES20.glGetProgramInfoLog(_program));
        }
        // The shaders stay attached, so deleting them here only flags them; GL frees them when the
        // program is deleted.
        GLES20.glDeleteShader(vertex);
        GLES20.glDeleteShader(fragment);
        IKGLTools.glCheckError("IKGLShaderProgram");
    }

    public void drawPicture(int target, int textureId, float[] mvp) {
        drawTextures(target, new int[]{textureId}, mvp);
    }

    /**
     * Draws into the bound framebuffer with texture i on unit i, ending on unit 0.
     */
    public void drawTextures(int target, int[] textureIds, float[] mvp) {
        GLES20.glUseProgram(_program);
        for (int i = 0; i < textureIds.length; i++) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i);
            GLES20.glBindTexture(target, textureIds[i]);
            // The sampler name for unit i is "sTexture" for 0, then "sTexture1", "sTexture2" and
            // so on. A name the shader lacks gives location -1, which glUniform1i ignores.
            GLES20.glUniform1i(GLES20.glGetUniformLocation(_program, i == 0 ? "sTexture" : "sTexture" + i), i);
        }
        // mvp needs at least 16 floats in column-major order, since transpose is false.
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(_program, "uMVPMatrix"), 1, false, mvp, 0);
        int position = GLES20.glGetAttribLocation(_program, "aPosition");
        int textureCoord = GLES20.glGetAttribLocation(_program, "aTextureCoord");
        GLES20.glEnableVertexAttribArray(position);
        // A stride of 0 means tightly packed x,y pairs, read from the buffer's position 0.
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, POSITIONS);
        GLES20.glEnableVertexAttribArray(textureCoord);
        GLES20.glVertexAttribPointer(textureCoord, 2, GLES20.GL_FLOAT, false, 0, TEXTURE_COORDS);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(position);
        GLES20.glDisableVertexAttribArray(textureCoord);
        // Counting down makes the last glActiveTexture call select unit 0. An empty array touches
        // no unit at all.
        for (int i = textureIds.length - 1; i >= 0; i--) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i);
            GLES20.glBindTexture(target, 0);
        }
        GLES20.glUseProgram(0);
        IKGLTools.glCheckError("drawPicture");
    }

    public void release() {
        GLES20.glDeleteProgram(_program);
        // Zeroing makes a second release pass 0 to glDeleteProgram, which GL silently ignores.
        _program = 0;
    }

    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] != GLES20.GL_TRUE) {
            Log.e(TAG, "compile failed: " + GLES20.glGetShaderInfoLog(shader));
        }
        return shader;
    }

    private static FloatBuffer floats(float... values) {
        // Four bytes per float. GL reads from a direct buffer in native byte order, and resetting
        // the position to 0 makes it read from the first value.
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }
}
