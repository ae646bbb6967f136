/*
 * Tests InfoActivity's paged notification list, its market result list and its leaving behaviour,
 * as well as NotificationActivity, NotificationPreviewActivity and Initialize.getDateStatus.
 * Before each test, the AsyncTask executor is made direct and StandIn.serve() points
 * Initialize.ip_server at the shared local backend process. Two notifications are also stored: id
 * 1 unread (status 0) and id 2 read. Rows come from row(), which creates and binds a holder
 * through the list's own adapter, so clicks on a row reach the adapter's listener. The paging
 * checks imply seven notifications in all, five on the first page and two on the last.
 */
package com.dordatec.goltogel;

import static com.dordatec.goltogel.StandIn.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dordatec.goltogel.modul.Initialize;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class InfoActivityTest {
    /**
     * A fresh instance is created for each test, so context is the application of that test's
     * Robolectric environment.
     */
    Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        StandIn.serve();
        // Notifications are kept as one JSON string under "dataNotification"; the status of each
        // entry decides the row backgrounds that notificationsPageFiveAtATime asserts.
        Initialize.setStorage(context, "dataNotification",
                "[{\"id\":1,\"status\":0,\"title\":\"Selamat datang\",\"content\":\"Isi pertama\",\"date_saved\":\"2024-02-01 08:00:00\"},"
                        + "{\"id\":2,\"status\":1,\"title\":\"Jadwal Sydney\",\"content\":\"Isi kedua\",\"date_saved\":\"2024-02-01 09:30:00\"}]");
    }

    // the row the list shows at that position, made and bound by the list's own adapter
    static View row(RecyclerView recyclerView, int position) {
        // View type 0 is passed for every row, so this works only while the adapter has a single
        // row layout.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(recyclerView, 0);
        adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * idle(600) gives the requests started at creation time their looper turns to deliver
     * notifications and market results.
     */
    static InfoActivity open() {
        InfoActivity activity = Robolectric.buildActivity(InfoActivity.class).setup().get();
        idle(600);
        return activity;
    }

    @Test
    public void notificationsPageFiveAtATime() throws Exception {
        InfoActivity activity = open();
        assertEquals(5, activity.mAdapter.getItemCount());
        assertEquals(View.GONE, activity.prevButton.getVisibility());
        View first = row(activity.recyclerView, 0);
        assertEquals("Selamat datang", text(first, R.id.titleTxt));
        // An unread row is expected to get a #2780b8 background, while the read row at position 1
        // has none.
        assertEquals(Color.parseColor("#2780b8"), ((ColorDrawable) first.getBackground()).getColor());
        assertNull(row(activity.recyclerView, 1).getBackground());
        first.performClick();
        Intent preview = shadowOf(activity).getNextStartedActivity();
        assertEquals(NotificationPreviewActivity.class.getName(), preview.getComponent().getClassName());
        // The preview receives the clicked row's whole JSON object as a string in the "param"
        // extra.
        assertEquals(1, new JSONObject(preview.getStringExtra("param")).getInt("id"));

        // Page two holds ids 6 and 7, so it shows two rows, next hides and prev shows.
        activity.nextButton.performClick();
        assertEquals(2, activity.mAdapter.getItemCount());
        assertEquals(6, activity.myData.getJSONObject(0).getInt("id"));
        assertEquals(View.GONE, activity.nextButton.getVisibility());
        assertEquals(View.VISIBLE, activity.prevButton.getVisibility());
        activity.prevButton.performClick();
        assertEquals(1, activity.myData.getJSONObject(0).getInt("id"));
        assertEquals(View.GONE, activity.prevButton.getVisibility());
        assertEquals(View.VISIBLE, activity.nextButton.getVisibility());
        activity.lastButton.performClick();
        assertEquals(2, activity.mAdapter.getItemCount());
        activity.firstButton.performClick();
        assertEquals(5, activity.mAdapter.getItemCount());

        // Cutting the list to exactly five checks the boundary: 5 items at 5 per page give one
        // page, so next hides and "last" stays on that page with prev hidden.
        JSONArray five = new JSONArray();
        for (int x = 0; x < 5; x++) five.put(activity.allInfoData.get(x));
        activity.allInfoData = five;
        activity.firstButton.performClick();
        assertEquals(View.GONE, activity.nextButton.getVisibility());
        activity.lastButton.performClick();
        assertEquals(5, activity.mAdapter.getItemCount());
        assertEquals(View.GONE, activity.prevButton.getVisibility());
    }

    @Test
    public void marketResultsShowEachField() {
        InfoActivity activity = open();
        // Ten rows matches the ten-row page that Backend serves when no start field is sent.
        assertEquals(10, activity.mAdapterPasaran.getItemCount());
        View first = row(activity.recyclerViewPasaran, 0);
        assertEquals("HONGKONG", text(first, R.id.jenis_pasaranTxt));
        // The date is expected as the day, an Indonesian month name and the year.
        assertEquals("03 Februari 2024", text(first, R.id.tanggalTxt));
        assertEquals("4821", text(first, R.id.resultTxt));
        assertEquals("Naga", text(first, R.id.shioTxt));
        assertEquals("Result resmi Hongkong", text(first, R.id.keteranganTxt));
    }

    @Test
    public void leavingMarksEveryNotificationRead() throws Exception {
        // No idle here: the test expects pause, stop and destroy to rewrite every stored
        // notification with status 1 and isShown true.
        ActivityController<InfoActivity> controller = Robolectric.buildActivity(InfoActivity.class).setup();
        controller.pause().stop().destroy();
        JSONArray stored = new JSONArray(Initialize.getStorage(context, "dataNotification"));
        for (int x = 0; x < stored.length(); x++) {
            assertEquals(1, stored.getJSONObject(x).getInt("status"));
            assertTrue(stored.getJSONObject(x).getBoolean("isShown"));
        }
    }

    @Test
    public void notificationListOpensPreviews() throws Exception {
        InfoActivity info = open();
        info.findViewById(R.id.notificationButton).performClick();
        Intent intent = shadowOf(info).getNextStartedActivity();
        assertEquals(NotificationActivity.class.getName(), intent.getComponent().getClassName());

        NotificationActivity activity = Robolectric.buildActivity(NotificationActivity.class, intent).setup().get();
        // NotificationActivity's content root holds the list as its first child, so the list is
        // found without an id.
        RecyclerView list = (RecyclerView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(2, list.getAdapter().getItemCount());
        View second = row(list, 1);
        assertEquals("Jadwal Sydney", text(second, R.id.titleTxt));
        second.performClick();
        Intent preview = shadowOf(activity).getNextStartedActivity();
        assertEquals(NotificationPreviewActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals(2, new JSONObject(preview.getStringExtra("param")).getInt("id"));
    }

    @Test
    public void previewShowsWholeNotification() throws Exception {
        String content = "Result Singapore keluar pukul 17:45 WIB, kecuali Selasa dan Jumat. Pantau terus menu Info.";
        // Locale.US keeps the digits ASCII in the yyyy-MM-dd HH:mm:ss form used by date_saved; a
        // time three hours back is expected to read "3 jam yang lalu".
        String threeHoursAgo = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(System.currentTimeMillis() - 3 * 3600 * 1000));
        Intent intent = new Intent(context, NotificationPreviewActivity.class)
                .putExtra("param", new JSONObject().put("id", 3).put("title", "Jadwal Singapore").put("content", content).put("date_saved", threeHoursAgo).toString());
        Activity activity = Robolectric.buildActivity(NotificationPreviewActivity.class, intent).setup().get();
        View view = activity.findViewById(android.R.id.content);
        assertEquals("Jadwal Singapore", text(view, R.id.titleTxt));
        assertEquals("3 jam yang lalu", text(view, R.id.dateTxt));
        assertEquals(content, text(view, R.id.contentTxt));
        // Choosing the home menu item is expected to finish the preview.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void dateStatusInIndonesianWords() {
        long now = System.currentTimeMillis();
        // Worked cases: 20 seconds gives "Baru saja", 5 minutes gives a count in minutes, and 50
        // hours gives "2 hari", so whole days are counted and 50/24 rounds down to 2.
        assertEquals("Baru saja", Initialize.getDateStatus(new Date(now - 20 * 1000)));
        assertEquals("5 menit yang lalu", Initialize.getDateStatus(new Date(now - 5 * 60 * 1000)));
        assertEquals("2 hari yang lalu", Initialize.getDateStatus(new Date(now - 50 * 3600 * 1000)));
    }
}
