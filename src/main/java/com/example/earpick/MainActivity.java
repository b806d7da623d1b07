/*
 * Shows the camera's live frames and drives the capture controls around them. onCreate wires the
 * buttons, starts the network, Wi-Fi and location watchers, subscribes to the EventBus, then
 * starts a receiver whose decoded frames go straight to cameraView, and finally starts the charge
 * poller. Photos and recordings both come out of cameraView: a snapshot goes to FrameStorage,
 * while recording buffers batches of frames in a FrameCache that is encoded to video when
 * recording stops. Camera, network and GPS states arrive as main-thread bus events that update
 * labels or open dialogs, and onDestroy stops the poller and unsubscribes.
 */
package com.example.earpick;

import android.graphics.Bitmap;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.example.earpick.component.CameraSurfaceView;
import com.example.earpick.component.DialogFactory;
import com.example.earpick.event.CameraState;
import com.example.earpick.flutter.navigation.RouteNavigator;
import com.example.earpick.utils.ChargePoller;
import com.example.earpick.utils.DurationFormat;
import com.example.earpick.utils.FrameStorage;
import com.example.earpick.utils.GPSUtils;
import com.example.earpick.utils.PrefixMasker;
import com.example.earpick.utils.WifiUtils;
import com.example.videoframesparse.VideoFramesReceiver;
import com.example.videoframesparse.network.NetworkBinder;
import com.zengge.smartotoscope.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Objects;

/**
 * The camera screen: shows the live view in the round view and joins photo, record, mirror,
 * gallery, battery, Wi-Fi and location to it.
 */
public class MainActivity extends AppCompatActivity {
    private static final String TAG = MainActivity.class.getName();
    private CameraSurfaceView cameraView;
    private TextView batteryText;
    private TextView cameraNameText;
    private TextView recordTimeText;
    /**
     * Created afresh at each recording start and read when that recording stops; only the stop
     * branch of toggleRecording uses it, and that branch runs only while collecting, so by then it
     * is set.
     */
    private FrameStorage.FrameCache frameCache;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        cameraView = findViewById(R.id.camera_view);
        batteryText = findViewById(R.id.tv_battery);
        cameraNameText = findViewById(R.id.tv_camera_name);
        recordTimeText = findViewById(R.id.tv_record_time);
        findViewById(R.id.btn_photo).setOnClickListener(view ->
                cameraView.requestSnapshot(bitmap -> FrameStorage.saveFrame(this, bitmap, null)));
        findViewById(R.id.btn_record).setOnClickListener(view -> toggleRecording());
        findViewById(R.id.btn_mirror).setOnClickListener(view -> cameraView.setMirror(!cameraView.isMirror()));
        findViewById(R.id.btn_gallery).setOnClickListener(view ->
                startActivity(RouteNavigator.createIntent(this, RouteNavigator.ROUTE_PHOTOS)));

        NetworkBinder.getInstance().initBindNetwork(getApplicationContext());
        WifiUtils.registerWifiReceiver(getApplicationContext());
        GPSUtils.registerReceiver(getApplicationContext());
        // Registering with the bus before the first GPS state is posted lets onGpsState receive
        // it, so a location-off dialog is already up when onCreate returns.
        EventBus.getDefault().register(this);
        GPSUtils.postState(GPSUtils.getGpsState(this));

        VideoFramesReceiver receiver = new VideoFramesReceiver(this);
        receiver.setListener((bitmap, degrees) -> {
            // a frame that failed to decode
            if (bitmap == null) {
                return;
            }
            // The cast truncates the angle to whole degrees, so a fractional angle such as 90.7
            // becomes 90; it is set before drawFrame so this frame already uses it.
            cameraView.setDegrees((int) degrees);
            cameraView.drawFrame(bitmap);
        });
        try {
            receiver.start();
        } catch (SocketException | UnknownHostException e) {
            // A failure from start is logged at info level under TAG.
            Log.i(TAG, Objects.requireNonNull(e.getMessage()));
        }
        // Started last, after the bus registration, and paired with ChargePoller.stop in
        // onDestroy.
        ChargePoller.start();
    }

    /**
     * isCollecting is the only recording state. Stopping ends collection, shows a progress dialog
     * and encodes the cached frames; the listener dismisses that dialog on either outcome and adds
     * an info dialog on failure. Starting makes a new cache, so each recording holds only its own
     * frames.
     */
    private void toggleRecording() {
        if (cameraView.isCollecting()) {
            cameraView.stopFrameCollection();
            AlertDialog progressDialog = DialogFactory.createProgressDialog(this);
            frameCache.encodeVideo(new FrameStorage.FrameCache.EncodeListener() {
                @Override
                public void onEncodeSucceeded() {
                    progressDialog.dismiss();
                }

                @Override
                public void onEncodeFailed() {
                    progressDialog.dismiss();
                    DialogFactory.createInfoDialog(MainActivity.this, getString(R.string.record_failed),
                            getString(R.string.record_failed_message));
                }
            });
        } else {
            frameCache = FrameStorage.createCache(this);
            // The listener receives the frames queued since its last call, about once a second,
            // with the seconds since recording began (CameraSurfaceViewTest sees 4 frames and 1
            // second after a one-second wait). It runs from whichever thread calls drawFrame, so
            // the label update is posted to the UI thread; 65 seconds shows as 01:05.
            cameraView.startFrameCollection((batch, seconds) -> {
                for (Bitmap frame : batch) {
                    frameCache.addFrame(frame);
                }
                runOnUiThread(() -> recordTimeText.setText(DurationFormat.formatDuration(seconds)));
            });
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCameraState(CameraState state) {
        // For level 57 and ready true the format yields "Battery: 57%, ready: true", as
        // MainActivityTest expects.
        batteryText.setText(getString(R.string.battery_format, state.getLevel(), state.isReady()));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNetworkState(NetworkInfo.State state) {
        // CONNECTED with an SSID that maskPrefix accepts shows the masked name and returns.
        // CONNECTED with a null result, or DISCONNECTED, falls through to the Wi-Fi dialog, and
        // every other state is ignored. The dialog shows the current RSSI with a unit, so -61
        // becomes "-61 dBm".
        if (state == NetworkInfo.State.CONNECTED) {
            String cameraName = PrefixMasker.maskPrefix(WifiUtils.getWifiInfo(this).getSSID());
            if (cameraName != null) {
                cameraNameText.setText(cameraName);
                return;
            }
        } else if (state != NetworkInfo.State.DISCONNECTED) {
            return;
        }
        DialogFactory.createWifiDialog(this, WifiUtils.getWifiInfo(this).getRssi() + " dBm");
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGpsState(GPSUtils.State state) {
        // Only CLOSE opens the location-settings dialog; any other GPS state is ignored.
        if (state == GPSUtils.State.CLOSE) {
            DialogFactory.createGpsDialog(this);
        }
    }

    @Override
    protected void onDestroy() {
        // The poller is stopped and the bus left before super.onDestroy, so no further event
        // reaches this activity's views.
        ChargePoller.stop();
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}
