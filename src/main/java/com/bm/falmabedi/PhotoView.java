package com.bm.falmabedi;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class PhotoView extends ImageView {
    public PhotoView(Context context, AttributeSet attr) {
        super(context, attr);
    }
}
