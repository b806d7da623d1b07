/*
 * Creates a MediaListPlugin and adds it to a Flutter engine, keeping the last plugin created so
 * getPlugin can return it.
 */
package com.example.earpick.flutter;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.example.earpick.flutter.channel.MediaListPlugin;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterRegistrar {
  private MediaListPlugin plugin;

  @Nullable
  public MediaListPlugin getPlugin() {
    return plugin;
  }

  /**
   * Each call adds a new plugin instance to the engine and overwrites the stored one, so getPlugin
   * returns null until attach has run.
   */
  void attach(@Nullable Activity activity, @NonNull FlutterEngine flutterEngine) {
    plugin = new MediaListPlugin();
    flutterEngine.getPlugins().add(plugin);
  }
}
