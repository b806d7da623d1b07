/*
 * Polls the device's charge state over UDP on a single scheduler thread and posts each result to
 * EventBus as a CameraState. start cancels any pending work and waits 500 ms, then startPolling
 * runs queryCharge 100 ms later and every 5000 ms after that; stop cancels whichever future is
 * current. Every method locks on the class, so the shared pollFuture is read and replaced under
 * one lock.
 */
package com.example.earpick.utils;

import android.util.Log;

import com.example.earpick.event.CameraState;
import com.example.earpick.protocol.CResult;
import com.example.earpick.protocol.CameraInterface;
import com.example.earpick.protocol.OpCode;
import com.example.videoframesparse.UdpServiceFactory;
import com.example.videoframesparse.client.Endpoint;
import com.example.videoframesparse.client.UdpClient;
import com.example.videoframesparse.network.ServerConfig;

import io.reactivex.rxjava3.annotations.NonNull;

import org.greenrobot.eventbus.EventBus;

import java.net.SocketException;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * 获取充电状态轮询
 */
public class ChargePoller {
    /**
     * One thread, so the delayed start and each poll run one after another.
     */
    private static ScheduledExecutorService executor = Executors.newScheduledThreadPool(1);
    private static ScheduledFuture<?> pollFuture;

    private static void queryCharge() {
        synchronized (ChargePoller.class) {
            try {
                String deviceHost = ServerConfig.SERVER_HOST;
                // Each poll builds a proxy over the UDP client for the server host and the fixed
                // port 6090.
                int devicePort = 6090;
                CameraInterface cameraInterface =
                        UdpServiceFactory.createProxy(
                                UdpClient.getOrCreate(new Endpoint(deviceHost, devicePort)), CameraInterface.class);
                Log.i(TAG, " chargeGet ");
                // Sends a single zero byte as payload; on error the request is resubscribed up to
                // three more times before onError logs it.
                cameraInterface.chargeGet(OpCode.CHARGE_GET, new byte[]{0})
                        .retry(3L)
                        .subscribe(new CResult<byte[]>() {
                            @Override
                            public void onNext(@NonNull byte[] bytes) {
                                // The top bit of the first byte becomes the boolean and the low
                                // seven bits the value: 0x85 gives b = 133, state 1 and a value of
                                // 5.
                                int b = bytes[0] & 0xff;
                                int state = (b & 0x80) >> 7;
                                Log.i(TAG, " onNext " + state);
                                EventBus.getDefault().post(new CameraState(state == 1, b & 0x7F));
                            }

                            @Override
                            public void onError(@NonNull Throwable e) {
                                Log.i(TAG, String.valueOf(e.getMessage()));
                            }
                        });
            } catch (SocketException e) {
                Log.i(TAG, Objects.requireNonNull(e.getMessage()));
            }
        }
    }

    public static void stop() {
        synchronized (ChargePoller.class) {
            if (pollFuture != null) {
                pollFuture.cancel(true);
            }
        }
    }

    private final static String TAG = ChargePoller.class.getName();
    private static final int POLL_INTERVAL_MS = 5000;

    private static void startPolling() {
        synchronized (ChargePoller.class) {
            if (pollFuture != null) {
                // 防止重复启动
                pollFuture.cancel(true);
            }
            // The fixed-rate future replaces the delayed-start future in pollFuture, so a later
            // stop cancels the polling itself.
            pollFuture = executor.scheduleAtFixedRate(() -> queryCharge(), 100L, POLL_INTERVAL_MS, TimeUnit.MILLISECONDS);
        }
    }

    public static void start() {
        synchronized (ChargePoller.class) {
            // stop() cancels the delayed start as well as the polling
            stop();
            pollFuture = executor.schedule(() -> {
                Log.i(TAG, " CONNECTED registerWifiReceiver ");
                startPolling();
            }, 500L, TimeUnit.MILLISECONDS);
        }
    }
}
