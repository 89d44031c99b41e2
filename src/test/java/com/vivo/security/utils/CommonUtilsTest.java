/*
 * Checks the request-parameter helpers of CommonUtils: turning a query string into a map, cutting
 * a URL at its query, joining a URL's own query with extra parameters, and joining a map sorted by
 * key with one or two rounds of URL encoding. Each test compares against maps built in argument
 * order by the local helper.
 */
package com.vivo.security.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CommonUtilsTest {

    /**
     * Builds a map from alternating key and value arguments, so it needs an even count;
     * LinkedHashMap keeps the pairs in argument order, which the equality checks and joins rely
     * on.
     */
    private static Map<String, String> map(String... pairs) {
        Map<String, String> map = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put(pairs[i], pairs[i + 1]);
        }
        return map;
    }

    @Test
    public void parseSplitsOnTheFirstEqualsAndStopsAtABarePair() {
        assertEquals(map("a", "1", "b", "k=v"), CommonUtils.parseRequestParams("a=1&b=k=v"));
        // A part with no equals sign ends the parse, so c=3 after it is never read; an empty
        // string gives null, not an empty map.
        assertEquals(map("a", "1"), CommonUtils.parseRequestParams("a=1&bare&c=3"));
        assertNull(CommonUtils.parseRequestParams(""));
    }

    @Test
    public void urlPartsAndEncodedParameters() {
        assertEquals("http://h/p", CommonUtils.getBaseUrl("http://h/p?x=1"));
        assertEquals("http://h/p", CommonUtils.getBaseUrl("http://h/p"));
        assertEquals("x=1&a=1&b=2", CommonUtils.encodeParameters("http://h/p?x=1", map("a", "1", "b", "2")));
        assertEquals("x=1", CommonUtils.encodeParameters("http://h/p?x=1", null));
        assertEquals("a=1", CommonUtils.encodeParameters("http://h/p", map("a", "1")));
        assertEquals("a=1&b=x y", CommonUtils.encodeParameters(map("a", "1", "b", "x y")));
    }

    @Test
    public void joinedMapsAreSortedAndEncodedOnceOrTwice() throws Exception {
        Map<String, String> params = new HashMap<>(map("b", "x y", "a&", "1", "c", ""));
        // The HashMap has no order, yet the keys come out sorted a%26, b, c; the second flag
        // decides whether the pairs are encoded.
        assertEquals("a%26=1&b=x+y&c=", CommonUtils.joinMapString_old(params, true, true));
        assertEquals("a&=1&b=x y&c=", CommonUtils.joinMapString_old(params, true, false));
        // The new join's expected result has the separators escaped as well, so the whole joined
        // string reads as one encoded value.
        assertEquals("a%26%3D1%26b%3Dx%2By%26c%3D", CommonUtils.joinMapString_new(params, true, true));
    }
}
