/*
 * Gathers extra options for a request: electronic seals, output formats, image and text
 * watermarks, an envelope and a method string. The list and set setters on Extend append rather
 * than replace, creating their collection on first use. The static create* factories build
 * ResultType and watermark objects to pass to those setters. The nested EleSeal and Envelope
 * classes hold per-seal and envelope settings.
 */
package com.dorvador.sdk.invoice;

import com.dorvador.rpc.mgr.model.api.Signature;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Extend {
    private static final String DF = "yyyy-MM-dd";
    private List<EleSeal> eleSeals;
    private Set<ResultType> resultType;
    private Set<Watermark> imageMark;
    private Set<Watermark> textMark;
    private Envelope envelope;

    public List<EleSeal> getEleSeals() {
        return eleSeals;
    }

    private String method;

    /**
     * Replaces any earlier value and returns this for chaining, unlike the appending setters.
     */
    public Extend setMethod(String method) {
        this.method = method;
        return this;
    }

    /**
     * Creates the list even when es is null, so after any call getEleSeals returns a list, not
     * null.
     */
    public Extend setEleSeals(EleSeal es) {
        if (eleSeals == null) {
            eleSeals = new ArrayList<>();
        }
        if (es != null) {
            eleSeals.add(es);
        }
        return this;
    }

    public Set<ResultType> getResultType() {
        return resultType;
    }

    /**
     * ResultType does not override equals or hashCode, so the set drops only repeated references:
     * two separate createPDFResultType() results are both kept. Calling with no arguments still
     * creates an empty set.
     */
    public Extend setResultType(ResultType... resultType) {
        if (this.resultType == null) {
            this.resultType = new HashSet<>();
        }
        if (resultType != null && resultType.length > 0) {
            for (ResultType rt : resultType) {
                this.resultType.add(rt);
            }
        }
        return this;
    }

    public Set<Watermark> getImageMark() {
        return imageMark;
    }

    /**
     * The argument is added as given, so passing null creates the set and adds a null entry.
     */
    public Extend setImageMark(Watermark.ImageMark imageMark) {
        if (this.imageMark == null) {
            this.imageMark = new HashSet<>();
        }
        this.imageMark.add(imageMark);
        return this;
    }

    public Set<Watermark> getTextMark() {
        return textMark;
    }

    public Extend setTextMark(Watermark.TextMark textMark) {
        if (this.textMark == null) {
            this.textMark = new HashSet<>();
        }
        this.textMark.add(textMark);
        return this;
    }

    public static class EleSeal {
        private String name, sealID, password;
        /**
         * Stored as an enum constant name; it stays Normal until setType is called.
         */
        private String type = "Normal";
        /**
         * Coordinates and size default to 0, and the two-argument setLocation leaves w and h at
         * their earlier values.
         */
        private float x, y, w, h;
        private int index;
        private boolean sign;
        private Map<String, String> extend;

        public Map<String, String> getExtend() {
            return extend;
        }

        /**
         * 添加其他参数
         *
         * @param signatureExtendKey 参数键
         * @param v 参数值
         * @return this
         */
        public EleSeal addExtendParam(Signature.SignatureExtendKey signatureExtendKey, String v) {
            if (extend == null) {
                extend = new HashMap<>();
            }
            // Keys are enum constant names such as Param_Sign; a repeated key overwrites its
            // earlier value.
            extend.put(signatureExtendKey.name(), v);
            return this;
        }

        public String getName() {
            return name;
        }

        public EleSeal setName(String name) {
            this.name = name;
            return this;
        }

        public String getSealID() {
            return sealID;
        }

        public EleSeal setSealID(String sealID) {
            this.sealID = sealID;
            return this;
        }

        public String getPassword() {
            return password;
        }

        public EleSeal setPassword(String password) {
            this.password = password;
            return this;
        }

        /**
         * 兼容代码 设置印章位置及大小
         *
         * @param x 起点x
         * @param y 起点y
         * @param w 宽度
         * @param h 高度
         * @return this
         */
        @Deprecated
        public EleSeal setLocation(float x, float y, float w, float h) {
            this.x = x;
            this.y = y;
            this.w = w;
            this.h = h;
            return this;
        }

        /**
         * 设置印章位置
         *
         * @param x 起点x
         * @param y 起点y
         * @return this
         */
        public EleSeal setLocation(float x, float y) {
            this.x = x;
            this.y = y;
            return this;
        }

        public EleSeal setSign(boolean sign) {
            this.sign = sign;
            return this;
        }

        public float getX() {
            return x;
        }

        public float getY() {
            return y;
        }

        public float getW() {
            return w;
        }

        public float getH() {
            return h;
        }

        public String getType() {
            return type;
        }

        public EleSeal setType(Type type) {
            // Calls name() on the argument, so passing null throws NullPointerException.
            this.type = type.name();
            return this;
        }

        public int getIndex() {
            return index;
        }

        /**
         * Unlike the other EleSeal setters this returns nothing, so it cannot sit inside a call
         * chain.
         */
        public void setIndex(int index) {
            this.index = index;
        }

        public static enum Type {
            Last, First, All, Check, Normal
        }
    }

    public static class ResultType {
        String format;
        int dpi;
        float imageWidth;

        /**
         * The constructor is package-private, so callers outside this package get instances
         * through the create* factories. Those set the format and, for images, optionally dpi.
         */
        ResultType() {
        }

        public String getFormat() {
            return format;
        }

        public int getDpi() {
            return dpi;
        }

        public float getImageWidth() {
            return imageWidth;
        }
    }

    public static enum ImageType {
        jpg, png, tif, bmp, html
    }

    public static ResultType createPDFResultType() {
        ResultType ort = new ResultType();
        // Format values are lowercase strings: pdf, ofd, or an ImageType name such as png.
        ort.format = "pdf";
        return ort;
    }

    public static ResultType createOFDResultType() {
        ResultType ort = new ResultType();
        ort.format = "ofd";
        return ort;
    }

    public static ResultType createImageResultType(ImageType it) {
        ResultType ort = new ResultType();
        // dpi stays 0 here; the overload below sets it.
        ort.format = it.name();
        return ort;
    }

    public static ResultType createImageResultType(ImageType it, int dpi) {
        ResultType ort = new ResultType();
        ort.format = it.name();
        ort.dpi = dpi;
        return ort;
    }

    /**
     * Copies each argument into a new ImageMark through its setters. index is the varargs page
     * list, so a call with no indexes passes an empty array.
     */
    public static Watermark.ImageMark createImageMark(String base64, float x, float y, float w, float h, int... index) {
        Watermark.ImageMark wim = new Watermark.ImageMark();
        wim.setValue(base64);
        wim.setX(x);
        wim.setY(y);
        wim.setW(w);
        wim.setH(h);
        wim.setPages(index);
        return wim;
    }

    /**
     * Follows the same pattern as createImageMark, with a font name and size in place of width and
     * height.
     */
    public static Watermark.TextMark createTextMark(String value, String fontName, float fontSize, float x, float y,
            int... index) {
        Watermark.TextMark wt = new Watermark.TextMark();
        wt.setValue(value);
        wt.setX(x);
        wt.setY(y);
        wt.setFontName(fontName);
        wt.setFontSize(fontSize);
        wt.setPages(index);
        return wt;
    }

    public void setEnvelope(Envelope envelope){
        this.envelope = envelope;
    }

    public static class Envelope {
        /**
         * provider and pwdType start with default strings, while password, start and end start
         * null. The Date setters store a formatted string.
         */
        private String provider = "Dorvador", password, pwdType = "Custom", start, end;

        public String getProvider() {
            return provider;
        }

        public void setProvider(String provider) {
            this.provider = provider;
        }

        public String getPassword() {
            return password;
        }

        public void setPassword(String password) {
            this.password = password;
        }

        public String getPwdType() {
            return pwdType;
        }

        public void setPwdType(String pwdType) {
            this.pwdType = pwdType;
        }

        public String getStart() {
            return start;
        }

        public void setStart(String start) {
            this.start = start;
        }

        public void setStart(Date start) {
            this.start = adjust(start);
        }

        public String getEnd() {
            return end;
        }

        public void setEnd(String end) {
            this.end = end;
        }

        public void setEnd(Date end) {
            this.end = adjust(end);
        }

        /**
         * Formats the date as a four-digit year, two-digit month and two-digit day joined by
         * hyphens, in the default time zone. A null date returns null, so setStart((Date) null)
         * clears the start. A new SimpleDateFormat is made per call because that formatter is not
         * thread-safe to share.
         */
        public static String adjust(Date date) {
            if (date != null) {
                DateFormat df = new SimpleDateFormat(DF);
                return df.format(date);
            }
            return null;
        }
    }

}
