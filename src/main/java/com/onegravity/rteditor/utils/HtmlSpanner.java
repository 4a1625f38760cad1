/*
 * Converts an HTML string into an Android Spanned for display and editing. fromHtml parses the
 * markup with jsoup and walks the body depth-first, appending text to one shared
 * SpannableStringBuilder. Block tags insert newlines around their content. Once an element's
 * children are done, its tag and then its inline style attach spans over the text range it
 * produced. Images come from an optional ImageGetter, and relative image sources are prefixed with
 * the host. Trailing whitespace is cut from the result, and any exception during the walk is
 * logged while whatever was already built is still returned.
 */
package com.onegravity.rteditor.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.AlignmentSpan;
import android.text.style.BackgroundColorSpan;
import android.text.style.BulletSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.QuoteSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.SubscriptSpan;
import android.text.style.SuperscriptSpan;
import android.text.style.TypefaceSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;

import com.onegravity.rteditor.spans.CustomTypefaceSpan;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;

public class HtmlSpanner {

    /**
     * Used only to resolve CSS font-family names into typeface spans.
     */
    private final Context context;
    /**
     * Prepended verbatim to any img src that does not start with "http"; no separator is added, so
     * a relative "/a.png" becomes host followed by "/a.png".
     */
    private final String host;
    /**
     * May be null, in which case every img element is dropped from the output.
     */
    private final ImageGetter imageGetter;

    /**
     * Builds a spanner without an image getter, so images are skipped entirely.
     */
    public HtmlSpanner(Context context, String host) {
        this(context, host, null);
    }

    public HtmlSpanner(Context context, String host, ImageGetter imageGetter) {
        this.host = host;
        this.context = context;
        this.imageGetter = imageGetter;
    }

    public Spanned fromHtml(String html) {
        // Null and empty input both yield an empty builder, without calling jsoup.
        if (TextUtils.isEmpty(html)) return new SpannableStringBuilder();

        SpannableStringBuilder builder = new SpannableStringBuilder();
        try {
            // Jsoup.parse always produces a document with a body, even for a bare fragment, so
            // doc.body() is the root of the walk.
            Document doc = Jsoup.parse(html);
            traverse(doc.body(), builder);
        } catch (Throwable e) {
            Log.e(getClass().getName(), html, e);
        }
        return trimTrailingWhitespace(builder);
    }

    /**
     * Spans are set after the children are traversed, so start and end cover all text the element
     * and its descendants appended, including the closing newline a block element adds. Inner
     * elements therefore get their spans before outer ones.
     */
    private void traverse(Node node, SpannableStringBuilder builder) {
        if (node instanceof TextNode) {
            // jsoup's text() collapses whitespace runs, so line breaks in the source text never
            // reach the builder; only block tags and br add newlines.
            builder.append(((TextNode) node).text());
        } else if (node instanceof Element) {
            Element element = (Element) node;
            // Must run before the children so block elements begin on a fresh line; start is read
            // after it, so that newline stays with the previous paragraph.
            handleBlockStart(element, builder);
            int start = builder.length();

            for (Node child : element.childNodes()) {
                traverse(child, builder);
            }

            handleBlockEnd(element, builder);
            int end = builder.length();

            // Tag spans are attached before CSS spans, but both cover the same start..end range.
            applyTagSpans(element, builder, start, end);
            applyCssSpans(element, builder, start, end);
        }
    }

    private void handleBlockStart(Element element, SpannableStringBuilder builder) {
        String tag = element.tagName().toLowerCase();
        if (isBlock(tag)) {
            // On an empty builder no trailing newline is found, so one newline is appended: a
            // document that opens with a <p> starts with "\n", and that newline is not trimmed.
            ensureNewLine(builder, 1);
        }
        // br has no children, so this single newline is all it contributes; unlike block tags, it
        // is appended even when the text already ends in a newline.
        if (tag.equals("br")) {
            builder.append("\n");
        }
    }

    private void handleBlockEnd(Element element, SpannableStringBuilder builder) {
        String tag = element.tagName().toLowerCase();
        if (isBlock(tag)) {
            ensureNewLine(builder, 1);
            if (tag.equals("p") || tag.equals("div")) {
            }
        }
    }

    /**
     * Only these tags break lines; any other tag, such as span or a, stays inline.
     */
    private boolean isBlock(String tag) {
        return tag.equals("p") || tag.equals("div") ||
            tag.equals("blockquote") ||
            tag.equals("h1") || tag.equals("h2") ||
            tag.equals("h3") || tag.equals("h4") ||
            tag.equals("h5") || tag.equals("h6") ||
            tag.equals("ul") || tag.equals("li");
    }

    /**
     * Tops up the trailing newlines to count rather than always appending. With count 1, text
     * ending "abc" gets one newline, while "abc\n" or "abc\n\n" gets none, so nested blocks like
     * <div><p> never stack blank lines.
     */
    private void ensureNewLine(SpannableStringBuilder sb, int count) {
        int newLines = 0;
        for (int i = sb.length() - 1; i >= 0; i--) {
            if (sb.charAt(i) == '\n') newLines++;
            else break;
        }
        for (int i = 0; i < count - newLines; i++) {
            sb.append("\n");
        }
    }

    private void applyTagSpans(Element element, SpannableStringBuilder builder, int start, int end) {
        String tag = element.tagName().toLowerCase();

        // Elements that produced no text get no span, since a zero-length span would be
        // meaningless. img is exempt because it never has children, so its start always equals
        // end, and it appends its own placeholder character below.
        if (start >= end && !tag.equals("img")) return;

        switch (tag) {
            case "b":
            case "strong":
            case "mark":
                builder.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                break;
            case "i":
            case "dfn":
            case "em":
            case "cite":
                builder.setSpan(new StyleSpan(Typeface.ITALIC), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                break;
            case "u":
                builder.setSpan(new UnderlineSpan(), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                break;
            case "strike":
            case "s":
            case "del":
                builder.setSpan(new StrikethroughSpan(), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                break;
            case "a":
                String url = element.attr("href");
                if (!TextUtils.isEmpty(url)) {
                    builder.setSpan(new URLSpan(url), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                break;
            case "li":
                // The argument is the gap width between the bullet and the text, in pixels.
                builder.setSpan(new BulletSpan(20), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                break;
            // Each header level is bold and scaled relative to the surrounding text, from 2x for
            // h1 down to 0.67x for h6.
            case "h1":
                applyHeader(builder, start, end, 2.0f);
                break;
            case "h2":
                applyHeader(builder, start, end, 1.5f);
                break;
            case "h3":
                applyHeader(builder, start, end, 1.17f);
                break;
            case "h4":
                applyHeader(builder, start, end, 1.0f);
                break;
            case "h5":
                applyHeader(builder, start, end, 0.83f);
                break;
            case "h6":
                applyHeader(builder, start, end, 0.67f);
                break;
            case "img":
                if (imageGetter != null) {
                    String src = element.attr("src");
                    // Any src beginning with "http", including "https", is passed through
                    // unchanged; everything else is treated as relative to host.
                    if (!src.startsWith("http")) {
                        src = host + src;
                    }
                    // An explicit attribute wins over the style property; if neither is present
                    // the value is null, and the getter must handle that.
                    String width = element.hasAttr("width") ? element.attr("width") : getStyleValue(element, "width");
                    String height = element.hasAttr("height") ? element.attr("height") : getStyleValue(element, "height");
                    Drawable drawable = imageGetter.getDrawable(src, width, height);
                    if (drawable != null) {
                        int imageStart = builder.length();
                        // The object replacement character stands in for the image, so the
                        // ImageSpan has exactly one character to replace. It is appended after end
                        // was captured, so this element's CSS spans never cover it.
                        builder.append("\ufffc");
                        int imageEnd = builder.length();
                        ImageSpan span = new ImageSpan(drawable);
                        builder.setSpan(span, imageStart, imageEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
                break;
            case "blockquote":
                // Fixed opaque light grey stripe. Quoted text is also set in italics.
                builder.setSpan(new QuoteSpan(Color.LTGRAY), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                builder.setSpan(new StyleSpan(Typeface.ITALIC), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                break;
            case "tt":
                builder.setSpan(new TypefaceSpan("monospace"), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                break;
            case "sup":
                builder.setSpan(new SuperscriptSpan(), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                // Superscript and subscript text is also shrunk to three quarters of its size.
                builder.setSpan(new RelativeSizeSpan(0.75f), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                break;
            case "sub":
                builder.setSpan(new SubscriptSpan(), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                builder.setSpan(new RelativeSizeSpan(0.75f), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                break;
            case "font":
                // The color and face attributes are handled independently, so either can apply
                // without the other.
                String colorStr = element.attr("color");
                String face = element.attr("face");
                if (!TextUtils.isEmpty(colorStr)) {
                    // Colors that parseColor cannot read are silently skipped.
                    Integer parsedColor = parseColor(colorStr);
                    if (parsedColor != null) {
                        builder.setSpan(new ForegroundColorSpan(parsedColor), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
                if (!TextUtils.isEmpty(face)) {
                    builder.setSpan(new TypefaceSpan(face), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                break;
            case "big":
                builder.setSpan(new RelativeSizeSpan(1.25f), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                break;
            case "small":
                builder.setSpan(new RelativeSizeSpan(0.8f), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                break;
        }
    }

    private void applyHeader(SpannableStringBuilder builder, int start, int end, float size) {
        builder.setSpan(new RelativeSizeSpan(size), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * Only the element's own style attribute is read; nothing is inherited from ancestors except
     * through the outer spans they add later.
     */
    private void applyCssSpans(Element element, SpannableStringBuilder builder, int start, int end) {
        if (start >= end || !element.hasAttr("style")) return;

        Map<String, String> styles = parseStyle(element.attr("style"));

        if (styles.containsKey("color")) {
            Integer color = parseColor(styles.get("color"));
            if (color != null) {
                builder.setSpan(new ForegroundColorSpan(color), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        if (styles.containsKey("background-color")) {
            Integer bg = parseColor(styles.get("background-color"));
            if (bg != null) {
                builder.setSpan(new BackgroundColorSpan(bg), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        if (styles.containsKey("font-size")) {
            String size = styles.get("font-size");
            if (size.endsWith("px")) {
                try {
                    // Values are taken as density-independent pixels (the true flag), so "14px"
                    // becomes 14 dp. Decimal values such as "14.5px" fail parseInt and are
                    // ignored.
                    int px = Integer.parseInt(size.replace("px", "").trim());
                    builder.setSpan(new AbsoluteSizeSpan(px, true), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                } catch (NumberFormatException ignored) {}
            } else if (size.endsWith("%")) {
                try {
                    float percent = Float.parseFloat(size.replace("%", "").trim()) / 100f;
                    builder.setSpan(new RelativeSizeSpan(percent), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                } catch (NumberFormatException ignored) {}
            }
        }

        if (styles.containsKey("font-family")) {
            String family = styles.get("font-family");
            if (family != null) {
                // Quotes are stripped and only the first family is kept: "'Open Sans', Arial"
                // becomes "Open Sans".
                family = family.replace("'", "").replace("\"", "").split(",")[0].trim();
                CustomTypefaceSpan span = CustomTypefaceSpan.createFromFontFamily(context, family);
                // A null span means the family could not be resolved to a typeface, and the text
                // keeps its current font.
                if (span != null) {
                    builder.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }

        if (styles.containsKey("text-decoration")) {
            String dec = styles.get("text-decoration");
            // A substring test, so a combined value such as "underline line-through" adds both
            // spans.
            if (dec.contains("underline")) {
                builder.setSpan(new UnderlineSpan(), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            if (dec.contains("line-through")) {
                builder.setSpan(new StrikethroughSpan(), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        if (styles.containsKey("font-weight")) {
            String weight = styles.get("font-weight");
            // Only these four values count as bold; "600" and "bolder" are ignored.
            if ("bold".equals(weight) || "700".equals(weight) || "800".equals(weight) || "900".equals(weight)) {
                builder.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        if (styles.containsKey("font-style")) {
            String style = styles.get("font-style");
            if ("italic".equals(style)) {
                builder.setSpan(new StyleSpan(Typeface.ITALIC), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        if (styles.containsKey("text-align")) {
            String align = styles.get("text-align");
            // Only center and right produce a span; left, justify or anything else leaves the
            // default alignment. Right maps to ALIGN_OPPOSITE.
            Layout.Alignment alignment = null;
            if ("center".equals(align)) alignment = Layout.Alignment.ALIGN_CENTER;
            else if ("right".equals(align)) alignment = Layout.Alignment.ALIGN_OPPOSITE;
            if (alignment != null) {
                builder.setSpan(new AlignmentSpan.Standard(alignment), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }

    /**
     * Splits on ";" and then ":", keeping a pair only if it has exactly two parts, so a value that
     * itself contains a colon is dropped. Keys and values are trimmed and lowercased, and a
     * repeated key keeps its last value. Example: "Color: Red; font-size:14px" gives {color=red,
     * font-size=14px}.
     */
    private Map<String, String> parseStyle(String styleAttr) {
        Map<String, String> map = new HashMap<>();
        String[] parts = styleAttr.split(";");
        for (String part : parts) {
            String[] kv = part.split(":");
            if (kv.length == 2) {
                map.put(kv[0].trim().toLowerCase(), kv[1].trim().toLowerCase());
            }
        }
        return map;
    }

    /**
     * Returns null when there is no style attribute or the key is absent.
     */
    private String getStyleValue(Element element, String key) {
        if (!element.hasAttr("style")) return null;
        Map<String, String> map = parseStyle(element.attr("style"));
        return map.get(key);
    }

    /**
     * Returns null instead of throwing, so callers can simply skip the span.
     */
    private Integer parseColor(String colorStr) {
        if (TextUtils.isEmpty(colorStr)) return null;
        // Обработка rgb(r,g,b)
        if (colorStr.startsWith("rgb")) {
            try {
                // Matches only the three-argument rgb() form; "rgba(...)" does not match here,
                // fails Color.parseColor below, and ends as null.
                Pattern rgbPattern = Pattern.compile("rgb\\s*\\(\\s*(\\d+)\\s*,\\s*(\\d+)\\s*,\\s*(\\d+)\\s*\\)");
                Matcher matcher = rgbPattern.matcher(colorStr);
                if (matcher.find()) {
                    int r = Integer.parseInt(matcher.group(1));
                    int g = Integer.parseInt(matcher.group(2));
                    int b = Integer.parseInt(matcher.group(3));
                    return Color.rgb(r, g, b);
                }
            } catch (Exception ignored) {}
        }
        // Обработка hex (#abc или #aabbcc)
        try {
            // Color.parseColor reads #RRGGBB, #AARRGGBB and the platform's named colors such as
            // "red", and throws for anything else.
            return Color.parseColor(colorStr);
        } catch (Exception e) {
            // Short hex is expanded by doubling each digit, so "#abc" becomes "#aabbcc" and is
            // parsed again.
            if (colorStr.length() == 4 && colorStr.startsWith("#")) {
                char r = colorStr.charAt(1);
                char g = colorStr.charAt(2);
                char b = colorStr.charAt(3);
                String expanded = "#" + r + r + g + g + b + b;
                try {
                    return Color.parseColor(expanded);
                } catch (Exception ignored) {}
            }
        }
        return null;
    }

    /**
     * Walks back past whitespace only at the end; leading newlines stay. Example: "Hi\n\n" becomes
     * "Hi". subSequence keeps the spans, clipped to the shorter range.
     */
    private Spanned trimTrailingWhitespace(SpannableStringBuilder builder) {
        int i = builder.length();
        while (i > 0 && Character.isWhitespace(builder.charAt(i - 1))) {
            i--;
        }
        return (Spanned) builder.subSequence(0, i);
    }

    /**
     * width and height arrive as raw strings from the attribute or the CSS, such as "100" or
     * "100px", or null. A null Drawable makes the image be skipped with no placeholder.
     */
    public interface ImageGetter {
        Drawable getDrawable(String url, String width, String height);
    }
}
