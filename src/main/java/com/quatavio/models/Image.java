/*
 * A plain holder with public mutable fields; counter starts as null, not zero.
 */
package com.quatavio.models;

import android.graphics.drawable.Drawable;

public class Image {
    public String name;
    public String brief;
    public int image;
    public Drawable imageDrw;
    public Integer counter=null;
}
