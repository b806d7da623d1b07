package com.example.earpick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import com.example.earpick.component.CameraSurfaceView;
import com.example.earpick.flutter.ZGFlutterActivity;
import com.example.earpick.host.ShadowDisplaySurfaceView;
import com.example.earpick.utils.GPSUtils;
import com.example.earpick.utils.WifiUtils;
import com.zengge.smartotoscope.R;

import device.CameraDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.net.DatagramSocket;
import java.util.function.BooleanSupplier;

/** Each test starts the app as the launcher does, with a test playing the camera on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private CameraDevice camera;

    @Before
    public void newProcess() throws Exception {
        // each test is a new start of the app: its once-per-process receivers are not yet registered
        for (Class<?> owner : new Class<?>[]{WifiUtils.class, GPSUtils.class}) {
            Field receiver = owner.getDeclaredField("receiver");
            receiver.setAccessible(true);
            receiver.set(null, null);
        }
        awaitVideoPortFree();
    }

    @After
    public void stop() throws Exception {
        if (controller != null) {
            controller.destroy();
        }
        if (camera != null) {
            camera.close();
        }
        awaitVideoPortFree();
    }

    private void start(int level, boolean ready, float angle) throws Exception {
        camera = new CameraDevice(level, ready, angle);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @Test
    public void liveViewDrawsFramesInRoundMaskAndMirrorFlipsThem() throws Exception {
        start(50, true, 0);
        byte[] frame = halvesJpeg(Color.RED, Color.BLUE);
        Bitmap drawn = streamUntil(frame, bitmap -> bitmap != null);
        int cx = drawn.getWidth() / 2;
        int cy = drawn.getHeight() / 2;
        int side = Math.min(drawn.getWidth(), drawn.getHeight());
        assertColor(Color.RED, drawn.getPixel(cx - side / 4, cy));
        assertColor(Color.BLUE, drawn.getPixel(cx + side / 4, cy));
        assertEquals(0, Color.alpha(drawn.getPixel(1, 1)));

        activity.findViewById(R.id.btn_mirror).performClick();
        Bitmap mirrored = streamUntil(frame, bitmap -> isColor(Color.BLUE, bitmap.getPixel(cx - side / 4, cy)));
        assertColor(Color.RED, mirrored.getPixel(cx + side / 4, cy));
    }

    private interface FrameCheck {
        boolean ok(Bitmap bitmap);
    }

    private Bitmap streamUntil(byte[] frame, FrameCheck check) throws Exception {
        ShadowDisplaySurfaceView surface = Shadow.extract(activity.findViewById(R.id.camera_view));
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            camera.sendFrame(frame);
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            Bitmap posted = surface.getPostedFrame();
            if (posted != null && check.ok(posted)) {
                return posted;
            }
        }
        throw new AssertionError("no such frame drawn");
    }

    private static byte[] halvesJpeg(int left, int right) {
        Bitmap bitmap = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 160; x++) {
            for (int y = 0; y < 120; y++) {
                bitmap.setPixel(x, y, x < 80 ? left : right);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        return out.toByteArray();
    }

    private static boolean isColor(int expected, int actual) {
        return Math.abs(Color.red(expected) - Color.red(actual)) < 40
                && Math.abs(Color.green(expected) - Color.green(actual)) < 40
                && Math.abs(Color.blue(expected) - Color.blue(actual)) < 40
                && Color.alpha(actual) == 255;
    }

    private static void assertColor(int expected, int actual) {
        assertTrue(Integer.toHexString(actual), isColor(expected, actual));
    }

    private static void awaitVideoPortFree() throws InterruptedException {
        for (int i = 0; i < 50; i++) {
            try (DatagramSocket ignored = new DatagramSocket(CameraDevice.VIDEO_PORT)) {
                return;
            } catch (java.net.SocketException busy) {
                Thread.sleep(100);
            }
        }
    }
}
