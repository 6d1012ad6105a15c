/*
 * Copies a track into the shared folder for ringtones, notifications or alarms, registers the copy
 * with the media store and makes it the default for that sound. onHandleIntent, on the service's
 * worker thread, reads the item, the asset folder and the RingtoneManager type from the intent,
 * runs setSound and broadcasts success or error. Only an IOException turns into the error
 * broadcast. From API 29 the media store row is created first and the copy is written through it;
 * before that, the file is written first and then inserted by its path.
 */
package net.mivorio.dev445584.app453630;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a page's track as the ringtone, notification or alarm sound (RINGTONE_TYPE, a
 * RingtoneManager type): copies the track (an asset under AUDIO_FOLDER, a file or a URL) to the shared
 * folder for that sound, registers the copy in the media store and makes it the default. Answers
 * with a RINGTONE_SET or ERROR broadcast.
 */
public class SetRingtoneService extends IntentService {
    static final String EXTRA_AUDIO_ITEM = "net.mivorio.dev445584.app453630.SetRingtoneService.AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = "net.mivorio.dev445584.app453630.SetRingtoneService.AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = "net.mivorio.dev445584.app453630.SetRingtoneService.RINGTONE_TYPE";
    static final String ACTION_RINGTONE_SET = "net.mivorio.dev445584.app453630.SetRingtoneService.RINGTONE_SET";
    static final String ACTION_ERROR = "net.mivorio.dev445584.app453630.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type defaults to the ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        String action;
        try {
            setSound(item, folder, type);
            action = ACTION_RINGTONE_SET;
        } catch (IOException e) {
            action = ACTION_ERROR;
        }
        sendBroadcast(new Intent(action));
    }

    private void setSound(AudioItem item, String folder, int type) throws IOException {
        // A null item is refused the same way as a live stream, so it also ends in the error
        // broadcast.
        if (item == null || item.type.isLiveStream()) {
            throw new IOException("A live stream can't be set as a sound");
        }
        // Any type other than alarm or notification, such as TYPE_ALL, lands in the ringtones
        // folder.
        String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_RINGTONES;
        String path = item.url;
        if (path.startsWith("file://")) {
            path = Uri.parse(path).getPath();
        }
        // The last path segment, e.g. b.mp3; with no slash, lastIndexOf gives -1 and the whole
        // string is kept.
        String name = path.substring(path.lastIndexOf('/') + 1);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        // Each flag is true only for its own type, so a ringtone copy is not also listed as an
        // alarm or a notification.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        Uri uri;
        OutputStream out;
        // From Android 10 the media store creates the shared file and hands out a stream to it;
        // before, the file is written in the shared folder and then registered by its path.
        if (Build.VERSION.SDK_INT >= 29) {
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            // insert can return null; out then stays null and the check below throws before
            // anything is read.
            uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            out = uri != null ? getContentResolver().openOutputStream(uri) : null;
        } else {
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            // mkdirs also creates missing parents; if the folder still can't be made, nothing is
            // opened.
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("Can't create " + dir);
            }
            File copy = new File(dir, name);
            out = new FileOutputStream(copy);
            // The later insert registers this path, and getContentUriForPath picks the store from
            // it.
            values.put(MediaStore.MediaColumns.DATA, copy.getAbsolutePath());
            uri = null;
        }
        if (out == null) {
            throw new IOException("The media store refused " + name);
        }
        InputStream in = null;
        boolean copied = false;
        // An asset is opened under the folder when one is given, e.g. folder "audio" and path
        // "b.mp3" give "audio/b.mp3"; a URL item is streamed, and anything else is read as a file.
        try {
            in = item.isAsset()
                    ? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + path : path)
                    : item.isUrl() ? new URL(path).openStream() : new FileInputStream(path);
            byte[] buffer = new byte[8192];
            // Copies in 8 KiB chunks until read reports the end with -1.
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            copied = true;
        } finally {
            // out is always closed, and on a failed copy the row created on API 29+ is deleted so
            // no empty entry stays in the store.
            out.close();
            if (in != null) {
                in.close();
            }
            if (!copied && uri != null) {
                getContentResolver().delete(uri, null, null);
            }
        }
        // uri is still null only before API 29, where the row is added only once the file is
        // complete.
        if (uri == null) {
            uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(values.getAsString(MediaStore.MediaColumns.DATA)), values);
            if (uri == null) {
                throw new IOException("The media store refused " + name);
            }
        }
        // Points the default for the chosen type at the new media store row.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
    }
}
