/*
 * Computes a file's MD5 digest by streaming it in 8 KB chunks, and writes byte arrays as hex.
 * Passing a digest from the first method to the second gives the file's hex MD5.
 */
package com.quavatro.ingkee.log.upload.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class IKLogMd5Utils {

    /**
     * The file's MD5 digest, or null when it can't be read.
     */
    public static byte[] getMd5Digest(File file) {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                digest.update(buffer, 0, count);
            }
            return digest.digest();
        } catch (IOException | NoSuchAlgorithmException e) {
            // Both a read error and a missing MD5 algorithm give null, so callers must check
            // before encoding.
            return null;
        }
    }

    /**
     * Lower-case hex, two digits a byte.
     */
    public static String encodeToString(byte[] bytes) {
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // The & 0xff turns a negative byte such as -1 into 255, printed "ff" instead of a
            // sign-extended value.
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }
}
