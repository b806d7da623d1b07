/*
 * Tests CameraSurfaceView alone inside a bare activity at 200 x 200 pixels, feeding it bitmaps
 * through drawFrame and reading results from the shadow's posted frame, from snapshot callbacks
 * and from the collection listener. bands builds frames whose two ends differ from the middle, so
 * a wrong crop or rotation shows up in the sampled pixels.
 */
package com.example.earpick.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.ViewGroup;

import com.example.earpick.host.ShadowDisplaySurfaceView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CameraSurfaceViewTest {
    private CameraSurfaceView view;

    @Before
    public void attach() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new CameraSurfaceView(activity);
        // A fixed 200 x 200 layout gives known pixel positions, and idling the looper lets posted
        // layout work finish before any frame is drawn.
        activity.setContentView(view, new ViewGroup.LayoutParams(200, 200));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void snapshotIsTheCentredSquareOfPortraitAndLandscapeFrames() throws Exception {
        // For 100 x 160 the square is the middle 100 rows, 30 to 129, which leaves out both 30-px
        // bands, so all four corners are green; 160 x 100 does the same across columns.
        assertCentredSquare(bands(100, 160));
        assertCentredSquare(bands(160, 100));
    }

    @Test
    public void aRotatedFrameTurnsTheSameWayEveryFrame() {
        // With 90 degrees set, drawing the same frame twice must give the same pixel at (30, 100),
        // so the turn does not build up from frame to frame.
        view.setDegrees(90);
        ShadowDisplaySurfaceView surface = Shadow.extract(view);
        view.drawFrame(bands(100, 100));
        int first = surface.getPostedFrame().getPixel(30, 100);
        view.drawFrame(bands(100, 100));
        assertEquals(first, surface.getPostedFrame().getPixel(30, 100));
    }

    /** 30 px of red at the start and of blue at the end of the long side, green between. */
    private static Bitmap bands(int width, int height) {
        Bitmap frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        int length = Math.max(width, height);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                int along = width > height ? x : y;
                frame.setPixel(x, y, along < 30 ? Color.RED : along >= length - 30 ? Color.BLUE : Color.GREEN);
            }
        }
        return frame;
    }

    private void assertCentredSquare(Bitmap frame) throws InterruptedException {
        BlockingQueue<Bitmap> snapshots = new LinkedBlockingQueue<>();
        // The request comes before the draw, and the snapshot is taken from the frame drawn next;
        // poll waits up to 5 seconds and returns null on timeout, which then fails on getWidth.
        view.requestSnapshot(snapshots::add);
        view.drawFrame(frame);
        Bitmap snapshot = snapshots.poll(5, TimeUnit.SECONDS);
        assertEquals(100, snapshot.getWidth());
        assertEquals(100, snapshot.getHeight());
        for (int[] corner : new int[][]{{0, 0}, {99, 0}, {0, 99}, {99, 99}}) {
            assertEquals(Color.GREEN, snapshot.getPixel(corner[0], corner[1]));
        }
    }

    @Test
    public void collectionHandsQueuedFramesOverOnceASecond() throws Exception {
        List<Integer> sizes = new ArrayList<>();
        List<Long> seconds = new ArrayList<>();
        view.startFrameCollection((batch, elapsed) -> {
            sizes.add(batch.size());
            seconds.add(elapsed);
        });
        Bitmap frame = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        // Three frames in the first second produce no callback. After the one-second sleep the
        // next drawFrame hands over all four queued frames with elapsed 1, and the fifth frame
        // stays queued.
        for (int i = 0; i < 3; i++) {
            view.drawFrame(frame);
        }
        assertTrue(sizes.isEmpty());
        Thread.sleep(1000);
        view.drawFrame(frame);
        view.drawFrame(frame);
        assertEquals(List.of(4), sizes);
        assertEquals(List.of(1L), seconds);

        // After stopping, a frame drawn past the next second boundary triggers no further
        // callback.
        view.stopFrameCollection();
        Thread.sleep(1000);
        view.drawFrame(frame);
        assertEquals(1, sizes.size());
    }

    @Test
    public void aListenerThatThrowsDoesNotFreezeThePreview() throws Exception {
        // The listener throws on its first handover, in the drawFrame after the sleep; the view
        // must still post later frames, so the green frame drawn after stopping shows at (100,
        // 40).
        view.startFrameCollection((batch, elapsed) -> {
            throw new IllegalStateException("listener failed");
        });
        Thread.sleep(1000);
        view.drawFrame(bands(100, 100));
        view.stopFrameCollection();
        Bitmap green = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        green.eraseColor(Color.GREEN);
        view.drawFrame(green);
        ShadowDisplaySurfaceView surface = Shadow.extract(view);
        assertEquals(Color.GREEN, surface.getPostedFrame().getPixel(100, 40));
    }
}
