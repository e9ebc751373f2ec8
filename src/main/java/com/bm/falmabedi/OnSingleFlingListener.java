package com.bm.falmabedi;

import android.view.MotionEvent;

/**
 * Callback for a fling between two MotionEvents, with both velocities, returning a boolean.
 */
public interface OnSingleFlingListener {

    boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY);
}
