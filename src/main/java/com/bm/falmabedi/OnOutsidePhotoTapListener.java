package com.bm.falmabedi;

import android.widget.ImageView;

/**
 * Callback told of a tap outside the photo and given the ImageView.
 */
public interface OnOutsidePhotoTapListener {

    void onOutsidePhotoTap(ImageView imageView);
}
