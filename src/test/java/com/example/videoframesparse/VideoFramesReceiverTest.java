/*
 * Runs VideoFramesReceiver under a lifecycle the test drives itself and sends it frame blocks from
 * CameraDevice.frameBlocks over a plain UDP socket. It keeps the angle of each frame that arrives
 * with a bitmap. It checks that a partial frame is dropped when a new frame index starts, that a
 * frame missing a block is dropped, and that a negative angle comes out as 360 minus its size.
 * Setup and teardown both wait for the video port to be free, so one test's receiver does not hold
 * it for the next.
 */
package com.example.videoframesparse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.Color;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

import com.example.earpick.MainActivityTest;

import device.CameraDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.List;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class VideoFramesReceiverTest {
    private final BlockingQueue<Float> angles = new LinkedBlockingQueue<>();
    private LifecycleRegistry lifecycle;
    private DatagramSocket camera;

    @Before
    public void start() throws Exception {
        MainActivityTest.awaitVideoPortFree();
        // The lambda reads the field only when asked, so it can be made before the registry it
        // returns.
        LifecycleOwner owner = () -> lifecycle;
        lifecycle = new LifecycleRegistry(owner);
        lifecycle.setCurrentState(Lifecycle.State.RESUMED);
        VideoFramesReceiver receiver = new VideoFramesReceiver(owner);
        receiver.setListener((bitmap, degrees) -> {
            if (bitmap != null) {
                angles.add(degrees);
            }
        });
        receiver.start();
        camera = new DatagramSocket();
        // the receiver's own start packet comes back to it first
        Thread.sleep(300);
    }

    @After
    public void stop() throws Exception {
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY);
        camera.close();
        MainActivityTest.awaitVideoPortFree();
    }

    @Test
    public void assemblesBlocksAndDropsBrokenFrames() throws Exception {
        byte[] jpeg = noisyJpeg();
        List<byte[]> partial = CameraDevice.frameBlocks(jpeg, (byte) 0, 0);
        send(partial.subList(0, 2));
        // a new frame index drops the partial frame
        send(CameraDevice.frameBlocks(jpeg, (byte) 1, 12.5f));
        // 12.5 degrees goes out as 125 tenths in bytes 4 and 5.
        assertEquals(12.5f, angles.poll(3, TimeUnit.SECONDS), 0.01f);

        // a frame whose block count does not match is dropped
        List<byte[]> missing = CameraDevice.frameBlocks(jpeg, (byte) 2, 0);
        // Removing a block leaves the block count in byte 2 one higher than the number of blocks
        // sent.
        missing.remove(1);
        send(missing);
        // bit 7 of byte 4 turns the angle the other way
        send(CameraDevice.frameBlocks(jpeg, (byte) 3, -30f));
        // -30 is sent as 300 tenths with bit 7 of byte 4 set, and the receiver reports 330.
        assertEquals(330f, angles.poll(3, TimeUnit.SECONDS), 0.01f);
        // No third angle arrives, so frames 0 and 2 gave no listener call with a bitmap.
        assertNull(angles.poll(300, TimeUnit.MILLISECONDS));
    }

    private void send(List<byte[]> blocks) throws Exception {
        for (byte[] block : blocks) {
            camera.send(new DatagramPacket(block, block.length,
                    InetAddress.getByName(CameraDevice.HOST), CameraDevice.VIDEO_PORT));
        }
    }

    private static byte[] noisyJpeg() {
        Random random = new Random(7);
        Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 64; y++) {
                bitmap.setPixel(x, y, Color.rgb(random.nextInt(256), random.nextInt(256), random.nextInt(256)));
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Random pixels at full quality keep the JPEG large enough to need more than the two
        // blocks sent as the partial frame.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        return out.toByteArray();
    }
}
