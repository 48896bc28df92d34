package com.obtetia.android.util;

import com.obtetia.android.App;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URLEncoder;

/**
 * Builds query strings from entity objects.
 */
public class URL {

    /**
     * The object's public non-null fields as "?name=value&name2=value2", values URL-encoded.
     */
    public static String ObjectToUrl(Object o) {
        StringBuilder sb = new StringBuilder();
        try {
            for (Field f : o.getClass().getFields()) {
                if (Modifier.isStatic(f.getModifiers()))
                    continue;
                Object value = f.get(o);
                if (value == null)
                    continue;
                sb.append(sb.length() == 0 ? "?" : "&");
                sb.append(f.getName()).append("=").append(URLEncoder.encode(String.valueOf(value), "UTF-8"));
            }
        } catch (Exception e) {
            App.makeLog(e, "URL", "ObjectToUrl", "ObjectToUrl");
        }
        return sb.toString();
    }
}
