/*
 * Builds a URL query string from an ordered list of HttpParam pairs.
 */
package com.zalsabex.sdk.helper;

import com.zalsabex.sdk.networking.HttpParam;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

public final class StringUtils {
    private StringUtils() {
    }

    /** "?k=v&k2=v2" with URL-encoded names and values; "" for no parameters. */
    public static String httpParamsToString(List<HttpParam> params) throws UnsupportedEncodingException {
        StringBuilder builder = new StringBuilder();
        for (HttpParam param : params) {
            // The builder is empty only before the first pair, so that pair gets '?' and later
            // ones get '&'. For example, [("a","x y"),("b",null)] gives "?a=x+y&b=".
            builder.append(builder.length() == 0 ? '?' : '&')
                    .append(URLEncoder.encode(param.name, "UTF-8"))
                    .append('=')
                    .append(URLEncoder.encode(param.value == null ? "" : param.value, "UTF-8"));
        }
        return builder.toString();
    }
}
