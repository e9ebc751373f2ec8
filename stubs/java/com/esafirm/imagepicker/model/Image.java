/*
 * Stand-in for the unserved ImagePicker library's Image model: one picked image, known by the
 * path of a local file holding it.
 */
package com.esafirm.imagepicker.model;

public class Image {

    private final String path;

    public Image(String path) {
        this.path = path;
    }

    /** The local file path of the image (what Glide loads). */
    public String getPath() {
        return path;
    }
}
