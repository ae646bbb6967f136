/*
 * Shows one notification received as a JSON string in the "param" extra, and provides
 * showNotification, the static binder that NotificationActivity also uses for its rows. The same
 * notification_view layout serves both as this screen and as each list row.
 */
package com.dordatec.goltogel;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.dordatec.goltogel.modul.Initialize;

import org.json.JSONObject;

public class NotificationPreviewActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notification_view);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.setTitle("Pemberitahuan");
        try {
            // The content root lets showNotification find the title, date and content views; a
            // missing or invalid extra is caught, leaving the screen unfilled.
            showNotification(findViewById(android.R.id.content), new JSONObject(getIntent().getStringExtra("param")));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // isi judul, tanggal dan konten notifikasi ke view notification_view
    static void showNotification(View v, JSONObject jsonObject) throws Exception {
        ((TextView) v.findViewById(R.id.titleTxt)).setText(jsonObject.getString("title"));
        ((TextView) v.findViewById(R.id.dateTxt)).setText(Initialize.getDateStatus(
                Initialize.StringToDate(jsonObject.getString("date_saved"), "yyyy-MM-dd HH:mm:ss")));
        ((TextView) v.findViewById(R.id.contentTxt)).setText(jsonObject.getString("content"));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes this screen; every item is reported as handled.
        if (item.getItemId() == android.R.id.home) finish();
        return true;
    }
}
