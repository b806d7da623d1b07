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

@RunWith(RobolectricTestRunner.class)
public class FrameStorageTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void savedPhotosLoadBackAsBitmaps() throws Exception {
        Bitmap frame = Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.RED);
        FrameStorage.saveFrame(context, frame, "photo.jpeg");
        File saved = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "photo.jpeg");
        await(() -> saved.length() > 0, 10000);

        List<Bitmap> loaded = new ArrayList<>();
        FrameStorage.loadFramesAsync(context, loaded::add);
        await(() -> !loaded.isEmpty(), 10000);
        assertEquals(60, loaded.get(0).getWidth());
        int centre = loaded.get(0).getPixel(30, 30);
        assertTrue(Integer.toHexString(centre), Color.red(centre) > 220 && Color.green(centre) < 40);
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
