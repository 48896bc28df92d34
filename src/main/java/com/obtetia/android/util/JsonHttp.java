package com.obtetia.android.util;

import com.obtetia.android.App;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * HTTP GET helper.
 */
public class JsonHttp {
    private static final String className = "JsonHttp";

    /**
     * GETs the link and returns the reply body as UTF-8 text, or null when the request fails.
     */
    public static String Execute(String link) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new java.net.URL(link).openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            if (conn.getResponseCode() >= 400)
                return null;
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            in.close();
            return new String(out.toByteArray(), "UTF-8");
        } catch (Exception e) {
            App.makeLog(e, className, "Execute", link);
            return null;
        } finally {
            if (conn != null)
                conn.disconnect();
        }
    }
}
