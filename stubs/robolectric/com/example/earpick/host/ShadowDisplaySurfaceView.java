// Stand-in for the phone's display surface under Robolectric, the app's host here. Robolectric's
// own SurfaceView holder gives no canvas and never calls surfaceCreated; this one gives a canvas on
// a bitmap of the view's size, gives none while the last one is still locked, as a real surface does,
// keeps the last posted frame for reading, and calls the callbacks when the view is attached and
// detached.
package com.example.earpick.host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowView;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

@Implements(SurfaceView.class)
public class ShadowDisplaySurfaceView extends ShadowView {
    @RealObject
    private SurfaceView surfaceView;
    private final DisplayHolder holder = new DisplayHolder();

    @Implementation
    protected SurfaceHolder getHolder() {
        return holder;
    }

    @Implementation
    protected void onAttachedToWindow() {
        for (SurfaceHolder.Callback callback : holder.callbacks) {
            callback.surfaceCreated(holder);
        }
    }

    @Implementation
    protected void onDetachedFromWindow() {
        for (SurfaceHolder.Callback callback : holder.callbacks) {
            callback.surfaceDestroyed(holder);
        }
    }

    /** The last frame posted with unlockCanvasAndPost, or null before the first. */
    public Bitmap getPostedFrame() {
        return holder.posted;
    }

    private class DisplayHolder implements SurfaceHolder {
        private final Set<Callback> callbacks = new CopyOnWriteArraySet<>();
        private Bitmap buffer;
        private volatile Bitmap posted;
        private boolean locked;

        @Override
        public void addCallback(Callback callback) {
            callbacks.add(callback);
        }

        @Override
        public void removeCallback(Callback callback) {
            callbacks.remove(callback);
        }

        @Override
        public Canvas lockCanvas() {
            return lockCanvas(null);
        }

        @Override
        public synchronized Canvas lockCanvas(Rect dirty) {
            int width = surfaceView.getWidth();
            int height = surfaceView.getHeight();
            if (locked || width <= 0 || height <= 0) {
                return null;
            }
            locked = true;
            if (buffer == null || buffer.getWidth() != width || buffer.getHeight() != height) {
                buffer = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            }
            return new Canvas(buffer);
        }

        @Override
        public synchronized void unlockCanvasAndPost(Canvas canvas) {
            locked = false;
            posted = buffer.copy(Bitmap.Config.ARGB_8888, false);
        }

        @Override
        public Rect getSurfaceFrame() {
            return new Rect(0, 0, surfaceView.getWidth(), surfaceView.getHeight());
        }

        @Override
        public Surface getSurface() {
            return null;
        }

        @Override
        public boolean isCreating() {
            return false;
        }

        @Override
        public void setType(int type) {
        }

        @Override
        public void setFixedSize(int width, int height) {
        }

        @Override
        public void setSizeFromLayout() {
        }

        @Override
        public void setFormat(int format) {
        }

        @Override
        public void setKeepScreenOn(boolean screenOn) {
        }
    }
}
