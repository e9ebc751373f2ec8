package com.bm.falmabedi;

import android.widget.ImageView;

/**
 * Callback for a tap on a photo, with its ImageView and x and y values.
 */
public interface OnPhotoTapListener {

    void onPhotoTap(ImageView view, float x, float y);
}
