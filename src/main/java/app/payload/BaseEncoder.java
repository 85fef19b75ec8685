package app.payload;

/**
 * Base of the encoders that write messages with a MessageWriter.
 */
public class BaseEncoder {
}
