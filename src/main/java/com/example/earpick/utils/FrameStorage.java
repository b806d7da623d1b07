/*
 * Saves bitmaps as JPEG files in the app's external Pictures directory, reads them back as
 * bitmaps, and turns a series of frames into an MP4 in the Movies directory. The static save and
 * load helpers share one single-thread executor, so their file work runs one task at a time in
 * submission order. A FrameCache writes each added frame as a numbered JPEG into a temp subfolder
 * on its own executor. Its encodeVideo then stops further frames and passes the numbered sequence
 * to FFmpeg, deleting the temp frames on success. Results are posted through Handlers tied to the
 * creating thread's Looper, so createCache and loadFramesAsync need a looper thread.
 */
package com.example.earpick.utils;

import androidx.core.util.Consumer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.arthenica.mobileffmpeg.FFmpeg;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Used to convert frame to jpeg image file , and save it to specify directory.
 * see getExternalFilesDir()
 *
 * save jpeg file,then covert jpeg files to mp4 file ,  delete jpeg files;
 *
 */
public class FrameStorage {
    /**
     * One worker thread shared by saveFrame and loadFramesAsync, so a long load delays every
     * queued save and the reverse.
     */
    private static ExecutorService executor = Executors.newSingleThreadExecutor();
    private static final String TAG = FrameStorage.class.getName();


    public static FrameCache createCache(Context context) {
        return new FrameCache(context);
    }

    /**
     * A ".jpeg" suffix in any letter case searches Pictures, and any other suffix searches Movies.
     * The match itself is a case-sensitive endsWith on the absolute path, and the listing is not
     * recursive, so files in the temp subfolder never appear. An unavailable directory gives an
     * empty list.
     */
    public static List<String> listFramesBySuffix(Context context, String suffix) {
        File dest;
        if (suffix.equalsIgnoreCase(".jpeg")) {
            dest = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        } else {
            dest = context.getExternalFilesDir(Environment.DIRECTORY_MOVIES);
        }

        List<String> pathList = new ArrayList<>();
        if (dest != null) {
            File[] files = dest.listFiles();
            if (files != null) {
                for (File file : files) {
                    String path = file.getAbsolutePath();
                    if (path.endsWith(suffix)) {
                        pathList.add(path);
                    }
                }
            }
        }
        return pathList;
    }

    /**
     * Returns without work for a null callback. Each file in Pictures is read, decoded and posted
     * as its own callback, in listFiles order.
     */
    public static  void   loadFramesAsync(Context context,Consumer<Bitmap> callback) {
        if (callback == null) {
            return;
        }
        // Captured on the calling thread; Looper.myLooper() is null off a looper thread, and
        // requireNonNull then throws before any work is queued.
        Handler handler = new Handler(Objects.requireNonNull(Looper.myLooper()));
        executor.execute(() -> {
            File dest = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            if (dest == null) {
                return;
            }
            File[] files = dest.listFiles();
            // 100 * 1024 = 102400 bytes, reused for every read. Each file is gathered whole, then
            // decoded once and posted.
            int size = 100 * 1024;
            byte[] temp = new byte[size];
            if (files != null) {
                for (File file : files) {
                    if (file.isFile()) {
                        try {
                            BufferedInputStream inputStream = new BufferedInputStream(new FileInputStream(file));
                            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                            int read;
                            while ((read = inputStream.read(temp, 0, size)) != -1) {
                                bytes.write(temp, 0, read);
                            }
                            inputStream.close();
                            // BitmapFactory returns null for bytes it cannot decode, and that null
                            // is posted to the callback like any other result.
                            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes.toByteArray(), 0, bytes.size());
                            // deliver on the caller's looper thread
                            handler.post(() -> callback.accept(bitmap));
                        } catch (Exception e) {
                            Log.i(TAG, Objects.requireNonNull(e.getMessage()));
                        }
                    }

                }
            }
        });
    }

    /**
     * A null filePath names the file with the current epoch milliseconds plus ".jpeg". A given
     * name is resolved inside Pictures, and an existing file there is overwritten. Frames are
     * saved at quality 100.
     */
    public static void saveFrame(Context context, Bitmap frame, String filePath) {
        executor.execute(() -> {
            File file = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                    filePath == null ? System.currentTimeMillis() + ".jpeg" : filePath);
            compressToFile(file, frame, 100);
        });
    }

    /**
     * Writes the bitmap as JPEG at the given quality (0 to 100). Any failure is logged instead of
     * thrown, so callers get no signal, and the stream is closed in finally even after an error.
     */
    private static void compressToFile(File file, Bitmap bitmap, int quality) {
        BufferedOutputStream stream = null;
        try {
            stream = new BufferedOutputStream(new FileOutputStream(file));
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream);
            stream.flush();
        } catch (Exception e) {
            Log.i(TAG, Objects.requireNonNull(e.getMessage()));
        } finally {
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (IOException e) {
                Log.i(TAG, Objects.requireNonNull(e.getMessage()));
            }
        }
    }

    public static class FrameCache {

        /**
         * Static, so every FrameCache shares one encoding thread, and frames from all caches are
         * written in the order addFrame was called.
         */
        private static ExecutorService encodeExecutor = Executors.newSingleThreadExecutor();
        /**
         * Bound to the looper of the thread that constructs the cache; encode results are posted
         * there.
         */
        private final Handler mainHandler = new Handler(Objects.requireNonNull(Looper.myLooper()));
        private EncodeListener listener;
        /**
         * Guarded by the cache's monitor and never reset. Once encodeVideo sets it, every addFrame
         * task that has not yet run returns without writing, including tasks queued earlier.
         */
        private boolean finished = false;
        private Context context;
        /**
         * Starts at -1 so the first incrementAndGet yields 0; the first file is Image-00000.jpeg
         * and later ones count up by one.
         */
        private AtomicInteger frameCounter = new AtomicInteger(-1);

        public FrameCache(Context context) {
            this.context = context;
            // Removes frames left in temp by an earlier cache so they cannot join this sequence;
            // runs on the constructing thread.
            clearTempFrames();
        }

        /**
         * Deletes plain files in temp and keeps the folder itself; a missing or unreadable folder
         * returns quietly.
         */
        public void clearTempFrames() {
            File tempDir = getTempDirectory();
            if (tempDir != null) {
                File[] tempFiles = tempDir.listFiles();
                if (tempFiles == null) {
                    return;
                }
                for (File file : tempFiles) {
                    if (file.isFile()) {
                        if (file.delete()) {
                            Log.i(TAG, " delete temp succeed. ");
                        } else {
                            Log.i(TAG, " delete temp failure");
                        }
                    }
                }
            }
        }

        /**
         * Only builds the Pictures/temp path without creating it; returns null when external
         * storage is unavailable.
         */
        public File getTempDirectory() {
            File dest = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            File tempDir = null;
            if (dest != null) {
                String path = dest.getPath();
                tempDir = new File(path + File.separator + "temp");
            }
            return tempDir;
        }

        /**
         * The finished check and the write both hold the cache's monitor, so encodeVideo cannot
         * start in the middle of a write. If the folder cannot be created, the frame is dropped
         * without using a number. Otherwise the third written frame becomes Image-00002.jpeg,
         * stored at quality 50.
         */
        public void addFrame(Bitmap frame) {
            encodeExecutor.execute(() -> {
                synchronized (FrameCache.this) {
                    if (finished) {
                        return;
                    }
                    File tempDir = getTempDirectory();
                    if (tempDir != null) {
                        if (!tempDir.exists()) {
                            if (!tempDir.mkdirs()) {
                                return;
                            }
                        }
                        File jpegFile = new File(tempDir, "Image-" + String.format(Locale.US, "%05d", frameCounter.incrementAndGet()) + ".jpeg");
                        compressToFile(jpegFile, frame, 50);
                    }
                }
            });
        }

        /**
         * Takes the monitor, so it waits for a frame write in progress, then sets finished so no
         * later frame lands in the folder FFmpeg reads. The output is named after the current
         * epoch milliseconds.
         */
        public void encodeVideo(EncodeListener listener) {
            synchronized (this) {
                finished = true;
                this.listener = listener;
                File dest = context.getExternalFilesDir(Environment.DIRECTORY_MOVIES);
                File tempDir = getTempDirectory();
                // This failure is delivered directly on the caller's thread, not posted through
                // mainHandler.
                if (dest == null || tempDir == null) {
                    this.listener.onEncodeFailed();
                    return;
                }
                String outputPath = dest.getPath() + File.separator +
                        System.currentTimeMillis() + ".mp4";
                String inputPath = tempDir.getPath() + File.separator + "Image-%05d.jpeg";
                // -r 10 before -i reads the images at 10 frames per second, so 50 frames make a
                // 5-second video.
                String cmd = "-r 10 -f image2 -i " + inputPath + " " + outputPath;
                // return code 0: success, 255: cancelled
                FFmpeg.executeAsync(cmd, (executionId, returnCode) -> {
                    // Runs on FFmpeg's callback thread. Temp frames are deleted only on success,
                    // so after a failure they stay until clearTempFrames runs or a new FrameCache
                    // is created. A cancel (255) calls neither listener method.
                    if (returnCode == 0) {
                        Log.i("mobile-ffmpeg", "Command execution completed successfully.");
                        clearTempFrames();
                        mainHandler.post(listener::onEncodeSucceeded);
                    } else if (returnCode == 255) {
                        Log.i("mobile-ffmpeg", "Command execution cancelled by user.");
                    } else {
                        Log.i("mobile-ffmpeg", String.format("Command execution failed with rc=%d and the output below.", returnCode));
                        mainHandler.post(listener::onEncodeFailed);
                    }

                });
            }
        }

        /**
         * Completion callbacks for encodeVideo; one of them runs per encode unless FFmpeg reports
         * cancellation.
         */
        public interface EncodeListener {
            void onEncodeSucceeded();

            void onEncodeFailed();
        }

    }

}
