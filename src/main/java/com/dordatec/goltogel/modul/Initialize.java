/*
 * Static settings and helpers: the backend base address, string storage in the private "goltogel"
 * preferences file, a running-service check, and date parsing with relative-age text. getStorage
 * and setStorage are the store MyService and NotificationActivity share for "dataNotification",
 * where an empty string means nothing has been saved.
 */
package com.dordatec.goltogel.modul;

import android.app.ActivityManager;
import android.content.Context;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Initialize {

    // alamat backend (getData.php, admin/...), diakhiri "/"
    public static String ip_server = "http://127.0.0.1:8080/";
    // halaman sebelum config dari backend diterima
    public static String webViewURL = ip_server;
    /**
     * Month names in calendar order, so index 0 is January.
     */
    public static String[] monthName = {"Januari", "Februari", "Maret", "April", "Mei", "Juni",
            "Juli", "Agustus", "September", "Oktober", "November", "Desember"};

    public static String getStorage(Context context, String key) {
        // A missing key returns "", which callers check before parsing JSON.
        return context.getSharedPreferences("goltogel", Context.MODE_PRIVATE).getString(key, "");
    }

    public static void setStorage(Context context, String key, String value) {
        // apply writes to disk in the background, but the new value is visible to the next
        // getStorage call at once.
        context.getSharedPreferences("goltogel", Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    public static boolean isMyServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            // Matches by fully qualified class name against the running services the system
            // reports.
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public static Date StringToDate(String date, String format) throws ParseException {
        // Locale.US keeps parsing independent of the device language; the device's default time
        // zone is assumed.
        return new SimpleDateFormat(format, Locale.US).parse(date);
    }

    public static String getDateStatus(Date date) {
        // Whole seconds elapsed, truncated; a future date gives a negative count and so "Baru
        // saja". E.g. 7,200 s gives "2 jam yang lalu" and 90,000 s gives "1 hari yang lalu".
        long seconds = (System.currentTimeMillis() - date.getTime()) / 1000;
        if (seconds < 60) return "Baru saja";
        if (seconds < 3600) return (seconds / 60) + " menit yang lalu";
        if (seconds < 86400) return (seconds / 3600) + " jam yang lalu";
        return (seconds / 86400) + " hari yang lalu";
    }
}
