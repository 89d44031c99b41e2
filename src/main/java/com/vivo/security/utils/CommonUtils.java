/*
 * Parses and builds URL query strings. parseRequestParams splits "k=v&k=v" text into a map.
 * getBaseUrl and the first encodeParameters cut a URL at its first '?' and rebuild the query with
 * extra pairs. The joinMapString variants join a map with optional key sorting and UTF-8 form
 * encoding. Every method is static and independent, with no shared state.
 */
package com.vivo.security.utils;

import android.text.TextUtils;

import com.vivo.security.MobileAgentManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

public class CommonUtils {
    /**
     * Returns null for null or empty input. Each '&'-separated token is split only at its first
     * '=', so "a=b=c" maps a to "b=c". A repeated name keeps its last value. A token with no '='
     * ends parsing.
     */
    public static HashMap<String, String> parseRequestParams(String encodedParams) {
        if (TextUtils.isEmpty(encodedParams)) {
            return null;
        }
        HashMap<String, String> params = new HashMap<>();
        Scanner scanner = null;
        try {
            scanner = new Scanner(encodedParams);
            scanner.useDelimiter("&");
            while (scanner.hasNext()) {
                String[] nameValue = scanner.next().split("=", 2);
                if (nameValue.length != 2) {
                    throw new IllegalArgumentException("bad parameter");
                }
                params.put(nameValue[0], nameValue[1]);
            }
        } catch (Exception e) {
            // the pairs parsed before the error are still returned
            SLog.e(MobileAgentManager.TAG, "parseRequestParams", e);
        } finally {
            if (scanner != null) {
                scanner.close();
            }
        }
        return params;
    }

    public static String getBaseUrl(String url) {
        return (TextUtils.isEmpty(url) || !url.contains("?")) ? url : url.split("[?]")[0];
    }

    public static String encodeParameters(String url, Map<String, String> encodeParams) {
        StringBuilder encodedParams = new StringBuilder();
        if (!TextUtils.isEmpty(url) && url.contains("?")) {
            encodedParams.append(url.split("[?]")[1]);
        }
        if (encodeParams == null || encodeParams.isEmpty()) {
            return encodedParams.toString();
        }
        // The '&' joins the URL's own query to the new pairs, and is added only when that query is
        // non-empty.
        if (encodedParams.length() != 0) {
            encodedParams.append('&');
        }
        for (Map.Entry<String, String> entry : encodeParams.entrySet()) {
            encodedParams.append(entry.getKey()).append('=').append(entry.getValue()).append('&');
        }
        int paramsCount = encodedParams.length();
        if (paramsCount != 0) {
            // Each pair ends with '&', so the final character is dropped to remove the trailing
            // separator.
            encodedParams.deleteCharAt(paramsCount - 1);
        }
        return encodedParams.toString();
    }

    /**
     * The map must not be null. An empty map yields "".
     */
    public static String encodeParameters(Map<String, String> encodeParams) {
        StringBuilder encodedParams = new StringBuilder();
        for (Map.Entry<String, String> encodedParamsEntry : encodeParams.entrySet()) {
            encodedParams.append(encodedParamsEntry.getKey()).append('=');
            encodedParams.append(encodedParamsEntry.getValue()).append('&');
        }
        int paramsCount = encodedParams.length();
        if (paramsCount != 0) {
            encodedParams.deleteCharAt(paramsCount - 1);
        }
        return encodedParams.toString();
    }

    /**
     * Joins the pairs in sorted or map order, URL-encoding both keys and values when needEncode is
     * set. Example: {b="x y", a="1"} sorted and encoded gives "a=1&b=x+y". Empty strings are left
     * as they are, and a null value is appended as the text "null".
     */
    public static String joinMapString_old(Map<String, String> params, boolean needSort, boolean needEncode) throws UnsupportedEncodingException {
        List<String> keys = new ArrayList<>(params.keySet());
        if (needSort) {
            Collections.sort(keys);
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < keys.size(); i++) {
            String key = keys.get(i);
            String value = params.get(key);
            if (needEncode) {
                if (!TextUtils.isEmpty(key)) {
                    key = URLEncoder.encode(key, "utf-8");
                }
                if (!TextUtils.isEmpty(value)) {
                    value = URLEncoder.encode(value, "utf-8");
                }
            }
            if (i == keys.size() - 1) {
                sb.append(key).append("=").append(value);
            } else {
                sb.append(key).append("=").append(value).append("&");
            }
        }
        return sb.toString();
    }

    /**
     * Only the values are encoded first, then the whole joined string is encoded again. So {a="x
     * y"} becomes "a=x+y", which is returned as "a%3Dx%2By".
     */
    public static String joinMapString_new(Map<String, String> params, boolean needSort, boolean needEncode) throws UnsupportedEncodingException {
        List<String> keys = new ArrayList<>(params.keySet());
        if (needSort) {
            Collections.sort(keys);
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < keys.size(); i++) {
            String key = keys.get(i);
            String value = params.get(key);
            if (needEncode && !TextUtils.isEmpty(value)) {
                value = URLEncoder.encode(value, "utf-8");
            }
            if (i == keys.size() - 1) {
                sb.append(key).append("=").append(value);
            } else {
                sb.append(key).append("=").append(value).append("&");
            }
        }
        return URLEncoder.encode(sb.toString(), "utf-8");
    }
}
