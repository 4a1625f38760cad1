/*
 * Turns HTML span tags into Android text styles. On an opening span, handleTag reads the tag's
 * style attribute by reflection from the XMLReader's current element. It parses color,
 * background-color, font-size and font-family into the four m-fields, then drops a zero-width
 * FontSpan marker that carries those strings. On the closing span, it takes the last FontSpan
 * marker, restores the fields from it and removes it. It then applies a ForegroundColorSpan,
 * BackgroundColorSpan, AbsoluteSizeSpan and TypefaceSpan from the marker's start to the current
 * end of the output. The fields are scratch state: they are cleared before each opening tag and
 * after each closing tag, and other tags are ignored.
 */
package com.jalbeza.util;

import android.graphics.Color;
import android.text.Editable;
import android.text.Spannable;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.TypefaceSpan;
import android.util.Log;

import java.lang.reflect.Field;

import org.xml.sax.XMLReader;

/**
 * 用于处理 Html 中 span 标签的样式，如果存在 color、background-color、font-size 等样式，采取相应的处理方法
 */
public class MyTagHandler implements MyHtml.TagHandler {

    /**
     * Scratch style values: null means the property was absent. parseStyleAttributes fills them
     * while an opening tag is handled, and the closing tag overwrites them from the marker.
     */
    private String mColor;
    private String mBackgroundColor;
    private String mFontSize;
    private String mFontFamily;

    @Override
    public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
        if (tag.equalsIgnoreCase("span")) {
            if (opening) {
                // 开始处理 span 标签
                resetStyles();

                // 使用反射获取属性
                try {
                    // 获取 theNewElement 字段
                    Field newElField = xmlReader.getClass().getDeclaredField("theNewElement");
                    newElField.setAccessible(true);
                    Object newEl = newElField.get(xmlReader);
                    if (newEl == null) return;

                    // 获取 theAtts 字段
                    Field attsField = newEl.getClass().getDeclaredField("theAtts");
                    attsField.setAccessible(true);
                    Object atts = attsField.get(newEl);
                    if (atts == null) return;

                    // 获取 data 字段（属性数组）
                    Field dataField = atts.getClass().getDeclaredField("data");
                    dataField.setAccessible(true);
                    String[] data = (String[]) dataField.get(atts);

                    // 获取 length 字段（属性数量）
                    Field lengthField = atts.getClass().getDeclaredField("length");
                    lengthField.setAccessible(true);
                    Object lengthVal = lengthField.get(atts);
                    if (lengthVal == null) return;
                    int length = (Integer) lengthVal;

                    // 遍历属性查找 style
                    for (int i = 0; i < length; i++) {
                        // 确保数组索引不越界
                        if (data != null && data.length >= i * 5 + 5) {
                            // Each attribute takes five consecutive strings in data. For example,
                            // for i = 1 the local name is at index 6 and the value at 9, so the
                            // bound check above requires data.length >= 10.
                            String currentName = data[i * 5 + 1]; // uri=0, localName=1, qName=2, type=3, value=4
                            if ("style".equals(currentName)) {
                                String styleValue = data[i * 5 + 4];
                                parseStyleAttributes(styleValue);
                                // Only the first style attribute is read.
                                break;
                            }
                        }
                    }
                } catch (Exception e) {
                    // A reflection failure is only logged, so the marker below is still set,
                    // possibly with every style null.
                    Log.e("MyTagHandler", "handleTag", e);
                }

                // 标记 span 开始
                int len = output.length();
                // A zero-width mark at the current end keeps its start where the span's text
                // begins while more text is appended after it.
                output.setSpan(new FontSpan(mColor, mBackgroundColor, mFontSize, mFontFamily), len, len, Spannable.SPAN_MARK_MARK);
            } else {
                // 结束处理 span 标签
                Object[] spans = output.getSpans(0, output.length(), FontSpan.class);
                // A closing tag with no open marker applies nothing and only clears the fields.
                if (spans.length > 0) {
                    // The last marker is taken as the most recent open span, and its styles are the
                    // ones its opening tag carried, so an inner span leaves the outer one's intact.
                    FontSpan span = (FontSpan) spans[spans.length - 1];
                    mColor = span.color;
                    mBackgroundColor = span.backgroundColor;
                    mFontSize = span.fontSize;
                    mFontFamily = span.fontFamily;
                    // The styles cover the text appended between the two tags. For example, a
                    // marker at 5 and an output length of 12 give styles on 5..12.
                    int where = output.getSpanStart(span);
                    int len = output.length();

                    // 移除标记
                    output.removeSpan(span);

                    // 应用颜色样式
                    if (mColor != null) {
                        // Each style is applied on its own, so a bad value skips only that span.
                        // parseColor rethrows its errors, and this catch absorbs them.
                        try {
                            int color = parseColor(mColor);
                            output.setSpan(new ForegroundColorSpan(color), where, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        } catch (Exception e) {
                            Log.e("MyTagHandler", "Failed to parse color: " + mColor, e);
                        }
                    }

                    // 应用背景颜色样式
                    if (mBackgroundColor != null) {
                        try {
                            int bgColor = parseColor(mBackgroundColor);
                            output.setSpan(new BackgroundColorSpan(bgColor), where, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        } catch (Exception e) {
                            Log.e("MyTagHandler", "Failed to parse background color: " + mBackgroundColor, e);
                        }
                    }

                    // 应用字体大小样式
                    if (mFontSize != null) {
                        try {
                            int size = parseFontSize(mFontSize);
                            // The second argument makes the size count in dp rather than pixels.
                            output.setSpan(new AbsoluteSizeSpan(size, true), where, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        } catch (Exception e) {
                            Log.e("MyTagHandler", "Failed to parse font size: " + mFontSize, e);
                        }
                    }

                    // 应用字体族样式
                    if (mFontFamily != null) {
                        try {
                            output.setSpan(new TypefaceSpan(mFontFamily), where, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        } catch (Exception e) {
                            Log.e("MyTagHandler", "Failed to apply font family: " + mFontFamily, e);
                        }
                    }
                }

                // 重置样式
                resetStyles();
            }
        }
    }

    /**
     * 解析样式属性
     *
     * @param style 样式字符串
     */
    private void parseStyleAttributes(String style) {
        if (style == null || style.isEmpty()) {
            return;
        }

        // Declarations split on ';' and then on ':', and only exact key/value pairs are used. For
        // example, "color:#f00; font-size:12px" sets mColor to "#f00" and mFontSize to "12px". The
        // empty piece after a trailing ';' is skipped, a value containing ':' is skipped, keys are
        // matched case-sensitively, and a repeated key keeps its last value.
        String[] styles = style.split(";");
        for (String s : styles) {
            String[] keyValue = s.split(":");
            if (keyValue.length == 2) {
                String key = keyValue[0].trim();
                String value = keyValue[1].trim();

                switch (key) {
                    case "color":
                        mColor = value;
                        break;
                    case "background-color":
                        mBackgroundColor = value;
                        break;
                    case "font-size":
                        mFontSize = value;
                        break;
                    case "font-family":
                        mFontFamily = value;
                        break;
                }
            }
        }
    }

    /**
     * 解析颜色值
     *
     * @param color 颜色字符串
     * @return 颜色值
     */
    private int parseColor(String color) {
        try {
            // 处理颜色名称
            switch (color.toLowerCase()) {
                case "red":
                    return 0xFFFF0000;
                case "green":
                    return 0xFF00FF00;
                case "blue":
                    return 0xFF0000FF;
                case "black":
                    return 0xFF000000;
                case "white":
                    return 0xFFFFFFFF;
                case "yellow":
                    return 0xFFFFFF00;
                case "cyan":
                    return 0xFF00FFFF;
                case "magenta":
                    return 0xFFFF00FF;
                case "gray":
                    return 0xFF888888;
                default:
                    break;
            }

            // 确保颜色字符串以 # 开头
            String value = color;
            // A bare hex value gets a '#' prefix, so "f0a" becomes "#f0a" before the short-form
            // check.
            if (!value.startsWith("#")) {
                value = "#" + value;
            }

            // 处理 #RGB 格式
            if (value.length() == 4) {
                StringBuilder newColor = new StringBuilder("#");
                for (int i = 1; i < value.length(); i++) {
                    char c = value.charAt(i);
                    newColor.append(c).append(c);
                }
                value = newColor.toString();
            }

            // Color.parseColor throws IllegalArgumentException for text it does not accept.
            return Color.parseColor(value);
        } catch (Exception e) {
            Log.e("MyTagHandler", "Color parse error: " + color, e);
            // The caller then skips this style.
            throw e;
        }
    }

    /**
     * 解析字体大小值
     *
     * @param fontSize 字体大小字符串
     * @return 字体大小值（dp）
     */
    private int parseFontSize(String fontSize) {
        try {
            // px, sp and unit-less sizes must be whole numbers. For example, "12px" gives 12,
            // while "12.5px" fails and falls back to 14.
            fontSize = fontSize.trim();
            if (fontSize.endsWith("px")) {
                // 简化处理，将 px 转换为 dp（假设 1px = 1dp）
                return Integer.parseInt(fontSize.substring(0, fontSize.length() - 2));
            } else if (fontSize.endsWith("sp")) {
                // sp 是字体单位，直接使用数值
                return Integer.parseInt(fontSize.substring(0, fontSize.length() - 2));
            } else if (fontSize.endsWith("em")) {
                // em 是相对单位，假设基础字体大小为 16sp
                float em = Float.parseFloat(fontSize.substring(0, fontSize.length() - 2));
                // For example, "1.5em" gives 1.5 * 16 = 24, truncated toward zero.
                return (int) (em * 16);
            } else if (fontSize.endsWith("%")) {
                // 百分比是相对单位，假设基础字体大小为 16sp
                float percent = Float.parseFloat(fontSize.substring(0, fontSize.length() - 1));
                // For example, "75%" gives 75 / 100 * 16 = 12.
                return (int) (percent / 100 * 16);
            } else {
                // 尝试直接解析为整数
                return Integer.parseInt(fontSize);
            }
        } catch (Exception e) {
            // Every parse failure ends here, so handleTag's catch around this call never sees a
            // parse error from it.
            Log.e("MyTagHandler", "Font size parse error: " + fontSize, e);
            // 默认返回 14sp
            return 14;
        }
    }

    /**
     * 重置样式
     */
    private void resetStyles() {
        mColor = null;
        mBackgroundColor = null;
        mFontSize = null;
        mFontFamily = null;
    }

    /**
     * 用于标记 span 标签的内部类
     */
    private static class FontSpan {
        /**
         * The marker only carries the style strings captured at the opening tag. It draws nothing
         * and is found again by type with getSpans.
         */
        final String color;
        final String backgroundColor;
        final String fontSize;
        final String fontFamily;

        FontSpan(String color, String backgroundColor, String fontSize, String fontFamily) {
            this.color = color;
            this.backgroundColor = backgroundColor;
            this.fontSize = fontSize;
            this.fontFamily = fontFamily;
        }
    }
}
