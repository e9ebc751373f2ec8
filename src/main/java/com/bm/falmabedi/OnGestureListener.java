/*
 * Callback for drag deltas, a fling's start and velocity, and a scale factor about a focus point.
 */
package com.bm.falmabedi;

interface OnGestureListener {

    void onDrag(float dx, float dy);
    void onFling(float startX, float startY, float velocityX,
                 float velocityY);
    void onScale(float scaleFactor, float focusX, float focusY);
}
