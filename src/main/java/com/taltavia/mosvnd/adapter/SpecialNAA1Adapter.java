/*
 * Binds ListView rows for NAA1ListActivity from maps of strings: sequence, item number and name,
 * unit, quantity, coefficient, checklist and a status whose value colours its own background.
 * Recycled rows reuse the ViewHolder kept in the view's tag, and each row's map is fetched through
 * the ListView's adapter at the given position. The checklist label and value are hidden when the
 * map holds the marker "@@@".
 */
package com.taltavia.mosvnd.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.taltavia.mosvnd.R;
import com.taltavia.mosvnd.utils.Utils;
import com.taltavia.mosvnd.wkmgt.NAA1ListActivity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SpecialNAA1Adapter extends SimpleAdapter {

    private int[] colors = new int[]{0x00FFFFFF,0x00edfdfe};
    private Context _context;
    private NAA1ListActivity _NAA1ListActivity;

    public SpecialNAA1Adapter(Context context, List<? extends Map<String, ?>> data,int resource, String[] from, int[] to) {
        super(context,data, resource, from, to);
        this._context = context;
        // The context must be a NAA1ListActivity or this cast throws ClassCastException.
        this._NAA1ListActivity = (NAA1ListActivity) context;
    }

    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {
        super.getView(position, convertView, parent);
        ViewHolder holder;

        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_naa1_wkmgt, null);
            holder = new ViewHolder();
            holder.txtSEQ        = convertView.findViewById(R.id.txtSEQ);
            holder.txtMTNO        = convertView.findViewById(R.id.txtMTNO);
            holder.txtMTNM    = convertView.findViewById(R.id.txtMTNM);
            holder.txtUN       = convertView.findViewById(R.id.txtUN);
            holder.txtQTY        = convertView.findViewById(R.id.txtQTY);
            holder.txtRVCOEF        = convertView.findViewById(R.id.txtRVCOEF);
            holder.txtMNTIT        = convertView.findViewById(R.id.txtMNTIT);
            holder.txtSTATUS        = convertView.findViewById(R.id.txtSTATUS);
            holder.lblQTY=convertView.findViewById(R.id.lblQTY);
            holder.lblRVCOEF=convertView.findViewById(R.id.lblRVCOEF);
            holder.lblMNTIT=convertView.findViewById(R.id.lblMNTIT);
            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();// 取出ViewHolder对象
        }

        ListView lv = (ListView) parent;// 这一解析到此必须对上述得到的parent进行强制转型为ListView类型
        // Keys SEQ, MTNO, MTNM_SHOW, UN, QTY, RVCOEF, MNTIT and STATUS must all be present with
        // non-null values, because toString is called on each; a missing one throws
        // NullPointerException.
        HashMap<String, String> map = (HashMap <String, String>)lv.getAdapter().getItem(position);
        holder.txtSEQ.setText(map.get("SEQ").toString());
        holder.txtMTNO.setText(map.get("MTNO").toString());
        // The name shown comes from the key MTNM_SHOW, not from a key named MTNM.
        holder.txtMTNM.setText(map.get("MTNM_SHOW").toString());
        holder.txtUN.setText(map.get("UN").toString());
        holder.txtQTY.setText(map.get("QTY").toString());
        holder.txtRVCOEF.setText(map.get("RVCOEF").toString());
        holder.txtMNTIT.setText(map.get("MNTIT").toString());

        String vSTATUS=map.get("STATUS").toString();
        holder.txtSTATUS.setText(vSTATUS);
        // 未施工 gives red, 施工中 gives yellow1, and 已完成 or 已上傳 gives green, applied to txtSTATUS only;
        // any other status sets no colour.
        if (Utils.isEqual(vSTATUS,"未施工")) {
            holder.txtSTATUS.setBackgroundColor(this._context.getResources().getColor(R.color.red, null));
        }
        if (Utils.isEqual(vSTATUS,"施工中")) {
            holder.txtSTATUS.setBackgroundColor(this._context.getResources().getColor(R.color.yellow1, null));
        }
        if (Utils.isEqual(vSTATUS,"已完成") || Utils.isEqual(vSTATUS,"已上傳")) {
            holder.txtSTATUS.setBackgroundColor(this._context.getResources().getColor(R.color.green, null));
        }

        // Label texts are written on every bind, not once at inflation.
        holder.lblQTY.setText("數量");
        holder.lblRVCOEF.setText("係數");
        holder.lblMNTIT.setText("檢查表");

        // Only the exact value "@@@" hides the checklist label and value, with INVISIBLE so they
        // keep their space; any other value, empty included, shows them, and both branches set
        // visibility so recycled rows are reset.
        if (Utils.isEqual(map.get("MNTIT").toString(),"@@@")) {
            holder.lblMNTIT.setVisibility(View.INVISIBLE);
            holder.txtMNTIT.setVisibility(View.INVISIBLE);
        }
        else{
            holder.lblMNTIT.setVisibility(View.VISIBLE);
            holder.txtMNTIT.setVisibility(View.VISIBLE);
        }


        return convertView;
    }

    /**
     * Holds the views found on first inflation so recycled rows skip findViewById.
     */
    class ViewHolder {
        TextView lblQTY,lblRVCOEF,lblMNTIT, txtSEQ, txtMTNO, txtMTNM, txtUN, txtQTY,txtRVCOEF,txtMNTIT,txtSTATUS;
    }
}
