/*
 * Checks that FrameStorage writes a photo as a JPEG in the app's pictures folder and loads it back
 * as a full-size bitmap. It also checks that encoding a video from a cache with no frames calls
 * onEncodeFailed and leaves no .mp4 behind. The results arrive later, so the test polls for them
 * with MainActivityTest.await.
 */
package com.example.earpick.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.example.earpick.MainActivityTest.await;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class FrameStorageTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void savedPhotosLoadBackAsBitmaps() throws Exception {
        // A noisy photo, over 100 KB as a JPEG, with a red band along its bottom.
        int[] pixels = new int[480 * 480];
        // A fixed seed gives the same noise, and so the same JPEG size, on every run.
        Random random = new Random(7);
        for (int i = 0; i < pixels.length; i++) {
            // Indexes from 440 * 480 on are rows 440 to 479, the red band; every other pixel gets
            // an opaque random RGB colour.
            pixels[i] = i >= 440 * 480 ? Color.RED : 0xff000000 | random.nextInt(0x1000000);
        }
        Bitmap frame = Bitmap.createBitmap(pixels, 480, 480, Bitmap.Config.ARGB_8888);
        FrameStorage.saveFrame(context, frame, "photo.jpeg");
        File saved = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "photo.jpeg");
        // Waits for the file to grow past 100 KB rather than reading it straight after saveFrame.
        await(() -> saved.length() > 100 * 1024, 10000);

        List<Bitmap> loaded = new ArrayList<>();
        FrameStorage.loadFramesAsync(context, loaded::add);
        // A second load is queued behind the first, so all of the first one's results are in once
        // the second gives any.
        List<Bitmap> again = new ArrayList<>();
        FrameStorage.loadFramesAsync(context, again::add);
        await(() -> !again.isEmpty(), 10000);
        assertEquals(1, loaded.size());
        assertEquals(480, loaded.get(0).getWidth());
        assertEquals(480, loaded.get(0).getHeight());
        int bottom = loaded.get(0).getPixel(240, 470);
        // Pixel (240, 470) lies in the red band; JPEG is lossy, so the check allows a margin on
        // red and green.
        assertTrue(Integer.toHexString(bottom), Color.red(bottom) > 220 && Color.green(bottom) < 40);
    }

    @Test
    public void encodingNoFramesFailsAndTellsTheListener() throws Exception {
        List<String> results = new ArrayList<>();
        FrameStorage.createCache(context).encodeVideo(new FrameStorage.FrameCache.EncodeListener() {
            @Override
            public void onEncodeSucceeded() {
                results.add("succeeded");
            }

            @Override
            public void onEncodeFailed() {
                results.add("failed");
            }
        });
        await(() -> !results.isEmpty(), 10000);
        assertEquals(List.of("failed"), results);
        assertEquals(0, FrameStorage.listFramesBySuffix(context, ".mp4").size());
    }
}
