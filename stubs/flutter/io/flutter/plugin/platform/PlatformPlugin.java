// Stand-in for Flutter's PlatformPlugin: with no engine there are no platform calls to serve.
package io.flutter.plugin.platform;

public class PlatformPlugin {
}
