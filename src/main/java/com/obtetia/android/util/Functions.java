package com.obtetia.android.util;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.telephony.TelephonyManager;

import com.obtetia.android.App;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

/**
 * Small static helpers used across the app.
 */
public class Functions {
    private static final String className = "Functions";

    /**
     * Lowercase hex MD5 of the UTF-8 bytes of the text, as the backends compare it.
     */
    public static String md5(String text) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digest = md.digest(text.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            App.makeLog(e, className, "md5", "md5");
            return null;
        }
    }

    /**
     * Now as "yyyy-MM-dd HH:mm:ss".
     */
    public static String getDatetime() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    public static String UUIDRandon() {
        return UUID.randomUUID().toString();
    }

    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        try {
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (serviceClass.getName().equals(service.service.getClassName())) {
                    return true;
                }
            }
        } catch (Exception e) {
            App.makeLog(e, className, "isServiceRunning", "isServiceRunning");
        }
        return false;
    }

    /**
     * The device id when READ_PHONE_STATE is granted and the system gives one, else "Nao disponivel".
     * Never null and never throws (newer systems throw SecurityException here).
     */
    public static String getIMEI(Context context) {
        String imei = null;
        try {
            if (Permissions.hasPermission(context, Manifest.permission.READ_PHONE_STATE)) {
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                if (tm != null)
                    imei = tm.getDeviceId();
            }
        } catch (Exception e) {
            App.makeLog(e, className, "getIMEI", "getIMEI");
        }
        return (imei == null || imei.isEmpty()) ? "Nao disponivel" : imei;
    }
}
