// Stand-in for Flutter's BasicMessageChannel: encodes with its codec and passes the bytes through
// the messenger on its channel.
package io.flutter.plugin.common;

public final class BasicMessageChannel<T> {
  private final BinaryMessenger messenger;
  private final String name;
  private final MessageCodec<T> codec;

  public BasicMessageChannel(BinaryMessenger messenger, String name, MessageCodec<T> codec) {
    this.messenger = messenger;
    this.name = name;
    this.codec = codec;
  }

  public void send(T message, Reply<T> callback) {
    messenger.send(name, codec.encodeMessage(message),
        callback == null ? null : reply -> callback.reply(codec.decodeMessage(reply)));
  }

  public void setMessageHandler(MessageHandler<T> handler) {
    // Unlike Flutter, this stub does not catch an exception thrown by the handler and answer it
    // with a null reply.
    messenger.setMessageHandler(name, handler == null ? null : (message, reply) ->
        handler.onMessage(codec.decodeMessage(message), response -> reply.reply(codec.encodeMessage(response))));
  }

  public interface MessageHandler<T> {
    void onMessage(T message, Reply<T> reply);
  }

  public interface Reply<T> {
    void reply(T reply);
  }
}
