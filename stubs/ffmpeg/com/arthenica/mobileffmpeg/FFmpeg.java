// Stand-in for mobile-ffmpeg's FFmpeg, whose native code is Android's: runs the same command with
// Debian's ffmpeg on a background thread and calls back with ffmpeg's exit code.
package com.arthenica.mobileffmpeg;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public class FFmpeg {
  private static final AtomicLong executionIds = new AtomicLong(3000);

  public static long executeAsync(String command, ExecuteCallback callback) {
    long executionId = executionIds.incrementAndGet();
    new Thread(() -> {
      List<String> arguments = new ArrayList<>();
      arguments.add("ffmpeg");
      arguments.addAll(Arrays.asList(command.trim().split("\\s+")));
      int returnCode;
      try {
        returnCode = new ProcessBuilder(arguments)
            .redirectInput(ProcessBuilder.Redirect.from(new File("/dev/null")))
            .redirectErrorStream(true)
            .redirectOutput(ProcessBuilder.Redirect.DISCARD)
            .start()
            .waitFor();
      } catch (IOException e) {
        returnCode = 1;
      } catch (InterruptedException e) {
        returnCode = 255;
      }
      callback.apply(executionId, returnCode);
    }).start();
    return executionId;
  }
}
