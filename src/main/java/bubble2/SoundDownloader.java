/*
 * Downloads a sound URL into one cache file on a new background thread, then gives the callback
 * the File, or null on any failure, on the main thread. download starts the thread.
 * downloadAndNotify runs the transfer under a lock shared by all instances and catches errors.
 * runOnMain posts the result through the main looper.
 */
package bubble2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.function.Consumer;

public class SoundDownloader {
    private final Context appContext;

    public SoundDownloader(Context context) {
        this.appContext = context.getApplicationContext();
    }


    private File downloadToCache(String sourceUrl) throws IOException {
        URL url = new URL(sourceUrl);

        HttpURLConnection connection = (HttpURLConnection) url.openConnection();

        // Three-second limits on connecting and on each read; a timeout throws, and the callback
        // then receives null.
        connection.setConnectTimeout(3000);
        connection.setReadTimeout(3000);

        // For HTTP status codes of 400 and above, getInputStream throws, so an error body is never
        // written to the file.
        InputStream inputStream = connection.getInputStream();
        // Fixed file name, so each download replaces the previous one.
        File file = new File(appContext.getCacheDir(), "temp_sound.mp3");

        // Both streams close before the finally block disconnects; reusing the existing
        // inputStream as a resource needs Java 9 or later.
        try (inputStream; FileOutputStream fileOutputStream = new FileOutputStream(file)) {
            byte[] buffer = new byte[4096];
            int bytesRead;

            while ((bytesRead = inputStream.read(buffer)) != -1) {
                fileOutputStream.write(buffer, 0, bytesRead);
            }
        } finally {
            connection.disconnect();
        }

        return file;
    }

    private void downloadAndNotify(String url, Consumer callback) {
        try {
            File soundFile;
            // Every downloader writes the same file, so downloads run one at a time.
            synchronized (SoundDownloader.class) {
                soundFile = downloadToCache(url);
            }

            runOnMain(() -> callback.accept(soundFile));
        } catch (Exception e) {
            runOnMain(() -> callback.accept(null));
        }
    }

    private void runOnMain(Runnable action) {
        // Posting to the main looper runs the callback after the work already queued on the main
        // thread.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(action);
    }

    /**
     * Returns at once. Consumer is raw, so the callback receives a plain Object, which is a File
     * or null.
     */
    public void download(String url, Consumer callback) {
        new Thread(() ->
                downloadAndNotify(url, callback)
        ).start();
    }
}
