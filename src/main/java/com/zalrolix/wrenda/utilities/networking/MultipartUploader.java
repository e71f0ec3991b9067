/*
 * Sends a multipart/form-data request body over a single HttpURLConnection and reports file upload
 * progress. The constructor opens and configures the connection and immediately takes its output
 * stream. Callers then append parts with addFormField and addFilePart, and must end with finish,
 * which writes the closing boundary, reads the response and disconnects. Header text goes through
 * a UTF-8 PrintWriter, while file bytes go straight to the underlying stream. For that reason the
 * writer is flushed before and after each file so the two never interleave out of order.
 */
package com.zalrolix.wrenda.utilities.networking;

import android.os.Build;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import okhttp3.internal.Util;

public class MultipartUploader {
  private HttpURLConnection connection;
  private OutputStream outputStream;
  private PrintWriter writer;
  /**
   * Optional; when null, addFilePart streams without reporting progress.
   */
  private ProgressRequestBody.ProgressListener progressListener;

  /**
   * Progress is reported only after at least 5% more of the file has been sent. For example, a
   * 102400-byte file read in 4096-byte chunks first reports at 8192/102400 = 0.08, after two
   * reads.
   */
  private static float UPDATE_THRESHOLD = 0.05f;
  private static String CHARSET = "UTF-8";

  public MultipartUploader(String requestURL, ProgressRequestBody.ProgressListener progressListener)
      throws IOException {
    this.progressListener = progressListener;

    // fixed multipart boundary
    String boundary = "*****";

    URL url = new URL(requestURL);
    connection =
        (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());

    // On API level 19 or below, HTTPS connections get a PhotoBookAPI.Tls12SocketFactory wrapping a
    // default TLS context. Any failure is printed, and the connection keeps its default factory.
    if (connection instanceof HttpsURLConnection && Build.VERSION.SDK_INT <= 19) {
      try {
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(null, null, null);
        ((HttpsURLConnection) connection)
            .setSSLSocketFactory(new PhotoBookAPI.Tls12SocketFactory(sslContext.getSocketFactory()));
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    // Both timeouts are ten minutes (600 × 1000 ms).
    connection.setConnectTimeout(600 * 1000);
    connection.setReadTimeout(600 * 1000);
    connection.setUseCaches(false);
    connection.setDoOutput(true);
    connection.setDoInput(true);
    // Send data in chunks
    connection.setChunkedStreamingMode(1024);
   
    // The boundary here must match the "*****" literal written by addFormField, addFilePart and
    // finish; changing one requires changing all of them.
    connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
    connection.setRequestProperty("User-Agent", "FreePrints");
    connection.setRequestProperty("Uploading", "httpurlconnection");
    connection.setRequestProperty("Connection", "close");

    // Taking the output stream starts the request, so every request property must already be set
    // at this point.
    outputStream = connection.getOutputStream();
    // Autoflush only fires on println-style calls, not append, which is why each part method
    // flushes explicitly.
    writer = new PrintWriter(new OutputStreamWriter(outputStream, CHARSET), true);
  }

  /**
   * Writes the boundary line, a disposition header, a text/plain header, a blank line and then the
   * value. The name and value are inserted as given, without escaping.
   */
  public void addFormField(String name, String value) {
    writer.append("--" + "*****").append("\r\n");
    writer.append("Content-Disposition: form-data; name=\"" + name + "\"").append("\r\n");
    writer.append("Content-Type: text/plain; charset=" + CHARSET).append("\r\n");
    writer.append("\r\n");
    writer.append(value).append("\r\n");
    writer.flush();
  }

  /**
   * Sends the part headers, then the raw file bytes, then a closing CRLF. Bytes already written
   * stay sent if reading the file fails partway.
   */
  public void addFilePart(String fieldName, File uploadFile) throws IOException {
    String fileName = uploadFile.getName();
    writer.append("--" + "*****").append("\r\n");
    writer.append(
        "Content-Disposition: form-data; name=\""
            + fieldName
            + "\"; filename=\""
            + fileName
            + "\"")
        .append("\r\n");
    // The content type is guessed from the file name's extension.
    writer.append("Content-Type: " + URLConnection.guessContentTypeFromName(fileName))
        .append("\r\n");
    writer.append("Content-Transfer-Encoding: binary").append("\r\n");
    writer.append("\r\n");
    // This flush pushes the header text into outputStream before raw bytes are written to it
    // directly.
    writer.flush();

    long filesize = uploadFile.length();
    FileInputStream inputStream = new FileInputStream(uploadFile);
    float lastUpdated = 0f;
    try {
      byte[] buffer = new byte[4096];
      int bytesRead = -1;
      long total = 0;
      float progressValue = 0f;
      // An empty file returns -1 on the first read, so the division below never runs with a zero
      // size.
      while ((bytesRead = inputStream.read(buffer)) != -1) {
        outputStream.write(buffer, 0, bytesRead);
        total += bytesRead;
        progressValue = (float) total / filesize;
        if (null != this.progressListener
                && (progressValue - lastUpdated >= UPDATE_THRESHOLD)) {
          lastUpdated = progressValue;
          this.progressListener.transferred(progressValue);
        }
      }
      outputStream.flush();
    } finally {
      // Closes the file even if a write throws; the exception still propagates to the caller.
      Util.closeQuietly(inputStream);
    }

    // This CRLF ends the file part before the next boundary or the closing boundary.
    writer.append("\r\n");
    writer.flush();
  }

  /**
   * Call once, as the last step. It writes the terminating boundary "--*****--" and closes the
   * writer, which also closes the output stream, then reads the status.
   */
  public String finish() throws IOException {
    String response = "";

    writer.append("--" + "*****" + "--").append("\r\n");
    writer.flush();
    writer.close();

    int status = connection.getResponseCode();
    // Only 200 counts as success. Each response line is joined with "\n", so a non-empty result
    // always ends in a newline.
    if (status == HttpURLConnection.HTTP_OK) {
      BufferedReader reader =
          new BufferedReader(new InputStreamReader(connection.getInputStream()));
      try {
        StringBuilder sb = new StringBuilder();
        String line = null;
        while ((line = reader.readLine()) != null) {
          sb.append(line).append("\n");
        }
        response = sb.toString();
      } finally {
        reader.close();
        Util.closeQuietly(outputStream);
        connection.disconnect();
      }
    } else {
      // Any other status, e.g. 201 or 500, releases the connection and surfaces the status code in
      // the thrown IOException.
      Util.closeQuietly(outputStream);
      connection.disconnect();
      throw new IOException("Server returned non-OK status: " + status);
    }

    return response;
  }
}
