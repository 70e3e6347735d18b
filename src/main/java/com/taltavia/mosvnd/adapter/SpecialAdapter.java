/*
 * A SimpleAdapter subclass that adds nothing of its own: it passes the row maps, layout and
 * from/to binding straight to SimpleAdapter.
 */
package com.taltavia.mosvnd.adapter;

import android.content.Context;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 清單共用Adapter:依from/to將HashMap各欄位填入列的TextView
 */
public class SpecialAdapter extends SimpleAdapter {

    public SpecialAdapter(Context context, ArrayList<HashMap<String, Object>> data, int resource, String[] from, int[] to) {
        super(context, data, resource, from, to);
    }
}
