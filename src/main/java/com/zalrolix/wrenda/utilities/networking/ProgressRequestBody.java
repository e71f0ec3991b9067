package com.zalrolix.wrenda.utilities.networking;

import java.io.File;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.internal.Util;
import okio.BufferedSink;
import okio.Okio;
import okio.Source;

public class ProgressRequestBody extends RequestBody {
    /**
     * Minimum progress gain between reports. For example, 2048-byte reads of a 20480-byte file add
     * 0.1 each, so every read reports.
     */
    private static float PROGRESS_STEP = 0.05f;

  public interface ProgressListener {
    void transferred(float num);
  }

  private File file;
  private ProgressListener listener;

  public ProgressRequestBody(File mFile, ProgressListener listener) {
    file = mFile;
    this.listener = listener;
  }

  @Override
  public long contentLength() throws IOException {
    return file.length();
  }

  @Override
  public MediaType contentType() {
    return MediaType.parse("image/*");
  }

  @Override
  public void writeTo(BufferedSink sink) throws IOException {
    long fileLength = file.length();
    Source source = null;
    float lastUpdated = 0f;
    try {
      source = Okio.source(file);
      long total = 0;
      long read;
      float progressValue = 0f;

      while ((read = source.read(sink.buffer(), 2048)) != -1) {
        total += read;
        // Flushing each chunk hands bytes to the sink before they are counted toward progress.
        sink.flush();
        progressValue = (float) total / fileLength;
        if (null != this.listener && (progressValue - lastUpdated >= PROGRESS_STEP)) {
          lastUpdated = progressValue;
          this.listener.transferred(progressValue);
        }
      }
      // Always ends with 1.0, so the listener sees completion even if the last gain was under the
      // 5% step.
      if (null != this.listener) {
        this.listener.transferred(1.f);
      }
    } finally {
      Util.closeQuietly(source);
    }
  }
}
