/*
 * Shows two lists fed by the server on one screen: notifications paged five at a time, and a list
 * of pasaran results. onCreate wires the buttons, then posts requestData after 100 ms and
 * requestDataPasaran after 500 ms. Each request sends a POST through Ajax; when the first response
 * object has result 1, the data is stored and that RecyclerView is rebuilt with a new adapter.
 * Paging reads allInfoData through controlPageInfo, which copies one page into myData and toggles
 * the navigation buttons. Read state comes from the "dataNotification" storage entry: rows with
 * status 0 are highlighted, and onDestroy marks every stored entry as read.
 */
package com.dordatec.goltogel;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dordatec.goltogel.modul.Initialize;
import com.dordatec.goltogel.modul.listview.ListviewPreview;
import com.dordatec.goltogel.modul.recyclerView.RecyclerViewAdapter;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class InfoActivity extends AppCompatActivity {
    Button nextButton , lastButton , prevButton , firstButton;
    String TAG = "InfoActivity";
    /**
     * Full notification list from the last successful requestData; paging only reads from it and
     * never changes it.
     */
    JSONArray allInfoData = new JSONArray();
    /**
     * The visible page slice, emptied and refilled on every controlPageInfo call.
     */
    JSONArray myData = new JSONArray();
    /**
     * Collects pasaran rows across requests; its length doubles as the start offset sent to the
     * server.
     */
    JSONArray myDataPasaran = new JSONArray();
    /**
     * Page size. With 5 and 12 items, the pages start at indexes 0, 5 and 10.
     */
    int maxShowItemInfo = 5;
    /**
     * Index in allInfoData of the first row on the visible page. Every branch of controlPageInfo
     * keeps it a multiple of maxShowItemInfo.
     */
    int currentIndexItemInfo = 0;
    LinearLayout pageNumberView;
    ProgressBar progressBar , progressBarPasaran;
    RecyclerView recyclerView , recyclerViewPasaran;
    RecyclerViewAdapter mAdapter , mAdapterPasaran;
    public ArrayList<ListviewPreview> listviewPreview;
    public ArrayList<ListviewPreview> listviewPreviewPasaran;
    /**
     * Kept in fields so each error path can cancel its own request.
     */
    Ajax ajax , ajaxPasaran;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.info_activity);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.setTitle("Pemberitahuan");
        nextButton = findViewById(R.id.nextButton);
        lastButton = findViewById(R.id.lastButton);
        prevButton = findViewById(R.id.prevButton);
        firstButton = findViewById(R.id.firstButton);

        findViewById(R.id.notificationButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getBaseContext(), NotificationActivity.class);
                startActivity(intent);
            }
        });


        progressBar = findViewById(R.id.progressBar);
        recyclerView = findViewById(R.id.recyclerView);
        recyclerViewPasaran = findViewById(R.id.recyclerViewPasaran);
        progressBarPasaran = findViewById(R.id.progressBarPasaran);


        // Each navigation button passes the state code that controlPageInfo expects.
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                controlPageInfo(1);
            }
        });
        lastButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                controlPageInfo(2);
            }
        });
        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                controlPageInfo(-1);
            }
        });
        firstButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                controlPageInfo(-2);
            }
        });
        // Both loads are deferred on a Handler created on the main thread, so they run there after
        // onCreate returns: notifications first, pasaran results 400 ms later.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                requestData();
            }
        } , 100);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                requestDataPasaran();
            }
        } , 500);
    }

    void requestData(){
        try {
            String url = Initialize.ip_server + "admin/getDataNotif.php";
            JSONArray params = new JSONArray();
            JSONObject obj = new JSONObject();
            // The request body is a one-element array holding an object whose getDataNotif key is
            // set to draw.
            obj.put("getDataNotif" , "draw");

            params.put(obj);

            Ajax.TaskListener taskListener = new Ajax.TaskListener() {
                public void onFinished(JSONArray response) {
                    try {
                        progressBar.setVisibility(View.GONE);
                        Log.d(TAG, response.toString());
                        // The response must be an array whose first object carries result and, on
                        // success, data. A missing key throws and lands in the catch below.
                        int result = response.getJSONObject(0).getInt("result");
                        String message = response.getJSONObject(0).getString("msg");
                        // Only result 1 replaces allInfoData and jumps to the first page. Any
                        // other value keeps the previous list, with the progress bar already
                        // hidden.
                        if(result == 1){
                            allInfoData = response.getJSONObject(0).getJSONArray("data");
                            controlPageInfo(-2);
                        }

                    } catch (Exception error) {
                        error.printStackTrace();
                        // Parsing failures show the exception message as a toast and cancel the
                        // request handle.
                        Toast.makeText(
                                getBaseContext(),
                                error.getMessage()
                                , Toast.LENGTH_LONG).show();
                        ajax.cancel(true);
                    }

                }

            };
            ajax = new Ajax(url, "POST", params, taskListener);
            ajax.execute();
        } catch (Exception error) {
            error.printStackTrace();
        }

    }

    // state: 1 = next page, 2 = last page, -1 = previous page, -2 = first page
    void controlPageInfo(int state){
        // Rebuilds myData for the requested page and shows or hides prev/next. An exception, such
        // as a non-object entry, is swallowed: the index and buttons may already be changed, but
        // the list is not rebuilt.
        try {
            myData = new JSONArray();
            if(state == 1){
                // Moves forward one page. The loop checks bounds because the last page may be
                // short: with 12 items, index 10 yields only rows 10 and 11.
                currentIndexItemInfo += maxShowItemInfo;
                for (int index = currentIndexItemInfo; index< (currentIndexItemInfo+maxShowItemInfo); index++)
                {
                    if(index<allInfoData.length()){
                        myData.put(allInfoData.getJSONObject(index));
                    }
                }
                prevButton.setVisibility(View.VISIBLE);
                // Hides next once the following page would start at or past the end. At index 10
                // with 12 items, 15 >= 12.
                if((currentIndexItemInfo + maxShowItemInfo) >= allInfoData.length()){
                    nextButton.setVisibility(View.GONE);
                }
            }
            else if(state == 2){
                // Integer division rounds the last index down to its page start: 12 items give
                // 11/5*5 = 10, and 10 items give 9/5*5 = 5. An empty list gives -1/5 = 0 in Java,
                // so the index is 0 and no rows are shown.
                currentIndexItemInfo = (allInfoData.length() - 1) / maxShowItemInfo * maxShowItemInfo;
                for (int index = currentIndexItemInfo; index< allInfoData.length(); index++)
                {
                    myData.put(allInfoData.getJSONObject(index));
                }
                prevButton.setVisibility(currentIndexItemInfo > 0 ? View.VISIBLE : View.GONE);
                nextButton.setVisibility(View.GONE);
            }
            else if(state == -1){
                // Moves back one page. prev hides once the index reaches 0, and next is always
                // shown again.
                currentIndexItemInfo -= maxShowItemInfo;
                for (int index = currentIndexItemInfo; index< (currentIndexItemInfo+maxShowItemInfo); index++)
                {
                    if(index<allInfoData.length()){
                        myData.put(allInfoData.getJSONObject(index));
                    }
                }
                if((currentIndexItemInfo) <= 0){
                    prevButton.setVisibility(View.GONE);
                }
                nextButton.setVisibility(View.VISIBLE);
            }
            else if(state == -2){
                // Resets to the first page. next is shown only when there is more than one page,
                // e.g. 6 items with page size 5.
                currentIndexItemInfo = 0;
                for (int index = currentIndexItemInfo; index< (currentIndexItemInfo+maxShowItemInfo); index++)
                {
                    if(index<allInfoData.length()){
                        myData.put(allInfoData.getJSONObject(index));
                    }
                }
                prevButton.setVisibility(View.GONE);
                nextButton.setVisibility(allInfoData.length() > maxShowItemInfo ? View.VISIBLE : View.GONE);
            }
            // Every state change ends by building a new adapter over myData.
            initializeRecyclerView();
        }
        catch (Exception e){

        }
    }

    /**
     * Hides the main progress bar and replaces the adapter outright instead of updating the
     * existing one.
     */
    void initializeRecyclerView(){
        progressBar.setVisibility(View.GONE);
        listviewPreview = ListviewPreview.fromJson(myData);
        RecyclerViewAdapter.CustomMethod customMethod = new RecyclerViewAdapter.CustomMethod() {
            @Override
            public void onBindViewHolder(RecyclerViewAdapter.ViewHolder viewHolder, int position, final JSONObject jsonObject) {
                try {
                    View v = viewHolder.v;
                    // date_saved must match the pattern; Initialize turns the parsed Date into the
                    // label shown in dateTxt.
                    Date date = Initialize.StringToDate(jsonObject.getString("date_saved") , "yyyy-MM-dd HH:mm:ss");
                    String dateStatus = Initialize.getDateStatus(date);
                    TextView titleTxt = v.findViewById(R.id.titleTxt);
                    TextView dateTxt = v.findViewById(R.id.dateTxt);
                    TextView contentTxt = v.findViewById(R.id.contentTxt);
                    // Long content is cut to a single line that ends with an ellipsis.
                    contentTxt.setEllipsize(TextUtils.TruncateAt.END);
                    contentTxt.setMaxLines(1);

                    titleTxt.setText(jsonObject.getString("title"));
                    dateTxt.setText(dateStatus);
                    contentTxt.setText(jsonObject.getString("content"));

                    // Highlights a row only when its stored status is exactly 0. Unknown ids and
                    // empty storage return -1 and keep the default look.
                    if(getNotifStatus(jsonObject.getInt("id")) == 0){
                        v.setBackgroundColor(Color.parseColor("#2780b8"));
                        titleTxt.setTextColor(Color.parseColor("#ffffff"));
                        dateTxt.setTextColor(Color.parseColor("#ffffff"));
                        contentTxt.setTextColor(Color.parseColor("#ffffff"));
                    }
                    v.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(getBaseContext(), NotificationPreviewActivity.class);
                            // The whole row is passed as a JSON string in the "param" extra.
                            intent.putExtra("param" , jsonObject.toString());
                            startActivity(intent);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        mAdapter = new RecyclerViewAdapter(getBaseContext(), listviewPreview, R.layout.notification_view, customMethod);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getBaseContext());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(mAdapter);
    }

    /**
     * Looks up a notification's stored status by id and returns -1 when it cannot be found.
     */
    public int getNotifStatus(int id){
        try{
            JSONArray jsonArray = new JSONArray();
            // An empty stored string leaves the array empty, so the loop is skipped and -1 is
            // returned.
            if(!Initialize.getStorage(getBaseContext() , "dataNotification").equals(""))
                jsonArray = new JSONArray(
                        Initialize.getStorage(getBaseContext() , "dataNotification")
                );

            for (int x = 0; x< jsonArray.length(); x++){
                JSONObject obj = jsonArray.getJSONObject(x);
                // The first entry with a matching id wins; later duplicates are ignored.
                if(obj.getInt("id") == id){
                    return obj.getInt("status");
                }
            }
            return -1;
        }catch (Exception e){
            return -1;
        }
    }


    /**
     * Same build pattern as initializeRecyclerView, but over the accumulated pasaran rows and the
     * result_view layout.
     */
    void initializeRecyclerViewPasaran(){
        progressBarPasaran.setVisibility(View.GONE);
        listviewPreviewPasaran = ListviewPreview.fromJson(myDataPasaran);
        RecyclerViewAdapter.CustomMethod customMethod = new RecyclerViewAdapter.CustomMethod() {
            @Override
            public void onBindViewHolder(RecyclerViewAdapter.ViewHolder viewHolder, int position, final JSONObject jsonObject) {
                try {
                    View v = viewHolder.v;
                    Date dateObj = Initialize.StringToDate(jsonObject.getString("tanggal") , "yyyy-MM-dd");
                    // Builds "dd <month name> yyyy". The two-digit month is parsed and shifted to
                    // a zero-based index, so month 03 picks monthName[2].
                    String dateStatus = DateFormat.format("dd", dateObj) + " " +
                            Initialize.monthName[Integer.parseInt((String) DateFormat.format("MM", dateObj)) - 1]+" " +
                            DateFormat.format("yyyy", dateObj);

                    TextView jenis_pasaranTxt = v.findViewById(R.id.jenis_pasaranTxt);
                    TextView tanggalTxt = v.findViewById(R.id.tanggalTxt);
                    TextView resultTxt = v.findViewById(R.id.resultTxt);
                    TextView shioTxt = v.findViewById(R.id.shioTxt);
                    TextView keteranganTxt = v.findViewById(R.id.keteranganTxt);

                    // The market name is shown in upper case.
                    jenis_pasaranTxt.setText(jsonObject.getString("jenis_pasaran").toUpperCase());
                    tanggalTxt.setText(dateStatus);
                    resultTxt.setText(jsonObject.getString("result"));
                    shioTxt.setText(jsonObject.getString("shio"));
                    keteranganTxt.setText(jsonObject.getString("keterangan"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        mAdapterPasaran = new RecyclerViewAdapter(getBaseContext(), listviewPreviewPasaran, R.layout.result_view, customMethod);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getBaseContext());
        recyclerViewPasaran.setLayoutManager(mLayoutManager);
        recyclerViewPasaran.setItemAnimator(new DefaultItemAnimator());
        recyclerViewPasaran.setAdapter(mAdapterPasaran);
    }

    void requestDataPasaran(){
        try {
            String url = Initialize.ip_server + "admin/getDataPasaran.php";
            JSONArray params = new JSONArray();
            JSONObject obj = new JSONObject();
            // Sends the count of rows already held as the start offset. From onCreate this is 0,
            // because myDataPasaran starts empty.
            obj.put("start" , myDataPasaran.length());

            params.put(obj);

            Ajax.TaskListener taskListener = new Ajax.TaskListener() {
                public void onFinished(JSONArray response) {
                    try {
                        progressBarPasaran.setVisibility(View.GONE);
                        Log.d(TAG, response.toString());
                        int result = response.getJSONObject(0).getInt("result");
                        String message = response.getJSONObject(0).getString("msg");
                        // On result 1, each returned row is appended rather than replacing the
                        // list, so the rebuilt list shows everything loaded so far.
                        if(result == 1){
                            for (int i=0; i<response.getJSONObject(0).getJSONArray("data").length(); i++){
                                myDataPasaran.put(response.getJSONObject(0).getJSONArray("data").get(i));
                            }
                            initializeRecyclerViewPasaran();
                        }
                    } catch (Exception error) {
                        error.printStackTrace();
                        Toast.makeText(
                                getBaseContext(),
                                error.getMessage()
                                , Toast.LENGTH_LONG).show();
                        // Parsing failures show a toast and cancel this request's handle.
                        ajaxPasaran.cancel(true);
                    }

                }

            };
            ajaxPasaran = new Ajax(url, "POST", params, taskListener);
            ajaxPasaran.execute();
        } catch (Exception error) {
            error.printStackTrace();
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action-bar up arrow goes through onBackPressed. true is returned for every item, so
        // all selections count as handled.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
        }

        return true;
    }

    @Override
    public void onDestroy() {
        // When storage is not empty, every stored notification gets status 1 and isShown true.
        // Rows highlighted during this visit (status 0) therefore render normally the next time
        // getNotifStatus is checked.
        super.onDestroy();
        try {
            if (!Initialize.getStorage(getBaseContext(), "dataNotification").equals("")) {
                JSONArray arr = new JSONArray(
                        Initialize.getStorage(getBaseContext(), "dataNotification")
                );
                for (int i = 0; i < arr.length(); i++) {
                    arr.getJSONObject(i).put("status", 1);
                    arr.getJSONObject(i).put("isShown", true);
                }
                Initialize.setStorage(getBaseContext(), "dataNotification", arr.toString());
            }
        } catch (Exception e){
            // Malformed stored JSON is only printed, and storage is left unchanged.
            e.printStackTrace();
        }

    }

    @Override
    public void onBackPressed() {
        // Back only finishes this activity.
        finish();
    }

}
