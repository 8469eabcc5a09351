/*
 * Turns an audio item into a system sound by streaming it from one of three sources into a new
 * media store entry, then making that entry RingtoneManager's default for the requested type.
 * onHandleIntent opens the stream with openAudio and hands it to store, which names, classifies
 * and writes the file; try-with-resources closes the stream afterwards. Any I/O or runtime failure
 * along the way leaves the result as ERROR.
 */
package com.mivorio.dev241078.app227891;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.util.Collections;

import unnamed.DownloadUtils;
import unnamed.LocalBroadcaster;

/**
 * Makes an item's audio the default ringtone, notification or alarm sound (extras AUDIO_ITEM,
 * AUDIO_FOLDER, RINGTONE_TYPE): the audio, an asset of the folder or the cached or remote file, is
 * copied into the shared audio of that kind and set through RingtoneManager. Answers RINGTONE_SET
 * or ERROR with the request's extras.
 */
public class SetRingtoneService extends IntentService {
    public static final String EXTRA_AUDIO_ITEM = "com.mivorio.dev241078.app227891.SetRingtoneService.AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = "com.mivorio.dev241078.app227891.SetRingtoneService.AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = "com.mivorio.dev241078.app227891.SetRingtoneService.RINGTONE_TYPE";
    public static final String BROADCAST_RINGTONE_SET = "com.mivorio.dev241078.app227891.SetRingtoneService.RINGTONE_SET";
    public static final String BROADCAST_ERROR = "com.mivorio.dev241078.app227891.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type extra falls back to the ringtone type.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // The result changes only after the new default has been set, so every other path,
        // including the skipped checks below, reports ERROR.
        String result = BROADCAST_ERROR;
        // A live stream has no end to copy, so it cannot become a ringtone.
        if (item != null && item.uri != null && item.uri.length() > 0 && !item.source.isStream()) {
            // store runs before the default is changed, so if copying throws, the previous default
            // stays in place.
            try (InputStream in = openAudio(item, folder)) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, store(in, item, type));
                result = BROADCAST_RINGTONE_SET;
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Every extra of the request is copied into the reply, so a receiver can match the reply
        // to the item and type it asked for.
        broadcast.putExtras(intent);
        LocalBroadcaster.getInstance(this).sendBroadcast(broadcast);
    }

    private InputStream openAudio(AudioItem item, String folder) throws IOException {
        // Assets are opened as folder + "/" + uri; for example, folder "sounds" and uri "bell.mp3"
        // open "sounds/bell.mp3".
        if (item.isAsset()) {
            return getAssets().open(folder + "/" + item.uri);
        }
        // A file found at the cache path for this uri is read instead of downloading it again.
        File cached = new File(AudioCacheMap.EMPTY.getDirectory(), AudioCacheMap.EMPTY.generatePath(item.uri));
        if (cached.exists()) {
            return new FileInputStream(cached);
        }
        HttpURLConnection connection = DownloadUtils.openConnection(item.uri, "audio/*", null, 30000, 60000);
        // An HTML response or a status outside 200–299 is rejected; for example, 404 / 100 = 4.
        // The connection is closed and the FileNotFoundException is caught in onHandleIntent as an
        // IOException.
        if (DownloadUtils.isUnacceptableContentType(connection, Collections.singletonList("text/html"))
                || connection.getResponseCode() / 100 != 2) {
            connection.disconnect();
            throw new FileNotFoundException(item.uri);
        }
        return connection.getInputStream();
    }

    /** Copies the audio into the shared folder of the type and returns its media store entry. */
    private Uri store(InputStream in, AudioItem item, int type) throws IOException {
        // Query and fragment are cut, then the last path segment is kept and unsafe characters
        // become underscores; for example, "dir/My Song.mp3?x=1" gives "My_Song.mp3".
        String name = item.uri.replaceAll("[?#].*$", "");
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        // The MIME type is guessed from the extension of the cleaned name, and audio/mpeg is used
        // when no guess is made.
        String mimeType = URLConnection.guessContentTypeFromName(name);
        // Any type other than notification or alarm goes to the ringtones directory.
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : name);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();
        Uri uri;
        OutputStream out;
        // From Android Q on, the entry is placed by RELATIVE_PATH and written through the
        // resolver. Before Q, the file is written straight into the public directory and
        // registered by its DATA path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            out = uri != null ? resolver.openOutputStream(uri) : null;
        } else {
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            dir.mkdirs();
            File file = new File(dir, name);
            out = new FileOutputStream(file);
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            uri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
        }
        // If the entry or the output stream could not be created, any open stream is closed and
        // the failure becomes an IOException.
        if (out == null || uri == null) {
            if (out != null) {
                out.close();
            }
            throw new IOException("Cannot store " + name);
        }
        try (OutputStream target = out) {
            byte[] buffer = new byte[16384];
            for (int n; (n = in.read(buffer)) != -1; ) {
                target.write(buffer, 0, n);
            }
        } catch (IOException | RuntimeException e) {
            resolver.delete(uri, null, null);
            throw e;
        }
        return uri;
    }
}
