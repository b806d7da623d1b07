/*
 * Binds a HostApi to the getMediaList channel using the standard codec, or removes the channel's
 * handler when given null.
 */
package com.example.earpick.flutter.channel.messages;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.StandardMessageCodec;

import java.util.HashMap;
import java.util.Map;

public final class MediaListSetup {
  public static void setUp(BinaryMessenger binaryMessenger, Messages.HostApi api) {
    BasicMessageChannel<Object> channel =
            new BasicMessageChannel<>(
                    binaryMessenger, "dev.flutter.pigeon.EarPickAppApi.getMediaList", new StandardMessageCodec());
    if (api != null) {
      channel.setMessageHandler(
              (message, reply) -> {
                Map<String, Object> wrapped = new HashMap<>();
                try {
                  Messages.MediaListRequest request = Messages.MediaListRequest.fromMap((Map) message);
                  api.getMediaList(request, result -> {
                    wrapped.put("result", result.toMap());
                    reply.reply(wrapped);
                  });
                } catch (Exception exception) {
                  wrapped.put("error", Messages.wrapError(exception));
                  reply.reply(wrapped);
                }
              });
    } else {
      channel.setMessageHandler(null);
    }
  }
}
