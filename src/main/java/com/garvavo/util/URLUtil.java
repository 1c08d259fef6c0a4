package com.garvavo.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class URLUtil {

    /**
     * Encodes the value as a UTF-8 URL query component.
     */
    public static String encode(String value) throws UnsupportedEncodingException {
        // Spaces become +, e.g. "a b&c" gives "a+b%26c".
        return URLEncoder.encode(value, "UTF-8");
    }
}
