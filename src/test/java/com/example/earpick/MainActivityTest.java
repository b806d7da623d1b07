/*
 * Each test builds a CameraDevice with a battery level, ready flag and angle, launches
 * MainActivity and checks one feature through its views, dialogs, saved files or started intents.
 * Frames are pushed with camera.sendFrame inside streamUntil, which alternates sending with idling
 * the main looper until the frame posted to the surface's shadow passes a check, so tests wait on
 * visible output instead of fixed delays. newProcess and stop bracket every test: the static Wi-Fi
 * and GPS receiver fields are cleared and the video port is awaited free, so no test inherits the
 * previous one's registrations or socket.
 */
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
import com.example.earpick.utils.ChargePoller;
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
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/** Each test starts the app as the launcher does, with a test playing the camera on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * Set by start and closed in stop, before waiting for the video port.
     */
    private CameraDevice camera;

    @Before
    public void newProcess() throws Exception {
        // each test is a new start of the app: its once-per-process receivers are not yet registered
        for (Class<?> owner : new Class<?>[]{WifiUtils.class, GPSUtils.class}) {
            // getDeclaredField throws if either class loses its receiver field, which then fails
            // every test at setup.
            Field receiver = owner.getDeclaredField("receiver");
            receiver.setAccessible(true);
            receiver.set(null, null);
        }
        // Waits until nothing holds CameraDevice.VIDEO_PORT before this test's activity is
        // created.
        awaitVideoPortFree();
    }

    @After
    public void stop() throws Exception {
        // controller is null when a test failed before start; destroying it stops the poller and
        // leaves the bus before the camera is closed.
        if (controller != null) {
            controller.destroy();
        }
        if (camera != null) {
            camera.close();
        }
        awaitVideoPortFree();
    }

    /**
     * The camera is built before the activity, so it already exists when onCreate starts the frame
     * receiver and the charge poller; level and ready are what the battery label should show.
     */
    private void start(int level, boolean ready, float angle) throws Exception {
        camera = new CameraDevice(level, ready, angle);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @Test
    public void liveViewDrawsFramesInRoundMaskAndMirrorFlipsThem() throws Exception {
        start(50, true, 0);
        // Left half red, right half blue, so the mirror check can tell which way the image faces.
        byte[] frame = halvesJpeg(Color.RED, Color.BLUE);
        Bitmap drawn = streamUntil(frame, bitmap -> bitmap != null);
        // Samples a quarter of the shorter side left and right of centre, which stays inside the
        // round mask; on a 200 x 300 surface they are 50 px each side of cx. Pixel (1, 1) sits in
        // the corner outside the mask and must be fully transparent.
        int cx = drawn.getWidth() / 2;
        int cy = drawn.getHeight() / 2;
        int side = Math.min(drawn.getWidth(), drawn.getHeight());
        assertColor(Color.RED, drawn.getPixel(cx - side / 4, cy));
        assertColor(Color.BLUE, drawn.getPixel(cx + side / 4, cy));
        assertEquals(0, Color.alpha(drawn.getPixel(1, 1)));

        activity.findViewById(R.id.btn_mirror).performClick();
        // Mirroring shows only on frames drawn after the click, so frames are streamed until the
        // left sample turns blue; the right sample must then be red.
        Bitmap mirrored = streamUntil(frame, bitmap -> isColor(Color.BLUE, bitmap.getPixel(cx - side / 4, cy)));
        assertColor(Color.RED, mirrored.getPixel(cx + side / 4, cy));
    }

    @Test
    public void photoSavesTheFrameAsJpegInPictures() throws Exception {
        start(50, true, 0);
        byte[] frame = halvesJpeg(Color.GREEN, Color.GREEN);
        // Waits for the first drawn frame, so the live view is running before the photo click.
        streamUntil(frame, bitmap -> true);
        activity.findViewById(R.id.btn_photo).performClick();
        File pictures = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // Frames keep streaming after the click because the snapshot is taken from a frame drawn
        // after the request, as in CameraSurfaceViewTest.
        streamUntil(frame, bitmap -> savedFile(pictures, ".jpeg") != null);
        Bitmap photo = null;
        // The file can exist before its bytes are complete, so decoding is retried every 100 ms,
        // up to 50 times or about 5 seconds, until it yields a bitmap.
        for (int i = 0; i < 50 && photo == null; i++) {
            Thread.sleep(100);
            byte[] jpeg = Files.readAllBytes(savedFile(pictures, ".jpeg").toPath());
            photo = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        }
        assertNotNull(photo);
        // The saved photo is square, the centred crop of the 160 x 120 frame.
        assertEquals(photo.getWidth(), photo.getHeight());
        assertColor(Color.GREEN, photo.getPixel(photo.getWidth() / 2, photo.getHeight() / 2));
    }

    @Test
    public void recordMakesAnMp4AndShowsTheTime() throws Exception {
        start(50, true, 0);
        byte[] frame = halvesJpeg(Color.RED, Color.BLUE);
        streamUntil(frame, bitmap -> true);
        activity.findViewById(R.id.btn_record).performClick();
        TextView time = activity.findViewById(R.id.tv_record_time);
        // Comparing the mm:ss text as a string works because both parts are zero-padded: "00:01"
        // or later means at least one second was recorded.
        streamUntil(frame, bitmap -> time.getText().toString().compareTo("00:01") >= 0);
        activity.findViewById(R.id.btn_record).performClick();
        // The second click stops recording, so the latest dialog is the progress dialog shown
        // during encoding.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        File movies = activity.getExternalFilesDir(Environment.DIRECTORY_MOVIES);
        // Up to 30 seconds are allowed for the encode listener to dismiss the dialog; only then is
        // the mp4 looked for.
        await(() -> !progress.isShowing(), 30000);
        File video = savedFile(movies, ".mp4");
        assertNotNull(video);
        assertTrue(video.length() > 0);
    }

    @Test
    public void batteryShowsTheCameraLevelAndReadyFlag() throws Exception {
        start(57, true, 0);
        TextView battery = activity.findViewById(R.id.tv_battery);
        await(() -> battery.getText().toString().equals("Battery: 57%, ready: true"), 5000);

        // stopped before its delayed start, the poller asks the camera nothing more
        ChargePoller.stop();
        // A restart is stopped at once; 1.5 s later, after idling the looper, the cleared label
        // must still be empty, showing that the stopped poller posted nothing.
        ChargePoller.start();
        ChargePoller.stop();
        battery.setText("");
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", battery.getText().toString());
    }

    @Test
    public void wifiShowsCameraNameOrTheWifiDialog() throws Exception {
        start(50, true, 0);
        // A camera SSID with a 6-character suffix still masks to eight X, and no dialog may
        // appear, which also shows that location counts as on by default, since otherwise the GPS
        // dialog would be the latest.
        connectWifi("Havabbor0A1B2C", -48);
        TextView name = activity.findViewById(R.id.tv_camera_name);
        await(() -> name.getText().toString().equals("HavabborXXXXXXXX"), 3000);
        assertEquals(null, ShadowDialog.getLatestDialog());

        // A non-camera SSID makes maskPrefix return null, so the CONNECTED state falls through to
        // the Wi-Fi dialog, which shows the RSSI -61 as "-61 dBm".
        connectWifi("HomeNetwork", -61);
        await(() -> ShadowDialog.getLatestDialog() != null, 3000);
        TextView signal = ShadowDialog.getLatestDialog().findViewById(R.id.tv_signal);
        assertEquals("-61 dBm", signal.getText().toString());
    }

    /**
     * The connection info is set before the broadcast, so whatever handles the broadcast reads the
     * new SSID and RSSI.
     */
    private void connectWifi(String ssid, int rssi) {
        Context context = RuntimeEnvironment.getApplication();
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setSSID(ssid);
        shadowOf(wifiInfo).setRssi(rssi);
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifiInfo);
        NetworkInfo networkInfo = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        context.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NETWORK_INFO, networkInfo));
    }

    @Test
    public void locationOffShowsTheGpsDialog() throws Exception {
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        // Location is turned off before start, so the GPS state posted in onCreate is CLOSE and
        // the dialog is already showing when setup returns.
        shadowOf(locationManager).setLocationEnabled(false);
        start(50, true, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNotNull(dialog.findViewById(R.id.btn_open));
    }

    @Test
    public void galleryOpensThePhotosPage() throws Exception {
        start(50, true, 0);
        activity.findViewById(R.id.btn_gallery).performClick();
        // getNextStartedActivity returns the intent the click started without launching it; the
        // page is then built from that intent to read its initial route.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ZGFlutterActivity.class.getName(), started.getComponent().getClassName());
        ZGFlutterActivity page = Robolectric.buildActivity(ZGFlutterActivity.class, started).setup().get();
        assertEquals("photos", page.getInitialRoute());
    }

    private static File savedFile(File dir, String suffix) {
        // listFiles gives null if the directory cannot be listed, and both that and an empty match
        // return null; with several matches, which one is first depends on listFiles order.
        File[] files = dir.listFiles((folder, name) -> name.endsWith(suffix));
        return files == null || files.length == 0 ? null : files[0];
    }

    /** Runs the main looper until the condition holds, failing after millis. */
    public static void await(BooleanSupplier condition, long millis) throws InterruptedException {
        // The condition is checked before each sleep, so one already true returns at once without
        // idling; otherwise each round sleeps 50 ms and then runs posted main-thread work.
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private Bitmap streamUntil(byte[] frame, Predicate<Bitmap> check) throws Exception {
        // The surface's shadow holds the last frame posted for display, which is what each check
        // inspects.
        ShadowDisplaySurfaceView surface = Shadow.extract(activity.findViewById(R.id.camera_view));
        // A ten-second budget gives about 100 rounds of send, 100 ms sleep and idle before
        // failing.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // A frame is sent every round because mirroring, snapshots and recording show their
            // effect only on frames drawn afterwards.
            camera.sendFrame(frame);
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            Bitmap posted = surface.getPostedFrame();
            if (posted != null && check.test(posted)) {
                return posted;
            }
        }
        throw new AssertionError("no such frame drawn");
    }

    private static byte[] halvesJpeg(int left, int right) {
        // Columns 0-79 get left and 80-159 get right; JPEG at quality 95 keeps each half close to
        // its colour but not exact, hence the tolerance in isColor.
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
        // Each channel must be within 39 of the expected value to absorb JPEG and scaling error,
        // so a red of 230 still matches 255; alpha must be exactly 255 so a masked-out pixel never
        // counts.
        return Math.abs(Color.red(expected) - Color.red(actual)) < 40
                && Math.abs(Color.green(expected) - Color.green(actual)) < 40
                && Math.abs(Color.blue(expected) - Color.blue(actual)) < 40
                && Color.alpha(actual) == 255;
    }

    private static void assertColor(int expected, int actual) {
        // The failure message is the actual pixel in hex, such as ff00ff00 for opaque green.
        assertTrue(Integer.toHexString(actual), isColor(expected, actual));
    }

    public static void awaitVideoPortFree() throws InterruptedException {
        // Binding succeeds only when nothing else holds the port, and try-with-resources closes
        // the socket at once; after 50 tries of 100 ms, about 5 seconds, it returns without
        // failing.
        for (int i = 0; i < 50; i++) {
            try (DatagramSocket ignored = new DatagramSocket(CameraDevice.VIDEO_PORT)) {
                return;
            } catch (java.net.SocketException busy) {
                Thread.sleep(100);
            }
        }
    }
}
