/*
 * Lets a video player open downloaded videos from the app's files directory through content uris.
 * buildVideoUri turns a file path into a uri, and both open methods map that uri back to a file
 * through resolveVideoFile. A file outside the files directory, a missing file and an empty path
 * all end in FileNotFoundException.
 */
package com.cysario.smartactive.video;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Serves video files from the app's files directory to players by content uri. It is read-only:
 * files open read-only whatever mode is asked, and insert, delete and update throw.
 */
public class VideoContentProvider extends ContentProvider {

    public static final Uri CONTENT_URI = Uri.parse("content://com.cysario.smartactive.videocontent/");

    @Override
    public boolean onCreate() {
        // Nothing needs to be set up here, because each call reads the files directory from the
        // context.
        return true;
    }

    static public Uri buildVideoUri(String name) {
        // Uri.encode also encodes "/". For an absolute path "/data/.../files/de_x.mp4", getPath
        // later decodes it to "//data/.../files/de_x.mp4".
        return Uri.parse(CONTENT_URI + Uri.encode(name));
    }

    /**
     * Resolves the file named by the uri, which has to lie inside the app's files directory.
     */
    private File resolveVideoFile(Uri uri) throws FileNotFoundException {
        String path = uri.getPath();
        try {
            File base = getContext().getFilesDir().getCanonicalFile();
            // Dropping the first character turns "//data/..." back into the absolute path.
            // Canonicalizing then resolves ".." and symbolic links before the prefix check.
            File target = new File(path.substring(1)).getCanonicalFile();
            // Appending the separator rejects sibling directories whose names merely start with
            // the same characters, such as "files2".
            if(!target.getPath().startsWith(base.getPath() + File.separator))
                throw new FileNotFoundException(path);
            return target;
        } catch(IOException e) {
            // Canonicalization failures are reported the same way as a missing file.
            throw new FileNotFoundException(path);
        }
    }

    /**
     * Open a file descriptor to the video file.
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // An empty path is rejected at once. The requested mode is never consulted.
        if(uri.getPath().length() > 0) {
            File video = resolveVideoFile(uri);
            Log.d("VIDEO", "--- openFile");
            if(video.exists()) {
                return ParcelFileDescriptor.open(video, ParcelFileDescriptor.MODE_READ_ONLY);
            }
        }
        throw new FileNotFoundException( uri.getPath() );
    }

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        if(uri.getPath().length() > 0) {
            File video = resolveVideoFile(uri);
            Log.d("VIDEO", "--- openAssetFile");
            if(video.exists()) {
                ParcelFileDescriptor pfd = ParcelFileDescriptor.open(video, ParcelFileDescriptor.MODE_READ_ONLY);
                // The descriptor covers the whole file, from offset 0 to its current length.
                return new AssetFileDescriptor(pfd, 0, video.length());
            }
        }
        Log.d("VIDEO", "--- openAssetFile, throwing...");
        throw new FileNotFoundException( uri.getPath() );
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        // The same type is returned for every uri, whatever file it names.
        return "video/mp4";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
