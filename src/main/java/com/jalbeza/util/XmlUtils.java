/*
 * Parses integer text in decimal, octal or hexadecimal notation into an int, returning the default
 * only for null or empty input.
 */
package com.jalbeza.util;

import android.text.TextUtils;

public class XmlUtils {

    /**
     * 将字符串转换为整数，支持负号、0x 或 # 开头的十六进制以及 0 开头的八进制；为空时返回默认值
     */
    public static final int convertValueToInt(CharSequence charSeq, int defaultValue) {
        if (TextUtils.isEmpty(charSeq)) {
            return defaultValue;
        }

        String value = charSeq.toString();

        final int sign;
        final int len;
        final int start;
        if ('-' == value.charAt(0)) {
            sign = -1;
            start = 1;
            len = value.length();
        } else {
            sign = 1;
            start = 0;
            len = value.length();
        }

        final int radix;
        // For example, "0x1F" parses "1F" in base 16 to 31, "-017" parses "17" in base 8 to -15,
        // "#ff" gives 255, and a lone "0" returns 0 at once.
        if ('0' == value.charAt(start)) {
            if (start == len - 1) {
                return 0;
            }

            char second = value.charAt(start + 1);
            if ('x' == second || 'X' == second) {
                radix = 16;
                value = value.substring(start + 2);
            } else {
                radix = 8;
                value = value.substring(start + 1);
            }
        } else if ('#' == value.charAt(start)) {
            radix = 16;
            value = value.substring(start + 1);
        } else {
            radix = 10;
            value = value.substring(start);
        }

        // Integer.parseInt throws NumberFormatException for bad digits or for values above
        // Integer.MAX_VALUE, such as "#FFFFFFFF".
        return sign * Integer.parseInt(value, radix);
    }
}
