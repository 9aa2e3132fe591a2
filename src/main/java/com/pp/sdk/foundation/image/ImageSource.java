/*
 * Declares six enum constants naming kinds of image origin.
 */
package com.pp.sdk.foundation.image;

/**
 * 图片来源
 * 
 * 
 */
public enum ImageSource {
    /**
     * The trailing comma after MP3 is legal Java and adds nothing.
     */
    HTTP, HTTPS, FILE, APK_INSTALLED, APK_LOCAL, MP3,
}
