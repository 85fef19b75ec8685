/*
 * Prepends a prefix of a local timestamp and a random UUID, each followed by a space, to the
 * message bytes. The wrapped transform is only handed to the superclass constructor and is not
 * called here.
 */
package app.payload;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

public final class PrefixedByteTransform extends ByteTransform {
  public PrefixedByteTransform(ByteTransform wrapped) {
    super(wrapped);
  }

  @Override
  public final byte[] encode(final byte[] messageContent) {
    StringBuffer prefix = new StringBuffer();
    // The time is formatted in the JVM's default time zone.
    prefix.append(new SimpleDateFormat("yyyyMMdd HHmmss").format(new Date()));
    prefix.append(" ");
    prefix.append(UUID.randomUUID().toString());
    prefix.append(" ");

    // The prefix must be exactly a timestamp and a UUID, each followed by a space
    if (prefix.length() != "yyyyMMdd HHmmss ".length() + "6a347f4b-b359-4177-8e96-ba15bf8a8653 ".length()) {
      return new byte[] {};
    }

    byte[] prefixBytes = TextEncoder.toBytes(prefix.toString());
    // A null messageContent throws here.
    byte[] messageWithPrefix = new byte[prefixBytes.length + messageContent.length];
    System.arraycopy(prefixBytes, 0, messageWithPrefix, 0, prefixBytes.length);
    System.arraycopy(messageContent, 0, messageWithPrefix, prefixBytes.length, messageContent.length);
    
    return messageWithPrefix;
  }
}
