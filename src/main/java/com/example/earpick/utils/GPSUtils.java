/*
 * Reports whether location is available and forwards changes to EventBus. getGpsState returns OPEN
 * when the GPS or the network provider is enabled and CLOSE otherwise; registerReceiver installs,
 * once per process, a receiver that recomputes that state on each providers-changed broadcast and
 * posts it. postState lets callers post a state directly, and openLocationSettings opens the
 * system location settings screen.
 */
package com.example.earpick.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.provider.Settings;
import android.util.Log;

import org.greenrobot.eventbus.EventBus;

public class GPSUtils {

  private static final String TAG = GPSUtils.class.getCanonicalName();
  private static final String PROVIDERS_CHANGED_ACTION = "android.location.PROVIDERS_CHANGED";
  /**
   * Set by the first registerReceiver call and never cleared here, so later calls do nothing.
   */
  private static Receiver receiver;

  public enum State {
    OPEN,
    CLOSE
  }

  public static State getGpsState(Context context) {
    final LocationManager locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    boolean gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    boolean network = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    if (gps || network) {
      return State.OPEN;
    } else {
      return State.CLOSE;
    }
  }

  public static void registerReceiver(Context context) {
    synchronized (GPSUtils.class) {
      if (null == receiver) {
        receiver = new Receiver() {
          @Override
          public void onStateChanged(State state) {
            Log.i(TAG, " state " + state);
            EventBus.getDefault().post(state);
          }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(PROVIDERS_CHANGED_ACTION);
        // The receiver is registered with the context of the first caller.
        context.registerReceiver(receiver, filter);
      }
    }
  }

  public static void postState(State state) {
    EventBus.getDefault().post(state);
  }

  public static void openLocationSettings(Context context) {
    Intent intent = new Intent();
    intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
    context.startActivity(intent);
  }

  public static abstract class Receiver extends BroadcastReceiver {

    public abstract void onStateChanged(State state);

    @Override
    public void onReceive(Context context, Intent intent) {
      Log.i(TAG, " gps state onReceive");
      // Broadcasts without an action are ignored; only the providers-changed action triggers a
      // fresh state lookup.
      if (intent.getAction() == null) {
        return;
      }
      if (intent.getAction().matches(PROVIDERS_CHANGED_ACTION)) {
        onStateChanged(getGpsState(context));
      }
    }
  }

}
