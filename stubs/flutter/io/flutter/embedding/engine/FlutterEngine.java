// Stand-in for Flutter's engine: no Dart runs here. Its messenger hands a message sent on a
// channel to the handler set on that channel, so a test can play the Flutter side.
package io.flutter.embedding.engine;

import android.content.Context;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.PluginRegistry;
import io.flutter.plugin.common.BinaryMessenger;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

public class FlutterEngine {
  private final Map<String, BinaryMessenger.BinaryMessageHandler> handlers = new HashMap<>();
  private final BinaryMessenger dartExecutor = new BinaryMessenger() {
    @Override
    public void send(String channel, ByteBuffer message, BinaryReply callback) {
      BinaryMessageHandler handler;
      synchronized (handlers) {
        handler = handlers.get(channel);
      }
      BinaryReply reply = callback != null ? callback : response -> { };
      if (handler == null) {
        reply.reply(null);
      } else {
        // The handler runs at once on the sender's thread, where Flutter delivers it on the
        // platform thread.
        handler.onMessage(message, reply);
      }
    }

    @Override
    public void setMessageHandler(String channel, BinaryMessageHandler handler) {
      synchronized (handlers) {
        if (handler == null) {
          handlers.remove(channel);
        } else {
          handlers.put(channel, handler);
        }
      }
    }
  };
  private final PluginRegistry plugins;

  public FlutterEngine(Context context) {
    plugins = new PluginRegistry(
        new FlutterPlugin.FlutterPluginBinding(context.getApplicationContext(), dartExecutor));
  }

  public BinaryMessenger getDartExecutor() {
    return dartExecutor;
  }

  public PluginRegistry getPlugins() {
    return plugins;
  }

  /**
   * Only the plugins are removed here, where Flutter's destroy also shuts the engine down.
   */
  public void destroy() {
    plugins.removeAll();
  }
}
