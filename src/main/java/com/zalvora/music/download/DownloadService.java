/*
 * Runs song downloads in the background as a started service and reports each one through a
 * notification. An ACTION_DOWNLOAD intent has UrlResolver find the file address. One of three pool
 * threads then streams the file into the public Music folder and, if asked, saves the lyric next
 * to it. A count of running downloads is shared between callbacks and the pool under the service's
 * lock; it rises in startDownload, falls when each download ends in success or failure, and
 * decides when the service stops. Each song's notification is updated in place under an id taken
 * from its song id.
 */
package com.zalvora.music.download;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.os.StrictMode;
import android.util.Log;

import com.zalvora.music.api.MusicApi;
import com.zalvora.music.net.Call;
import com.zalvora.music.net.NetworkError;
import com.zalvora.music.net.Response;
import com.zalvora.music.utils.UrlResolver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class DownloadService extends Service {
    /**
     * Used both for the channel made in onCreate and for every notification built on Android 8 and
     * later.
     */
    private static final String CHANNEL_ID = "music_download";
    /**
     * At most three files transfer at once; later downloads wait in the queue until a thread is
     * free.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(3);
    private NotificationManager notificationManager;
    /**
     * Downloads started and not yet ended, and the id of the latest start; both are guarded by the
     * service's lock.
     */
    private int activeDownloads;
    private int lastStartId;

    public static final String ACTION_DOWNLOAD = "com.zalvora.music.action.DOWNLOAD";
    public static final String EXTRA_TITLE = "extra_title";
    public static final String EXTRA_ARTIST = "extra_artist";
    public static final String EXTRA_REMOTE_ID = "extra_remote_id";
    public static final String EXTRA_DOWNLOAD_LYRICS = "extra_download_lyrics";

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; downloads start only through onStartCommand.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // On Android 8 and later the channel must exist before the first notify, so it is made
        // when the service is created.
        createNotificationChannel();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_DOWNLOAD.equals(intent.getAction())) {
            String title = intent.getStringExtra(EXTRA_TITLE);
            String artist = intent.getStringExtra(EXTRA_ARTIST);
            // A missing id reads as 0, which the check below skips, so no download and no
            // notification start.
            long remoteId = intent.getLongExtra(EXTRA_REMOTE_ID, 0);
            boolean downloadLyrics = intent.getBooleanExtra(EXTRA_DOWNLOAD_LYRICS, false);
            
            // startDownload raises the count before the stop check below, so a valid request keeps
            // the service running.
            if (remoteId > 0) {
                startDownload(title, artist, remoteId, downloadLyrics, startId);
            }
        }
        // Records this start and stops at once if nothing is running, e.g. after an intent with
        // another action or no song id; stopSelf(startId) only stops if this is the latest start.
        synchronized (this) {
            lastStartId = startId;
            if (activeDownloads == 0) stopSelf(startId);
        }
        // If the system kills the service, it is not recreated for this start, so a transfer cut
        // off that way is not resumed.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Transfers already queued still run after shutdown, but the pool takes no new ones.
        executor.shutdown();
    }

    private void startDownload(String title, String artist, long remoteId, boolean downloadLyrics, int startId) {
        // The notification id is derived from the song id, not the start id
        int notificationId = (int) remoteId;
        // The cast above keeps only the low 32 bits, e.g. song id 4294967297 gives notification id
        // 1. Two downloads of one song share one notification. Both the error callback and the
        // transfer's finally block lower the count again.
        synchronized (this) {
            activeDownloads++;
        }
        // Ongoing with progress 0 shows the text with no bar while the address is being found.
        showNotification(notificationId, title, "正在解析下载地址...", 0, true);
        
        UrlResolver.resolveForDownload(remoteId, new UrlResolver.Callback() {
            @Override
            public void onSuccess(String downloadUrl) {
                Log.e("TAG","获取到下载链接:"+downloadUrl);
                // The transfer is blocking network and disk work, so it goes to the pool instead
                // of running in the callback.
                executor.submit(() -> downloadFile(downloadUrl, title, artist, remoteId, downloadLyrics, notificationId));
            }

            @Override
            public void onError(String error) {
                // No transfer will run, so the notification becomes final with the error text and
                // the count drops here.
                showNotification(notificationId, title, "下载失败: " + error, 0, false);
                downloadEnded();
            }
        });
    }

    private void downloadFile(String urlStr, String title, String artist, long remoteId, boolean downloadLyrics, int notificationId) {
        try {
            URL url = new URL(urlStr);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setInstanceFollowRedirects(true);
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/91.0.4472.124 Safari/537.36");
            connection.connect();
            
            // Follow one redirect manually, e.g. across HTTP and HTTPS
            int status = connection.getResponseCode();
            if (status == HttpURLConnection.HTTP_MOVED_TEMP
                    || status == HttpURLConnection.HTTP_MOVED_PERM
                    || status == HttpURLConnection.HTTP_SEE_OTHER
                    || status == 307) {
                // Without a Location header, new URL throws and the outer catch reports a failed
                // download. Only this one hop is taken, and a second redirect's reply is read as
                // the file.
                String newUrl = connection.getHeaderField("Location");
                connection.disconnect();
                url = new URL(newUrl);
                connection = (HttpURLConnection) url.openConnection();
                connection.setInstanceFollowRedirects(true);
                connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/91.0.4472.124 Safari/537.36");
                connection.connect();
            }

            // This is -1 when the server sends no length; progress updates are then skipped, but
            // the file is still written.
            int fileLength = connection.getContentLength();

            // Determine extension
            String extension = "m4a"; // Default to m4a
            // Uses the path of the final address, after any redirect. E.g. "/m/song.flac" gives
            // "flac", while "/a.b/song" yields "b/song", which fails the pattern, so the result is
            // "mp3".
            String filePath = url.getPath();
            if (filePath != null && filePath.lastIndexOf('.') != -1) {
                String fileEnding = filePath.substring(filePath.lastIndexOf('.') + 1);
                if (fileEnding.matches("^[a-zA-Z0-9]+$") && fileEnding.length() < 5) {
                    extension = fileEnding;
                } else {
                     extension = "mp3"; // Fallback if no valid ending found
                }
            } else {
                 // Try to get content type
                 String contentType = connection.getContentType();
                 if (contentType != null) {
                     if (contentType.contains("flac")) extension = "flac";
                     else if (contentType.contains("wav")) extension = "wav";
                     else if (contentType.contains("ogg")) extension = "ogg";
                     else if (contentType.contains("m4a")) extension = "m4a";
                     else extension = "mp3";
                 } else {
                     extension = "mp3";
                 }
            }
            
            File outputDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
            if (!outputDir.exists()) {
                outputDir.mkdirs();
            }
            
            // Detailed file name: Title - Artist
            String fileName = title + " - " + artist;
            // Removes the characters \ / : * ? " < > |, e.g. "Live/Part: 1 - Band" becomes
            // "LivePart 1 - Band".
            fileName = fileName.replaceAll("[\\\\/:*?\"<>|]", ""); // Remove illegal chars
            
            // FileOutputStream truncates an existing file, so a second download of the same song
            // replaces the first.
            File outputFile = new File(outputDir, fileName + "." + extension);
            
            try (InputStream input = connection.getInputStream();
                 FileOutputStream output = new FileOutputStream(outputFile)) {
                byte[] data = new byte[4096];
                long total = 0;
                int count;
                int lastProgress = 0;
            
                while ((count = input.read(data)) != -1) {
                    total += count;
                    output.write(data, 0, count);
                
                    if (fileLength > 0) {
                        // total is a long, so total * 100 cannot overflow for large files; e.g.
                        // 3,000,000 of 10,000,000 bytes gives 30.
                        int progress = (int) (total * 100 / fileLength);
                        // Updates come only when progress passes the last shown value by more than
                        // 5, so the first one is at 6% or later. The bar may never reach 100
                        // before the final notice replaces it.
                        if (progress > lastProgress + 5) { // Update every 5%
                             showNotification(notificationId, title, "下载中... " + progress + "%", progress, true);
                             lastProgress = progress;
                        }
                    }
                }

                output.flush();
            } finally {
                // The connection is released even when reading or writing fails; the exception
                // still reaches the outer catch.
                connection.disconnect();
            }

            // Download lyrics if requested
            if (downloadLyrics) {
                // Keeps a full bar while this pool thread blocks for up to ten seconds on the
                // lyric.
                showNotification(notificationId, title, "正在下载歌词...", 100, true);
                fetchAndSaveLyrics(remoteId, outputDir, fileName);
            }

            // Passing the path makes the final notice open the saved file when tapped.
            showNotification(notificationId, title, "下载完成", 0, false, outputFile.getAbsolutePath());

        } catch (Exception e) {
            // Any failure here, such as a bad address or a file error, ends in a final notice with
            // the exception message; bytes already written stay on disk.
            android.util.Log.e("DownloadService", "Download error", e);
            showNotification(notificationId, title, "下载出错: " + e.getMessage(), 0, false);
        } finally {
            // Runs on success and failure alike, so every transfer that starts lowers the count.
            downloadEnded();
        }
    }

    /**
     * Stops the service once no download is left. A start that came in since the last one seen
     * here keeps it running, as stopSelf(startId) then does nothing.
     */
    private synchronized void downloadEnded() {
        if (--activeDownloads == 0) stopSelf(lastStartId);
    }

    /**
     * Blocks the calling thread until the lyric callback or a 10 s timeout. The lyric is saved
     * beside the audio file as "<title> - <artist>.lrc". A failure to save it is only logged; the
     * download is still reported done.
     */
    private void fetchAndSaveLyrics(long remoteId, File outputDir, String fileName) {
        final Object lock = new Object();
        // Set under the lock by the callback, so an answer that comes before the wait below is not
        // missed.
        final boolean[] answered = {false};
        MusicApi.getLyric(remoteId, new Call.Callback() {
            @Override
            public void onSuccess(Response response) {
                try {
                    // Only an "lrc" object with non-empty "lyric" text is written; any other
                    // reply, or an exception, leaves no lyric file.
                    JSONObject json = response.json();
                    if (json != null) {
                        JSONObject lrcObj = json.optJSONObject("lrc");
                        if (lrcObj != null) {
                            String lyric = lrcObj.optString("lyric");
                            if (lyric != null && !lyric.isEmpty()) {
                                File lrcFile = new File(outputDir, fileName + ".lrc");
                                try (FileOutputStream fos = new FileOutputStream(lrcFile)) {
                                    // getBytes uses the platform default charset, which is UTF-8
                                    // on Android.
                                    fos.write(lyric.getBytes());
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.e("DownloadService", "Lyric save failed", e);
                }
                synchronized (lock) {
                    answered[0] = true;
                    // Wakes the waiting pool thread at once instead of letting it sit until the
                    // timeout.
                    lock.notify();
                }
            }

            @Override
            public void onError(NetworkError error) {
                // A failed request also releases the waiting thread; nothing is written.
                synchronized (lock) {
                    answered[0] = true;
                    lock.notify();
                }
            }
        });
        
        synchronized (lock) {
            try {
                // With no answer within ten seconds the method returns anyway, and a late reply
                // can still write the file after the download is shown as done.
                if (!answered[0]) lock.wait(10000); // Wait for lyric download
            } catch (InterruptedException e) {
                // Ignore
            }
        }
    }

    private void showNotification(int id, String title, String content, int progress, boolean ongoing) {
        showNotification(id, title, content, progress, ongoing, null);
    }

    private void showNotification(int id, String title, String content, int progress, boolean ongoing, String filePath) {
        Notification.Builder builder;
        // On Android 8 and later each notification needs a channel; older versions use the plain
        // builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }

        builder.setContentTitle(title)
               .setContentText(content)
               .setSmallIcon(android.R.drawable.stat_sys_download)
               .setOngoing(ongoing);

        if (ongoing) {
            // Progress 0 leaves the bar out entirely instead of showing an empty one.
            if (progress > 0) {
                builder.setProgress(100, progress, false);
            }
        } else {
            // A maximum of 0 clears any bar left from the ongoing notice that this one replaces
            // under the same id.
            builder.setProgress(0, 0, false);
            builder.setSmallIcon(android.R.drawable.stat_sys_download_done);
            
            // If we have a file path, let the notification open it
            if (filePath != null) {
                builder.setStyle(new Notification.BigTextStyle().bigText("Saved to: " + filePath));
                
                // Intent to open file
                try {
                    StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    
                    File file = new File(filePath);
                    intent.setDataAndType(Uri.fromFile(file), "audio/*");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    
                    // Using the notification id as the request code keeps each song's open intent
                    // separate. Android 12 and later require a mutability flag such as
                    // FLAG_IMMUTABLE.
                    PendingIntent pendingIntent = PendingIntent.getActivity(this, id, intent, 
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    builder.setContentIntent(pendingIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // Posting under an existing id replaces that song's earlier notice instead of adding
        // another.
        notificationManager.notify(id, builder.build());
    }

    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    "Music Download",
                    NotificationManager.IMPORTANCE_LOW
            );
            notificationManager.createNotificationChannel(channel);
        }
    }
}
