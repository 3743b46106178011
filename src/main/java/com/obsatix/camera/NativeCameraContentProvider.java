package com.obsatix.camera;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Serves files of the app's cache dir as content://authority/name, readable and writable by the
 * apps the Uri is granted to.
 */
public class NativeCameraContentProvider extends ContentProvider {

    public static Uri getUriForFile(Context context, String authority, File file) {
        // Only the name is kept, so getFile finds the file only if it lies directly in the cache
        // dir. The context is not read.
        return new Uri.Builder().scheme("content").authority(authority).appendPath(file.getName()).build();
    }

    // The authority as the manifest declares it, or null when the provider is not registered.
    static String getAuthority(Context context) {
        try {
            return context.getPackageManager().getProviderInfo(new ComponentName(context, NativeCameraContentProvider.class), 0).authority;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(NativeCamera.TAG, "Exception:", e);
            return null;
        }
    }

    private File getFile(Uri uri) throws FileNotFoundException {
        File dir = getContext().getCacheDir();
        // getLastPathSegment decodes escapes, so a segment such as ..%2Fx becomes ../x, which the
        // check below catches.
        File file = new File(dir, uri.getLastPathSegment());
        try {
            // Only direct children of the cache dir are served.
            if (!dir.getCanonicalFile().equals(file.getCanonicalFile().getParentFile())) {
                throw new FileNotFoundException(uri.toString());
            }
        } catch (IOException e) {
            // If canonicalizing fails, the Uri is refused the same way as a path outside the cache
            // dir.
            throw new FileNotFoundException(uri.toString());
        }
        return file;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // parseMode turns "r", "w", "rw" and similar strings into open flags. An unknown mode
        // throws IllegalArgumentException.
        return ParcelFileDescriptor.open(getFile(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        // A name with no known extension yields null.
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(uri.toString()));
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
