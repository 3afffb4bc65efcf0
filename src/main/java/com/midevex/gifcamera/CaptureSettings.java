package com.midevex.gifcamera;

/**
 * The mode is static, so it survives leaving the camera and returning to it.
 */
public class CaptureSettings {
    /** "auto" takes frames one after another until 20; "manual" takes one frame a tap. */
    public static String mode = "auto";
}
