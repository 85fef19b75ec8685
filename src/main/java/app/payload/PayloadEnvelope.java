/*
 * Mutable holder for a key, string headers and raw content bytes.
 */
package app.payload;

import java.util.HashMap;
import java.util.Map;

public final class PayloadEnvelope {
  public String key;
  public Map<String, String> headers = new HashMap<String, String>();
  public byte[] content;
}
