/*
 * Tests MyService: onStartCommand is expected to return START_STICKY and store the backend's seven
 * notifications, all with status 0. After one is marked read and another removed, a later fetch
 * within a minute of looper time is expected to keep the read status and bring the removed entry
 * back unread.
 */
package com.dordatec.goltogel;

import static com.dordatec.goltogel.StandIn.idle;
import static org.junit.Assert.assertEquals;

import android.app.Service;
import android.content.Context;

import com.dordatec.goltogel.modul.Initialize;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class MyServiceTest {

    @Test
    public void storesBackendNotificationsUnreadAndKeepsTheirStatus() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        StandIn.serve();
        Context context = RuntimeEnvironment.getApplication();
        MyService service = Robolectric.buildService(MyService.class).create().get();
        assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 1));
        idle(100);
        JSONArray stored = new JSONArray(Initialize.getStorage(context, "dataNotification"));
        assertEquals(7, stored.length());
        for (int x = 0; x < stored.length(); x++) {
            assertEquals(0, stored.getJSONObject(x).getInt("status"));
        }

        // Index 0 is marked read and the seventh entry is removed, so the next fetch shows whether
        // it merges with what is stored instead of replacing it.
        stored.getJSONObject(0).put("status", 1);
        stored.remove(6);
        Initialize.setStorage(context, "dataNotification", stored.toString());
        // A minute of looper time is expected to include at least one more fetch from the backend.
        idle(60000);
        stored = new JSONArray(Initialize.getStorage(context, "dataNotification"));
        assertEquals(7, stored.length());
        assertEquals(1, stored.getJSONObject(0).getInt("status"));
        assertEquals(0, stored.getJSONObject(6).getInt("status"));
    }
}
