package app.payload;

/**
 * A step that turns message bytes into other bytes; it keeps the transform it wraps.
 */
public abstract class ByteTransform {
  protected final ByteTransform wrapped;

  public ByteTransform(ByteTransform wrapped) {
    this.wrapped = wrapped;
  }

  public abstract byte[] encode(byte[] messageContent);
}
