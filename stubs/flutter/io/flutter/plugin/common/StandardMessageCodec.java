// Stand-in for Flutter's StandardMessageCodec: no Dart side reads these bytes here, so values
// (null, numbers, strings, lists and maps) travel in Java's own serialized form.
package io.flutter.plugin.common;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.ByteBuffer;

public class StandardMessageCodec implements MessageCodec<Object> {
  @Override
  public ByteBuffer encodeMessage(Object message) {
    if (message == null) {
      return null;
    }
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
      out.writeObject(message);
    } catch (IOException e) {
      throw new IllegalArgumentException("Unsupported value: " + message, e);
    }
    return ByteBuffer.wrap(bytes.toByteArray());
  }

  @Override
  public Object decodeMessage(ByteBuffer message) {
    if (message == null) {
      return null;
    }
    byte[] bytes = new byte[message.remaining()];
    message.get(bytes);
    try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
      return in.readObject();
    } catch (IOException | ClassNotFoundException e) {
      throw new IllegalArgumentException("Message corrupted", e);
    }
  }
}
