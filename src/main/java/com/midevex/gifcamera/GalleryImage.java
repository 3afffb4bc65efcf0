package com.midevex.gifcamera;

import android.graphics.Bitmap;

/**
 * One gallery cell holds the thumbnail, the file path and whether it is picked.
 */
public class GalleryImage {
    public Bitmap thumbnail;
    public String path;
    /** 1 when picked, 0 when not. */
    public int selected = 0;
}
