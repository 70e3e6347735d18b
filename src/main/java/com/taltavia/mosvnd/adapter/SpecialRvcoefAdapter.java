/*
 * Binds coefficient rows through SimpleAdapter and keeps the user's picks in a map that outlives
 * the recycled row views. getView sets each CheckBox from whether the row's RVCOEFID is a key in
 * that map. A tap anywhere on the row flips the box and adds or removes the entry, which keeps the
 * map and the boxes in step. The caller reads the picks through getCheckBoxList.
 */
package com.taltavia.mosvnd.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.SimpleAdapter;

import com.taltavia.mosvnd.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * 修正係數勾選清單:checkBoxList以RVCOEFID為key,值為Vector[RVCOMT, RVCOEF]
 */
public class SpecialRvcoefAdapter extends SimpleAdapter {

    private final HashMap<String, Object> checkBoxList;

    public SpecialRvcoefAdapter(Context context, HashMap<String, Object> checked, ArrayList<HashMap<String, Object>> data,
                                int resource, String[] from, int[] to) {
        super(context, data, resource, from, to);
        // A shallow copy of the caller's picks, so taps change this map and not the one passed in;
        // a null argument starts with nothing picked.
        this.checkBoxList = checked == null ? new HashMap<String, Object>() : new HashMap<String, Object>(checked);
    }

    public HashMap<String, Object> getCheckBoxList() {
        return checkBoxList;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        final Map<String, Object> map = (Map<String, Object>) getItem(position);
        final String RVCOEFID = String.valueOf(map.get("RVCOEFID"));
        final CheckBox chkRVCOEF = view.findViewById(R.id.chkRVCOEF);
        // This is set on every call because convertView may carry a box that was checked for
        // another row.
        chkRVCOEF.setChecked(checkBoxList.containsKey(RVCOEFID));
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chkRVCOEF.toggle();
                if (chkRVCOEF.isChecked()) {
                    Vector<String> value = new Vector<String>();
                    value.add(String.valueOf(map.get("RVCOMT")));
                    value.add(String.valueOf(map.get("RVCOEF")));
                    checkBoxList.put(RVCOEFID, value);
                } else {
                    checkBoxList.remove(RVCOEFID);
                }
            }
        });
        return view;
    }
}
