/*
 * Static helpers that write through a MessageWriter, one as a two-slot table holding a byte and an
 * int and one as a byte vector. Each helper returns the value of the matching end call.
 */
package app.payload;

import com.google.flatbuffers.Table;

public final class WireEncoder extends Table {
  public static int writeByteAndInt(MessageWriter mw, byte b, int intValue) {
    mw.startTable(2);
    mw.addInt(1, intValue);
    mw.addByte(0, b);
    return mw.endTable();
  }

  public static int writeBytes(MessageWriter mw, byte[] blob) {
    mw.startVector(1, blob.length, 1);
    // Bytes are written back to front
    for (int i = blob.length - 1; i >= 0; i--) {
      mw.addByte(blob[i]);
    }
    return mw.endVector();
  }
}
