/*
 * Draws each camera Bitmap handed to drawFrame as a centred square masked to a circle, optionally
 * mirrored and rotated, and also feeds frames to a collection listener and a one-shot snapshot.
 * surfaceCreated and surfaceDestroyed set surfaceReady, which gates drawFrame; drawFrame locks the
 * canvas, draws, and unlocks in finally. startFrameCollection and stopFrameCollection switch
 * batching: while on, frames queue up and are handed over about once a second with the elapsed
 * whole seconds. requestSnapshot arms a flag that the next drawn frame consumes, passing a copy of
 * its square on a new thread. degrees, viewDegrees, mirror and wva are plain fields read on the
 * next frame.
 */
package com.example.earpick.component;

import androidx.core.util.Consumer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Xfermode;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

public class CameraSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
    private static final String TAG = CameraSurfaceView.class.getName();
    private boolean surfaceReady = false;
    /**
     * With wva true the circle leaves a 10% margin of the shorter view side; with false it leaves
     * 20% and the image is scaled as if the square were 20% smaller, so it is drawn 1.25 times
     * larger.
     */
    private boolean wva = true;
    private boolean mirror = false;
    private boolean snapshotPending = false;
    private boolean collecting = false;
    private boolean busy = false;
    /**
     * startTime and lastBatchTime are -1 while no collection is running.
     */
    private long startTime = -1L;
    private long lastBatchTime = -1L;
    private int degrees = 0;
    private int viewDegrees = 0;
    /**
     * Holds collected squares between batches; stopFrameCollection does not empty it, so leftover
     * frames go into the first batch of the next collection.
     */
    private ConcurrentLinkedQueue<Bitmap> frameQueue = new ConcurrentLinkedQueue<>();
    private Consumer<Bitmap> snapshotCallback;
    private FrameCallback frameListener;
    private SurfaceHolder holder;
    private Paint paint;
    private Xfermode xfermode;
    private MediaPlayer shutterSound;

    public CameraSurfaceView(Context context) {
        this(context, null);
    }

    public CameraSurfaceView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CameraSurfaceView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public CameraSurfaceView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        // 获得SurfaceHolder对象
        holder = getHolder();
        // 设置Surface的回调
        holder.addCallback(this);
        // 保持屏幕常量
        setKeepScreenOn(true);
        // 画笔
        paint = new Paint();
        paint.setTextSize(50);
        paint.setColor(Color.RED);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setAntiAlias(true);
        xfermode = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);
        // MediaPlayer.create returns null when the player cannot be made, which is why the shutter
        // sound is null-checked before use.
        shutterSound = MediaPlayer.create(getContext(),
                Uri.parse("file:///system/media/audio/ui/camera_click.ogg"));
    }

    public boolean isMirror() {
        return mirror;
    }

    public boolean isCollecting() {
        return collecting;
    }

    /**
     * 获得Surface，并绘制。
     *
     * @param image 绘制源
     */
    public void drawFrame(Bitmap image) {
        // Before surfaceCreated or after surfaceDestroyed the frame is dropped: it is neither
        // drawn, queued nor used for a snapshot.
        if (!surfaceReady) {
            return;
        }
        Canvas canvas = null;
        try {
            canvas = holder.lockCanvas();
            if (canvas != null && !busy) {
                // 裁剪为正方形
                Bitmap clip;
                // Portrait or square input keeps the centred square rows; for 600x800 the offset
                // is 100, so rows 100 to 700 are kept.
                if (image.getWidth() <= image.getHeight()) {
                    int offset = (image.getHeight() - image.getWidth()) / 2;
                    clip = Bitmap.createBitmap(image, 0, offset, image.getWidth(),
                            image.getWidth());
                } else {
                    // Takes the centred square. For 800x600 the offset is 100, so columns 100 to
                    // 700 are kept.
                    int offset = (image.getWidth() - image.getHeight()) / 2;
                    clip = Bitmap.createBitmap(image, offset, 0,
                            image.getHeight(), image.getHeight());
                }
                int contentWidth = getWidth();
                int contentHeight = getHeight();
                // The locked canvas may still hold an older frame, so it is cleared to transparent
                // first.
                canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                // The offscreen layer makes SRC_IN blend only against the circle drawn in this
                // layer, not against anything below it.
                int layerId = canvas.saveLayer(0, 0,
                        contentWidth, contentHeight, paint,
                        Canvas.ALL_SAVE_FLAG);
                // 首先绘制圆形遮罩
                int characteristicSideLength = Math.min(contentWidth, contentHeight);
                float cx = contentWidth / 2f;
                float cy = contentHeight / 2f;
                float ratio = wva ? 0.1f : 0.2f;
                // Example: a 1080x1920 view gives side 1080; with wva true the radius is (1080 -
                // 108) / 2 = 486, centred at (540, 960).
                float radius = (characteristicSideLength - (characteristicSideLength * ratio)) / 2f;
                // Only the circle's alpha matters to the SRC_IN step that follows, so its paint
                // colour never shows.
                canvas.drawCircle(cx, cy, radius, paint);
                // 其次绘制图片
                paint.setXfermode(xfermode);
                int bitmapWidth = clip.getWidth();
                int bitmapHeight = clip.getHeight();
                if (!wva) {
                    bitmapWidth = (int) (bitmapWidth - (bitmapWidth * 0.2f));
                    bitmapHeight = (int) (bitmapHeight - (bitmapHeight * 0.2f));
                }
                if (mirror) {
                    float scaleX = characteristicSideLength / (float) bitmapWidth;
                    float scaleY = characteristicSideLength / (float) bitmapHeight;
                    // 镜像缩放
                    scaleX -= scaleX * 2;
                    float imageWidth = bitmapWidth * scaleX;
                    float imageHeight = bitmapHeight * scaleY;
                    Matrix matrix = new Matrix();
                    matrix.setScale(scaleX, scaleY);
                    // The camera rotation is added here but subtracted in the unmirrored branch,
                    // because the flip reverses the turning direction.
                    matrix.postRotate(degrees + viewDegrees, imageWidth / 2f, imageHeight / 2f);
                    // The negative scale draws leftward from the origin, so x is moved to the
                    // square's right edge: for a 1080-wide view and side 1080, x = (1080 + 1080) /
                    // 2 = 1080.
                    matrix.postTranslate((contentWidth + (characteristicSideLength / (float) bitmapWidth * bitmapWidth)) / 2, (contentHeight - imageHeight) / 2f);
                    canvas.drawBitmap(clip, matrix, paint);
                } else {
                    // Example: a 600x600 square in a 1080x1920 view gives scale 1.8, image
                    // 1080x1080, translated to (0, 420) so it sits centred.
                    float scaleX = characteristicSideLength / (float) bitmapWidth;
                    float scaleY = characteristicSideLength / (float) bitmapHeight;
                    float imageWidth = bitmapWidth * scaleX;
                    float imageHeight = bitmapHeight * scaleY;
                    Matrix matrix = new Matrix();
                    matrix.setScale(scaleX, scaleY);
                    matrix.postRotate(-degrees + viewDegrees, imageWidth / 2f, imageHeight / 2f);
                    matrix.postTranslate((contentWidth - imageWidth) / 2, (contentHeight - imageHeight) / 2f);
                    canvas.drawBitmap(clip, matrix, paint);
                }
                // FrameCallback接口，由上层提供或撤销
                if (collecting && frameListener != null) {
                    long now = System.currentTimeMillis();
                    long sinceLastBatch = now - lastBatchTime;
                    // 加入到待分析帧容器
                    frameQueue.add(clip);
                    // lastBatchTime is set at start, so the first batch arrives about one second
                    // in; progressTime uses integer division, so 2500 ms gives 2.
                    if (sinceLastBatch >= 1000) {
                        lastBatchTime = now;
                        // 自开始采集以来经过的秒数
                        long progressTime = (now - startTime) / 1000;
                        List<Bitmap> batch = new ArrayList<>(frameQueue.size());
                        // 取出队列中的全部帧
                        while (!frameQueue.isEmpty()) {
                            batch.add(frameQueue.poll());
                        }
                        // onBatch runs on the thread calling drawFrame, before the canvas is
                        // posted, so a slow listener delays this frame.
                        frameListener.onBatch(batch, progressTime);
                    }
                }
                // The snapshot is taken from the first frame drawn after requestSnapshot; the flag
                // is then cleared.
                if (snapshotPending) {
                    // 拍照特效
                    busy = true;
                    paint.setColor(Color.BLACK);
                    // SRC_IN is still set here, so the black fill shows only inside the circle;
                    // the paint stays black for later frames, where only the mask's alpha is used.
                    canvas.drawRect(new RectF(0, 0, contentWidth, contentHeight), paint);
                    if (shutterSound != null) {
                        shutterSound.start();
                    }
                    // The callback runs on this new thread, not on the drawing or main thread, and
                    // gets a copy of the square.
                    new Thread(() -> {
                        // 保护原始的Bitmap图片
                        Bitmap bitmap = Bitmap.createBitmap(clip);
                        snapshotCallback.accept(bitmap);
                    }).start();
                    snapshotPending = false;
                    busy = false;
                }
                // 将结果绘制到Surface表面
                canvas.restoreToCount(layerId);
            }
        } catch (Exception e) {
            Log.i(TAG, String.valueOf(e.getMessage()));
        } finally {
            // The paint is a field. If SRC_IN stayed set, also after an exception, the next
            // frame's circle would be blended against an empty layer and leave no mask.
            paint.setXfermode(null);
            // 解锁并提交, also after an exception, so the next frame can lock the canvas
            if (canvas != null) {
                holder.unlockCanvasAndPost(canvas);
            }
        }
    }

    public void startFrameCollection(FrameCallback listener) {
        // Calling this again restarts the elapsed-seconds count and replaces the listener.
        startTime = System.currentTimeMillis();
        lastBatchTime = System.currentTimeMillis();
        collecting = true;
        frameListener = listener;
    }

    public void stopFrameCollection() {
        collecting = false;
        startTime = -1L;
        lastBatchTime = -1L;
        frameListener = null;
    }

    /**
     * 获取当前帧的Bitmap副本
     */
    public void requestSnapshot(Consumer<Bitmap> snapshotCallback) {
        snapshotPending = true;
        // A second request before the next frame replaces the callback, so only the last one is
        // called.
        this.snapshotCallback = snapshotCallback;
    }

    public int getDegrees() {
        return degrees;
    }

    public int getViewDegrees() {
        return viewDegrees;
    }

    public void setDegrees(int degrees) {
        this.degrees = degrees;
    }

    public void setMirror(boolean mirror) {
        this.mirror = mirror;
    }

    public void setViewDegrees(int viewDegrees) {
        this.viewDegrees = viewDegrees;
    }

    /**
     * 专门处理宽视角
     */
    public void setWVA(boolean wva) {
        // Takes effect on the next drawFrame call.
        this.wva = wva;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (shutterSound != null) {
            // After release the field is null, so later snapshots are taken without the sound.
            shutterSound.release();
            shutterSound = null;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        surfaceReady = true;
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        Log.i(TAG, "surfaceDestroyed");
        surfaceReady = false;
    }

    /**
     * The second argument is the number of whole seconds since collection started.
     */
    public interface FrameCallback {
        void onBatch(List<Bitmap> batch, long elapsedSeconds);
    }
}
