// Stand-in for Flutter's embedding (FlutterActivity): no Dart runs here. It makes the engine,
// attaches it and its plugins to this activity, and calls the host's hooks as Flutter does.
package io.flutter.embedding.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.platform.PlatformPlugin;

public class FlutterActivity extends Activity {
  private static final String EXTRA_INITIAL_ROUTE = "route";
  private static final String DEFAULT_INITIAL_ROUTE = "/";

  private FlutterEngine flutterEngine;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Always makes a new engine and destroys it in onDestroy; Flutter's activity can also use a
    // cached engine, which it then leaves alive.
    flutterEngine = new FlutterEngine(this);
    flutterEngine.getPlugins().attachToActivity(this);
    providePlatformPlugin(this, flutterEngine);
    configureFlutterEngine(flutterEngine);
  }

  @Override
  protected void onDestroy() {
    flutterEngine.getPlugins().detachFromActivity();
    flutterEngine.destroy();
    super.onDestroy();
  }

  protected FlutterEngine getFlutterEngine() {
    return flutterEngine;
  }

  public void configureFlutterEngine(FlutterEngine flutterEngine) {
  }

  public String getInitialRoute() {
    String route = getIntent().getStringExtra(EXTRA_INITIAL_ROUTE);
    return route != null ? route : DEFAULT_INITIAL_ROUTE;
  }

  public PlatformPlugin providePlatformPlugin(Activity activity, FlutterEngine flutterEngine) {
    // Unbound here; Flutter's binds it to the activity and platform channel.
    return activity == null ? null : new PlatformPlugin();
  }

  public static class NewEngineIntentBuilder {
    private final Class<? extends FlutterActivity> activityClass;
    private String initialRoute = DEFAULT_INITIAL_ROUTE;

    public NewEngineIntentBuilder(Class<? extends FlutterActivity> activityClass) {
      this.activityClass = activityClass;
    }

    public NewEngineIntentBuilder initialRoute(String initialRoute) {
      this.initialRoute = initialRoute;
      return this;
    }

    public Intent build(Context context) {
      return new Intent(context, activityClass).putExtra(EXTRA_INITIAL_ROUTE, initialRoute);
    }
  }
}
