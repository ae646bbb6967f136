/*
 * Lists every notification stored under "dataNotification", reading the string once in onCreate
 * and wrapping each object through ListviewPreview.fromJson. Each row is inflated from
 * notification_view and filled by NotificationPreviewActivity.showNotification, so rows and the
 * detail screen render the same fields. Tapping a row sends that object as a JSON string in the
 * "param" extra to NotificationPreviewActivity. The list is built only in onCreate, so entries
 * MyService saves later appear only after the activity is recreated.
 */
package com.dordatec.goltogel;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dordatec.goltogel.modul.Initialize;
import com.dordatec.goltogel.modul.listview.ListviewPreview;
import com.dordatec.goltogel.modul.recyclerView.RecyclerViewAdapter;

import org.json.JSONArray;
import org.json.JSONObject;

// daftar semua notifikasi yang tersimpan
public class NotificationActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The RecyclerView is the whole content view, so this screen needs no layout file of its
        // own.
        RecyclerView recyclerView = new RecyclerView(this);
        setContentView(recyclerView);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.setTitle("Pemberitahuan");
        // Starts empty so a missing or unparsable stored value yields an empty list rather than a
        // crash.
        JSONArray data = new JSONArray();
        try {
            if (!Initialize.getStorage(getBaseContext(), "dataNotification").equals("")) {
                data = new JSONArray(Initialize.getStorage(getBaseContext(), "dataNotification"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        recyclerView.setLayoutManager(new LinearLayoutManager(getBaseContext()));
        recyclerView.setAdapter(new RecyclerViewAdapter(getBaseContext(), ListviewPreview.fromJson(data), R.layout.notification_view,
                new RecyclerViewAdapter.CustomMethod() {
                    @Override
                    public void onBindViewHolder(RecyclerViewAdapter.ViewHolder viewHolder, int position, final JSONObject jsonObject) {
                        try {
                            // If a field fails to parse, the row stays partly filled, the
                            // exception is printed and no click listener is set.
                            NotificationPreviewActivity.showNotification(viewHolder.v, jsonObject);
                            viewHolder.v.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Intent intent = new Intent(getBaseContext(), NotificationPreviewActivity.class);
                                    // Extras carry the object as a string; the preview screen
                                    // parses it back into JSON.
                                    intent.putExtra("param", jsonObject.toString());
                                    startActivity(intent);
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes this screen; every item is reported as handled by returning true.
        if (item.getItemId() == android.R.id.home) finish();
        return true;
    }
}
