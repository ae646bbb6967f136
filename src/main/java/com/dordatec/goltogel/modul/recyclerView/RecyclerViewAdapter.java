/*
 * Generic adapter that inflates one given layout for every row and leaves all binding to a
 * CustomMethod callback. The callback receives the row's ViewHolder, its position and the JSON
 * object of the ListviewPreview at that position. The list is kept by reference, so callers that
 * change it must notify the adapter themselves.
 */
package com.dordatec.goltogel.modul.recyclerView;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.dordatec.goltogel.modul.listview.ListviewPreview;

import org.json.JSONObject;

import java.util.ArrayList;

public class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerViewAdapter.ViewHolder> {

    /**
     * Fills one row; it receives the raw JSON so each screen decides which fields to show.
     */
    public interface CustomMethod {
        void onBindViewHolder(ViewHolder viewHolder, int position, JSONObject jsonObject);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * Root of the inflated row, exposed so callbacks can find child views and set listeners.
         */
        public View v;

        public ViewHolder(View v) {
            super(v);
            this.v = v;
        }
    }

    Context context;
    ArrayList<ListviewPreview> listviewPreview;
    int layout;
    CustomMethod customMethod;

    public RecyclerViewAdapter(Context context, ArrayList<ListviewPreview> listviewPreview, int layout, CustomMethod customMethod) {
        this.context = context;
        this.listviewPreview = listviewPreview;
        this.layout = layout;
        this.customMethod = customMethod;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing false for attachToRoot lets RecyclerView attach the row itself, while parent
        // still supplies the layout params.
        return new ViewHolder(LayoutInflater.from(context).inflate(layout, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        customMethod.onBindViewHolder(holder, position, listviewPreview.get(position).jsonObject);
    }

    @Override
    public int getItemCount() {
        return listviewPreview.size();
    }
}
