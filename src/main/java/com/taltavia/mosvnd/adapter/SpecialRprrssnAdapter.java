/*
 * Extends SpecialAdapter with no overrides, so rows bind exactly as SimpleAdapter binds each from
 * key into its to view.
 */
package com.taltavia.mosvnd.adapter;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 修復單清單Adapter(照片數PHOTOCNT為Integer,以文字顯示)
 */
public class SpecialRprrssnAdapter extends SpecialAdapter {

    public SpecialRprrssnAdapter(Context context, ArrayList<HashMap<String, Object>> data, int resource, String[] from, int[] to) {
        super(context, data, resource, from, to);
    }
}
