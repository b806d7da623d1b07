// Stand-in for mobile-ffmpeg's ExecuteCallback.
package com.arthenica.mobileffmpeg;

public interface ExecuteCallback {
  void apply(long executionId, int returnCode);
}
