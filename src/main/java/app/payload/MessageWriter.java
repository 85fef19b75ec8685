package app.payload;

import com.google.flatbuffers.FlatBufferBuilder;

/**
 * A FlatBuffers builder that also writes a field straight into a table slot.
 */
public class MessageWriter extends FlatBufferBuilder {

  /** Writes the int, default or not, and records it in the slot. */
  public void addInt(int slot, int value) {
    addInt(value);
    slot(slot);
  }

  /** Writes the byte, default or not, and records it in the slot. */
  public void addByte(int slot, byte value) {
    addByte(value);
    slot(slot);
  }
}
