/*
 * Describes a watermark through setters only; ImageMark adds width and height, TextMark adds font
 * name and size, and none of the three classes exposes a getter.
 */
package com.dorvador.sdk.invoice;

/**
 * 水印: the value is image base64 or text, placed at x, y on the listed pages.
 */
public class Watermark {
    private String value;
    private float x, y;
    private int[] pages;

    public void setValue(String value) {
        this.value = value;
    }

    public void setX(float x) {
        this.x = x;
    }

    public void setY(float y) {
        this.y = y;
    }

    /**
     * Stores the varargs array as given, so later writes to a caller-supplied array show through;
     * setPages() with no arguments stores an empty array, not null.
     */
    public void setPages(int... pages) {
        this.pages = pages;
    }

    /** 图片水印 */
    public static class ImageMark extends Watermark {
        private float w, h;

        public void setW(float w) {
            this.w = w;
        }

        public void setH(float h) {
            this.h = h;
        }
    }

    /** 文字水印 */
    public static class TextMark extends Watermark {
        private String fontName;
        private float fontSize;

        public void setFontName(String fontName) {
            this.fontName = fontName;
        }

        public void setFontSize(float fontSize) {
            this.fontSize = fontSize;
        }
    }
}
