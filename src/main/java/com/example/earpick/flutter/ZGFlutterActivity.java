/*
 * Hosts Flutter content in an activity: when the engine is configured it registers the generated
 * plugins, and when the engine asks for a platform plugin it also attaches a MediaListPlugin
 * through a lazily created FlutterRegistrar. The initial route, which RouteNavigator puts into the
 * launch intent, is logged before it is returned. The remaining overrides only delegate to
 * FlutterActivity.
 */
package com.example.earpick.flutter;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.platform.PlatformPlugin;
import io.flutter.plugins.GeneratedPluginRegistrant;

import java.util.ArrayList;

public class ZGFlutterActivity extends FlutterActivity {
  private FlutterRegistrar registrar;

  private ArrayList<String> tags;

  @Nullable
  @Override
  protected FlutterEngine getFlutterEngine() {
    return super.getFlutterEngine();
  }

  @Override
  public void configureFlutterEngine(@NonNull FlutterEngine flutterEngine) {
    GeneratedPluginRegistrant.registerWith(flutterEngine);
    super.configureFlutterEngine(flutterEngine);
  }

  @NonNull
  @Override
  public String getInitialRoute() {
    String url = super.getInitialRoute();
    Log.d("TAG", url);
    return url;
  }

  @Nullable
  @Override
  public PlatformPlugin providePlatformPlugin(@Nullable Activity activity, @NonNull FlutterEngine flutterEngine) {
    // The registrar is created once per activity instance, but attach runs on every call and adds
    // another plugin to the engine each time.
    if(registrar == null) {
      registrar = new FlutterRegistrar();
    }
    registrar.attach(activity, flutterEngine);
    return super.providePlatformPlugin(activity, flutterEngine);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @RequiresApi(api = Build.VERSION_CODES.M)
  @Override
  public void onAttachedToWindow() {
    super.onAttachedToWindow();
  }
}
