/*
 * Builds intents that open ZGFlutterActivity on a new Flutter engine at a named route, optionally
 * with parameters appended as JSON.
 */
package com.example.earpick.flutter.navigation;

import android.content.Context;
import android.content.Intent;

import com.example.earpick.flutter.ZGFlutterActivity;
import com.google.gson.Gson;

import io.flutter.embedding.android.FlutterActivity;

import java.util.HashMap;

/**
 * 路由跳转
 */
public class RouteNavigator {

  public static final String ROUTE_GUIDE_LINE = "guideLine";
  public static final String ROUTE_ABOUT = "about";
  public static final String ROUTE_FAQ = "faq";

  public static final String ROUTE_PHOTOS = "photos";

  public static Intent createIntent(Context context, String route) {
    return createIntentWithParams(context, route, null);
  }

  /**
   * For route "photos" and params {id=3}, Gson yields {"id":3} and the initial route becomes
   * photos?params={"id":3}; the JSON is appended unencoded, and a null map keeps the bare route.
   */
  public static Intent createIntentWithParams(Context context, String route, HashMap<String, Object> params) {

    Gson gson = new Gson();
    String paramsJson = gson.toJson(params);
    String initRoute;
    if (params == null || paramsJson.equals("")) {
      // no params
      initRoute = route;
    } else {
      initRoute = route + "?params=" + paramsJson;
    }
    return new FlutterActivity.NewEngineIntentBuilder(ZGFlutterActivity.class)
        .initialRoute(initRoute)
        .build(context);
  }
}
