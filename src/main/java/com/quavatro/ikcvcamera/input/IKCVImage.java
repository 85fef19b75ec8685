/*
 * Runs one still image through GPU processing and saves the result as a PNG. setPathInput loads a
 * bitmap from the app assets and setPathOutput names the target file. createGLResource, which
 * needs a current GL context, uploads that bitmap to a texture and creates a framebuffer. process
 * gives the delegate the PNG bytes and the texture, reads back the texture it returns, and writes
 * it to disk. destroyGLResource frees the GL objects and release recycles the bitmap, after which
 * process can no longer run.
 */
package com.quavatro.ikcvcamera.input;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.Log;

import com.quavatro.ikcvcamera.gles.IKGLTools;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public class IKCVImage
{
    // resource
    public int _texInternalID = -1;
    /**
     * Stays -1 until createGLResource and is reset to -1 by destroyGLResource, as is
     * _texInternalID.
     */
    public int _framebuffer = -1;
    /**
     * RGBA readback target, kept between process calls and reallocated only when the image size
     * changes.
     */
    public ByteBuffer _buffer = null;
    public String _pathOutput = null;
    public String _fileOutput = null;
    /**
     * Source image: createGLResource uploads it, process takes its size and PNG bytes from it, and
     * release recycles it.
     */
    public Bitmap _bitmap = null;

    public IKCVSourceInputProxy _delegate = null;

    // load bitmap
    private Bitmap loadImageToBitmap(String imgFile, boolean isFromAssets, Context mContext) {
		Bitmap bitmap = null;
		try {
			// Asset paths are relative to the assets root; other paths go to the filesystem. A
			// failed open or decode leaves the result null.
			if (isFromAssets) {
				try (InputStream in = mContext.getAssets().open(imgFile)) {
					bitmap = BitmapFactory.decodeStream(in);
				}
			} else {
				bitmap = BitmapFactory.decodeFile(imgFile);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bitmap;
	}

    // make dir if needed
    private void makeDirExists(String path) {
        File file = new File(path);
        if (!file.exists()) {
            file.mkdirs();
        }
    }

    private Bitmap readDecodeJPEGFromFile(String path, String filename) {
        Bitmap bitmap = null;
        makeDirExists(path);
        File mediaFile = new File(path, filename);
        // A missing file is only logged; the FileInputStream constructor then throws, and the
        // method returns null.
        if (!mediaFile.exists()) {
            Log.e("CV", "Error: readDecodeJPEGWriteToFile read path is none file! Path:" + mediaFile.getAbsolutePath());
        }
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(mediaFile);
            // Read the whole file, looping because read may return fewer bytes than asked, e.g. a
            // 10000-byte file may arrive as 8192 then 1808.
            byte[] data = new byte[(int) mediaFile.length()];
            int count = 0;
            while (count < data.length) {
                int result = fis.read(data, count, data.length - count);
                if (result < 0) {
                    break;
                }
                count += result;
            }
            // A short read is logged, but decoding is still tried on the partly filled array.
            if (count != data.length) {
                Log.e("CV", "Error: readDecodeJPEGFromFile read file path:" + mediaFile.getAbsolutePath());
            }
            fis.close();
            // restore the second byte of the JPEG SOI marker (0xFF, 0xD8)
            data[1] = (byte) 0xD8;

            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e2) {
            e2.printStackTrace();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e3) {
                    e3.printStackTrace();
                }
            }
        }
        return bitmap;
    }

    /**
     * Writes PNG, a lossless format for which Android ignores the quality value 80. The File is
     * returned even when writing failed.
     */
    private File saveToFile(Bitmap bitmap, String path, String filename) {
        makeDirExists(path);
        File saveFile = new File(path, filename);

        FileOutputStream fos = null;
        BufferedOutputStream bos = null;
        try {
            fos = new FileOutputStream(saveFile);
            bos = new BufferedOutputStream(fos);
            bitmap.compress(Bitmap.CompressFormat.PNG, 80, bos);
            bos.flush();
            bos.close();
            fos.close();

        } catch (FileNotFoundException e) {
            e.printStackTrace();

        } catch (IOException e) {
            e.printStackTrace();
            
        } finally {
            try {
                if (null != fos) {
                    fos.close();
                }
                if (null != bos) {
                    bos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return saveFile;
    }

    private void writeEncodeJPEGToFile(Bitmap bitmap, String path, String filename) {
        byte[] buffer = null;
        makeDirExists(path);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Quality 100 is the highest JPEG setting. Closing a ByteArrayOutputStream has no effect,
        // so toByteArray below still works.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        try {
            baos.flush();
            baos.close();
        } catch (IOException e1) {
            e1.printStackTrace();
        } finally {
            try {
                baos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        buffer = baos.toByteArray();
        // overwrite the second byte of the JPEG SOI marker; readDecodeJPEGFromFile restores it
        buffer[1] = (byte) 0xFF;
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(new File(path, filename));
            fos.write(buffer);
            fos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (null != fos) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Needs a current GL context and a loaded _bitmap, because texImage2D uploads its pixels at
     * the bitmap's own size.
     */
    public void createGLResource() {
        // create input texture
        int[] texOutput = new int[1];
		GLES20.glGenTextures(1, texOutput, 0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texOutput[0]);
		// A NEAREST minifying filter needs no mipmaps, so this single-level texture can be
		// sampled.
		GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
		GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, _bitmap, 0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);

		int[] fBuffers = new int[1];
		// The framebuffer is created with no attachment; process attaches the texture to read
		// right before reading it.
		GLES20.glGenFramebuffers(1, fBuffers, 0);
		
		_texInternalID = texOutput[0];
		_framebuffer = fBuffers[0];
    }

    /**
     * Safe to call again, since both handles are reset to -1 after freeing.
     */
    public void destroyGLResource() {
        // destroy internal texture
        IKGLTools.destroyTexture(_texInternalID); _texInternalID = -1;
        // destroy framebuffer
        IKGLTools.destroyFramebuffer(_framebuffer); _framebuffer = -1;
    }

    /**
     * Needs a loaded _bitmap, GL resources from createGLResource, and an output path set by
     * setPathOutput.
     */
    public void process() {
        int texID;
        int width = _bitmap.getWidth();
        int height = _bitmap.getHeight();
        if (_delegate != null) {
            // get PNG image byte
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            _bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
            byte[] buffer = baos.toByteArray();
            // process through delegate
            texID = _delegate.processFrame(_texInternalID, buffer, width, height);
        }
        else {
            texID = _texInternalID;
            Log.e("CV", "IKCVImage no delegate!");
        }

        // check buffer
		if (_buffer == null || _buffer.capacity() != width * height * 4) {
			_buffer = ByteBuffer.allocate(width * height * 4);
		}
		_buffer.clear();
		
		// render to frame buffer
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, _framebuffer);
		// Attaching the texture makes it the read source for glReadPixels.
		GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, texID, 0);
		GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, _buffer);
		// Detach and unbind so later GL work does not render into this texture.
		GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, 0, 0);
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
		// Resets the position to 0 so the copy below starts at the first pixel.
		_buffer.clear();

        // save
        Bitmap outputBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        outputBitmap.copyPixelsFromBuffer(_buffer);
        saveToFile(outputBitmap, _pathOutput, _fileOutput);
    }

    /**
     * Leaves GL objects alone; destroyGLResource must be called for those.
     */
    public void release() {
        // delete bitmap
        if (_bitmap != null) {
            _bitmap.recycle(); 
        }
        _bitmap = null;
    }

    public void setDelegate(IKCVSourceInputProxy delegate) {
		_delegate = delegate;
	}

    public void setPathInput(String pathInput, Context mContext) {
        // Always loads from the app assets, so pathInput must be an asset name.
        _bitmap = loadImageToBitmap(pathInput, true, mContext);
    }

    public void setPathOutput(String pathOutput, String fileName) {
        _pathOutput = pathOutput;
        _fileOutput = fileName;
    }

}
