/*
 * Stand-in for the unserved ImagePicker library: start() asks the system for one image with an
 * ACTION_GET_CONTENT (image/*) intent under a fixed request code; the activity hands the result
 * to shouldHandle and getFirstImageOrNull, which turns the returned Uri into a local file path
 * (a content:// image is copied into the cache directory).
 */
package com.esafirm.imagepicker.features;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.esafirm.imagepicker.model.Image;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ImagePicker {

    private static final String TAG = "ImagePicker";
    /** The request code start() uses; below 0x10000 as FragmentActivity requires. */
    static final int REQUEST_CODE = 4713;

    /** Application context of the last create(), used to copy content:// results. */
    private static Context appContext;

    private final Activity activity;

    private ImagePicker(Activity activity) {
        this.activity = activity;
    }

    public static ImagePicker create(Activity activity) {
        appContext = activity.getApplicationContext();
        return new ImagePicker(activity);
    }

    /** Picks one image (the only mode this stand-in has). */
    public ImagePicker single() {
        return this;
    }

    public void start() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        try {
            activity.startActivityForResult(intent, REQUEST_CODE);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "No app can pick an image", e);
        }
    }

    /** True for a successful result of start()'s request that carries data. */
    public static boolean shouldHandle(int requestCode, int resultCode, Intent data) {
        return requestCode == REQUEST_CODE && resultCode == Activity.RESULT_OK && data != null;
    }

    /** The picked image as a local file, or null when there is none or it cannot be read. */
    public static Image getFirstImageOrNull(Intent data) {
        Uri uri = data == null ? null : data.getData();
        if (uri == null && data != null) {
            ClipData clip = data.getClipData();
            if (clip != null && clip.getItemCount() > 0) {
                uri = clip.getItemAt(0).getUri();
            }
        }
        if (uri == null) {
            return null;
        }
        String scheme = uri.getScheme();
        if (scheme == null) {
            return new Image(uri.toString());
        }
        if (ContentResolver.SCHEME_FILE.equals(scheme)) {
            return new Image(uri.getPath());
        }
        if (appContext == null) {
            Log.w(TAG, "create() was not called; cannot read " + uri);
            return null;
        }
        try {
            return new Image(copyToCache(appContext, uri).getAbsolutePath());
        } catch (IOException | SecurityException e) {
            Log.w(TAG, "Cannot read " + uri, e);
            return null;
        }
    }

    private static File copyToCache(Context context, Uri uri) throws IOException {
        File dir = new File(context.getCacheDir(), "image_picker");
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        File file = File.createTempFile("picked_", ".img", dir);
        boolean copied = false;
        InputStream in = context.getContentResolver().openInputStream(uri);
        try {
            if (in == null) {
                throw new IOException("No stream for " + uri);
            }
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } finally {
                out.close();
            }
            copied = true;
        } finally {
            if (in != null) {
                in.close();
            }
            if (!copied) {
                file.delete();
            }
        }
        return file;
    }
}
