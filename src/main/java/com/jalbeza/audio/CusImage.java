package com.jalbeza.audio;

/**
 * Size of the round audio button images: their side is the square root of the screen area times
 * SCALE_FACTOR (about 150 px on a 1080 x 2160 screen).
 */
public class CusImage {
    public static final float SCALE_FACTOR = 0.01f;
}
