/*
 * Callback that receives each decoded video frame with its rotation in degrees.
 */
package com.example.videoframesparse;

import android.graphics.Bitmap;

public interface FrameListener {
    void onFrame(Bitmap bitmap, float degrees);
}
