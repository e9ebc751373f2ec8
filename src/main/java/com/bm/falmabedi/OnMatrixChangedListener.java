package com.bm.falmabedi;

import android.graphics.RectF;

/**
 * Callback that is handed a RectF when a matrix change is reported.
 */
public interface OnMatrixChangedListener {

    void onMatrixChanged(RectF rect);
}
