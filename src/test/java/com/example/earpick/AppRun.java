/*
 * run and screenshot work in sequence. run fakes the Wi-Fi connection before launch so the
 * activity can read it, then broadcasts a connected state and keeps the main looper running for a
 * set time. Afterwards screenshot paints the view tree into a bitmap and lays the surface shadow's
 * last posted frame over the camera view's area, and run prints three of the activity's labels.
 */
package com.example.earpick;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.example.earpick.host.ShadowDisplaySurfaceView;
import com.zengge.smartotoscope.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Runs the app under Robolectric, its host here, with the camera stand-in already started
 * (README: scripts/run-app.sh). It is no test, and `mvn test` leaves it out. It does the phone's
 * part: joins the camera's Wi-Fi, launches the launcher, runs for app.seconds, then writes
 * target/screen.png and prints the texts on the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        // The SSID comes from the app.ssid system property, with a camera-style default; the RSSI
        // of -45 is what the Wi-Fi dialog would show if it opened.
        shadowOf(wifiInfo).setSSID(System.getProperty("app.ssid", "Havabbor-0001"));
        shadowOf(wifiInfo).setRssi(-45);
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifiInfo);

        // The launch intent of the package is used instead of a named class, so whichever activity
        // the manifest marks as launcher is the one that runs; setup takes it through create,
        // start and resume.
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcherClass =
                Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcherClass, launcher).setup();
        Activity activity = controller.get();

        // The same connected-state broadcast that MainActivityTest sends to make the camera name
        // appear.
        NetworkInfo connected = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        context.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NETWORK_INFO, connected));

        // app.seconds may be fractional: "2.5" gives 2500 ms; the default is 4 seconds.
        long end = System.currentTimeMillis() + (long) (Double.parseDouble(System.getProperty("app.seconds", "4")) * 1000);
        while (System.currentTimeMillis() < end) {
            // Idling every 20 ms runs whatever has been posted to the main looper, such as
            // runOnUiThread updates and main-thread bus events; without it nothing posted from
            // other threads would reach the views.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }

        // The path is relative to the working directory, so the file lands under target only when
        // run from the module root.
        File screen = new File("target/screen.png");
        try (OutputStream out = new FileOutputStream(screen)) {
            screenshot(activity).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + screen.getAbsolutePath());
        for (int id : new int[]{R.id.tv_camera_name, R.id.tv_battery, R.id.tv_record_time}) {
            System.out.println(((TextView) activity.findViewById(id)).getText());
        }
        // Destroying the activity stops the charge poller and unsubscribes it from the bus.
        controller.destroy();
    }

    /** The activity's views, with the camera surface's last frame in its place. */
    private static Bitmap screenshot(Activity activity) {
        View root = activity.getWindow().getDecorView();
        // The bitmap has the decor view's laid-out size, and root.draw paints the whole view tree
        // into it.
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(screen);
        root.draw(canvas);
        View surface = activity.findViewById(R.id.camera_view);
        // The frame comes from the surface's shadow; null means no frame has been posted yet, and
        // the surface area then stays as the view tree painted it.
        Bitmap frame = ((ShadowDisplaySurfaceView) Shadow.extract(surface)).getPostedFrame();
        if (frame != null) {
            int[] location = new int[2];
            // Window coordinates match the decor view's origin, so the frame lands exactly over
            // the surface's top-left corner.
            surface.getLocationInWindow(location);
            canvas.drawBitmap(frame, location[0], location[1], null);
        }
        return screen;
    }
}
