/*
 * The application object keeps process-wide state and the shared error log. onCreate stores the
 * application context, opens the database and builds a device description once per process.
 * makeLog and the static getters read that state. makeLog appends one entry per caught exception
 * to a single text file. Other classes, such as the receivers and messaging services, call it from
 * their catch blocks.
 */
package com.obtetia.android;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.multidex.MultiDexApplication;

import com.obtetia.android.database.AbstractTable;
import com.obtetia.android.entity.veiculos;
import com.obtetia.android.util.Permissions;
import com.obtetia.android.util.Preferences;
import com.obtetia.android.util._Path;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class App extends MultiDexApplication {

    private static final String className = "App";
    /**
     * Static holders let any screen hand an object or the selected vehicle to another without
     * extras. Each setter replaces the previous value.
     */
    static Object object;
    /**
     * Set in onCreate; until then makeLog has no context and logs nothing.
     */
    static Context context;
    static veiculos veiculo;
    /**
     * Built by appending in onCreate, so it starts with a separator, e.g. " | maker | product |
     * model | ...".
     */
    static String infoDevice = "";

    public static void setObject(Object value) {
        object = value;
    }

    public static Object getObject() {
        return object;
    }

    public static void setVeiculo(veiculos value) {
        veiculo = value;
    }

    public static veiculos getVeiculo() {
        return veiculo;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            context = getApplicationContext();
            // Opening the database at startup surfaces any creation failure here, where it is
            // logged, rather than later in a screen.
            new AbstractTable(context).getDB();
            infoDevice += " | " + Build.MANUFACTURER;
            infoDevice += " | " + Build.PRODUCT;
            infoDevice += " | " + Build.MODEL;
            infoDevice += " | " + Build.BOOTLOADER;
            infoDevice += " | " + Build.MANUFACTURER;
        } catch (Exception e) {
            makeLog(e, className, "oncreate", "");
        }
    }

    /**
     * Synchronized so that entries from threads logging at the same time are written one after the
     * other, not interleaved, in the shared file.
     */
    synchronized public static void makeLog(Exception e, String className, String method, String obs) {

        // Calls before onCreate are dropped silently rather than failing.
        if (context == null)
            return;

        // Without storage write permission nothing is logged and no exception escapes.
        if (!(Permissions.hasPermission(context, "android.permission.WRITE_EXTERNAL_STORAGE")))
            return;

        Preferences pref = new Preferences(context);
        // These defaults stand in the entry for any value the lookups below cannot supply.
        String imei = "Nao disponivel";
        String versionName = "Nao disponivel";
        int versionNumber = -1;
        String time = null;
        File file = null;
        String email = "Nao disponivel";
        String idAparelho = "-1";

        try {
            imei = pref.getString("imei");
            idAparelho = pref.getString("idAparelho");
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            versionNumber = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            // Timestamp in the device's local time, e.g. "2000-01-31 13:05:09".
            time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
            // Every call writes to this one fixed file name under the log directory.
            file = new File(new File(new _Path().getPathILog()), "68ea9732e72664583fe4d98bb21df573.txt");
        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
        }
        // Append mode, so entries from every call pile up in the same file. The try closes the
        // file even when a write throws, such as on a full storage.
        try (FileWriter fileWritter = new FileWriter(file, true);
             BufferedWriter bufferWritter = new BufferedWriter(fileWritter)) {

            // A blank gap and a dashed rule separate this entry from the previous one in the file.
            bufferWritter.write("\r\n\n\n");
            bufferWritter.write("------------------------------------------------------------------------------------------");
            bufferWritter.write("\r\n");
            bufferWritter.write("Data: " + time);
            bufferWritter.write("\r\n");
            bufferWritter.write("Imei: " + imei);
            bufferWritter.write("\r\n");
            bufferWritter.write("info device: " + infoDevice);
            bufferWritter.write("\r\n");
            bufferWritter.write("Origem: " + className + " -> " + method);
            bufferWritter.write("\r\n");
            bufferWritter.write("Version name: " + versionName);
            bufferWritter.write("\r\n");
            bufferWritter.write("Version number: " + versionNumber);
            bufferWritter.write("\r\n");
            bufferWritter.write("Email: " + email);
            bufferWritter.write("\r\n");
            bufferWritter.write("IdAparelho: " + idAparelho);
            bufferWritter.write("\r\n");
            bufferWritter.write("e.getClass(): " + e.getClass());
            bufferWritter.write("\r\n");
            bufferWritter.write("e.getLocalizedMessage(): " + e.getLocalizedMessage());
            bufferWritter.write("\r\n");
            bufferWritter.write("e.getMessage(): " + e.getMessage());
            bufferWritter.write("\r\n");
            bufferWritter.write("e.getStackTrace(): " + e.getStackTrace());
            bufferWritter.write("\r\n");
            bufferWritter.write("e.g etSuppressed (): " + e.getSuppressed());
            bufferWritter.write("\r\n");
            bufferWritter.write("e.toString(): " + e.toString());
            bufferWritter.write("\r\n");
            bufferWritter.write("DETALHES: " + e.toString());
            bufferWritter.write("\r\n");
            // One line per stack frame in "class | method | line" form, innermost call first.
            for (StackTraceElement st : e.getStackTrace()) {
                bufferWritter.write("\r\n" + st.getClassName().toString() + " | " + st.getMethodName() + " | " + st.getLineNumber());
            }


        } catch (Exception t) {
            t.printStackTrace();
        }
    }

}
