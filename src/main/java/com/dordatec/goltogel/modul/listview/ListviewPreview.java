/*
 * Wraps each JSON object of an array as a list item holding that object, the form
 * RecyclerViewAdapter takes.
 */
package com.dordatec.goltogel.modul.listview;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

public class ListviewPreview {
    public JSONObject jsonObject;

    public ListviewPreview(JSONObject jsonObject) {
        this.jsonObject = jsonObject;
    }

    public static ArrayList<ListviewPreview> fromJson(JSONArray jsonArray) {
        ArrayList<ListviewPreview> list = new ArrayList<>();
        for (int x = 0; x < jsonArray.length(); x++) {
            // optJSONObject returns null for non-object elements, which are skipped, so [{..}, 5,
            // {..}] yields two items.
            JSONObject obj = jsonArray.optJSONObject(x);
            if (obj != null) list.add(new ListviewPreview(obj));
        }
        return list;
    }
}
