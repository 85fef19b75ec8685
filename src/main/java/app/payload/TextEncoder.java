/*
 * Turns a string into its UTF-8 bytes.
 */
package app.payload;

import java.nio.charset.StandardCharsets;

public final class TextEncoder {
  public static byte[] toBytes(String text) {
    return text.getBytes(StandardCharsets.UTF_8);
  }
}
