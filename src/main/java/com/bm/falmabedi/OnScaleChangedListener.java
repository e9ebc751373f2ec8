package com.bm.falmabedi;

/**
 * Callback for a scale change, with the factor and focus point coordinates.
 */
public interface OnScaleChangedListener {

    void onScaleChange(float scaleFactor, float focusX, float focusY);
}
