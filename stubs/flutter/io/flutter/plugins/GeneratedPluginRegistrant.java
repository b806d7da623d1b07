// Stand-in for the registrant that Flutter's tool generates from the Flutter app's plugins; the
// Flutter app is not here, so it lists none.
package io.flutter.plugins;

import io.flutter.embedding.engine.FlutterEngine;

public final class GeneratedPluginRegistrant {
  public static void registerWith(FlutterEngine flutterEngine) {
  }
}
