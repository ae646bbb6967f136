/*
 * Polls the backend for notifications while the service runs and merges them into the
 * "dataNotification" preference as one JSON array string. onStartCommand restarts a handler loop
 * in which requestRunnable sends the request and then reposts itself a minute later. The response
 * callback hands the "data" array to saveNotif, which appends only ids not already stored.
 * NotificationActivity reads the same stored string to build its list.
 */
package com.dordatec.goltogel;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.dordatec.goltogel.modul.Initialize;

import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

// menyimpan notifikasi dari backend ke "dataNotification", diperbarui tiap menit
public class MyService extends Service {
    String TAG = "MyService";
    Handler handler = new Handler();
    /**
     * Runs one request, then reposts itself 60 s later, so the loop continues until
     * removeCallbacks cancels it.
     */
    Runnable requestRunnable = new Runnable() {
        @Override
        public void run() {
            requestData();
            handler.postDelayed(this, 60000);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Started-only service: returning null means no client can bind to it.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Removing any pending run first keeps repeated start commands from stacking several
        // polling loops on the same handler.
        handler.removeCallbacks(requestRunnable);
        handler.post(requestRunnable);
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Stops the loop so no further request is posted after the service is gone.
        handler.removeCallbacks(requestRunnable);
        super.onDestroy();
    }

    void requestData() {
        try {
            String url = Initialize.ip_server + "admin/getDataNotif.php";
            JSONArray params = new JSONArray();
            params.put(new JSONObject().put("getDataNotif", "draw"));

            new Ajax(url, "POST", params, new Ajax.TaskListener() {
                public void onFinished(JSONArray response) {
                    try {
                        // Only a first element with result 1 is saved; other values are ignored,
                        // and a malformed response is logged.
                        if (response.getJSONObject(0).getInt("result") == 1) {
                            saveNotif(response.getJSONObject(0).getJSONArray("data"));
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "getDataNotif", e);
                    }
                }
            }).execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // notifikasi baru disimpan belum dibaca (status 0); yang sudah tersimpan tetap
    void saveNotif(JSONArray data) throws Exception {
        JSONArray stored = new JSONArray();
        // An empty string means nothing was stored yet, so the merge starts from an empty array
        // instead of parsing.
        if (!Initialize.getStorage(getBaseContext(), "dataNotification").equals("")) {
            stored = new JSONArray(Initialize.getStorage(getBaseContext(), "dataNotification"));
        }
        HashSet<Integer> ids = new HashSet<>();
        for (int x = 0; x < stored.length(); x++) {
            ids.add(stored.getJSONObject(x).getInt("id"));
        }
        for (int x = 0; x < data.length(); x++) {
            JSONObject notif = data.getJSONObject(x);
            // HashSet.add returns false for an id already seen, which also drops repeats within
            // one response; e.g. stored ids {3,5} and incoming 5,7,7 append only one 7, marked
            // status 0.
            if (ids.add(notif.getInt("id"))) {
                stored.put(notif.put("status", 0));
            }
        }
        // The whole merged array is rewritten each time; entries are never removed here, so the
        // stored list only grows.
        Initialize.setStorage(getBaseContext(), "dataNotification", stored.toString());
    }
}
