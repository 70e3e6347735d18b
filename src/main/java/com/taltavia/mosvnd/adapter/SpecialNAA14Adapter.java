/*
 * Binds ListView rows for NAA14ListActivity from maps of strings: sequence, standard, part and
 * item, unit, check value and a status whose value sets its own background colour. Recycled rows
 * reuse the ViewHolder kept in the view's tag, and each row's map is fetched through the
 * ListView's adapter at the given position.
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
import com.taltavia.mosvnd.wkmgt.NAA14ListActivity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SpecialNAA14Adapter extends SimpleAdapter {

    private int[] colors = new int[]{0x00FFFFFF,0x00edfdfe};
    private Context _context;
    private NAA14ListActivity _NAA14ListActivity;

    public SpecialNAA14Adapter(Context context, List<? extends Map<String, ?>> data,int resource, String[] from, int[] to) {
        super(context,data, resource, from, to);
        this._context = context;
        // The context must be a NAA14ListActivity or this cast throws ClassCastException.
        this._NAA14ListActivity = (NAA14ListActivity) context;
    }

    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {
        super.getView(position, convertView, parent);
        ViewHolder holder;

        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_naa14_it, null);
            holder = new ViewHolder();
            holder.txtSEQ        = convertView.findViewById(R.id.txtSEQ);
            holder.txtSTD        = convertView.findViewById(R.id.txtSTD);
            holder.txtPARTNM_MNTIT    = convertView.findViewById(R.id.txtPARTNM_MNTIT);
            holder.txtUN       = convertView.findViewById(R.id.txtUN);
            holder.txtCHKRD        = convertView.findViewById(R.id.txtCHKRD);
            holder.txtSTATUS        = convertView.findViewById(R.id.txtSTATUS);
            holder.lblCHKRD=convertView.findViewById(R.id.lblCHKRD);
            holder.lblUN=convertView.findViewById(R.id.lblUN);
            holder.lblPARTNM_MNTIT=convertView.findViewById(R.id.lblPARTNM_MNTIT);
            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();// 取出ViewHolder对象
        }

        ListView lv = (ListView) parent;// 这一解析到此必须对上述得到的parent进行强制转型为ListView类型
        // Keys SEQ, STD, PARTNM_MNTIT, UN, CHKRD and STATUS must all be present with non-null
        // values, because toString is called on each; a missing one throws NullPointerException.
        HashMap<String, String> map = (HashMap <String, String>)lv.getAdapter().getItem(position);
        holder.txtSEQ.setText(map.get("SEQ").toString());
        holder.txtSTD.setText(map.get("STD").toString());
        holder.txtPARTNM_MNTIT.setText(map.get("PARTNM_MNTIT").toString());
        holder.txtUN.setText(map.get("UN").toString());
        holder.txtCHKRD.setText(map.get("CHKRD").toString());

        String vSTATUS=map.get("STATUS").toString();
        holder.txtSTATUS.setText(vSTATUS);
        // 未輸入 gives red and 已輸入 or 已上傳 gives green, applied to txtSTATUS only; any other status
        // sets no colour.
        if (Utils.isEqual(vSTATUS,"未輸入")) {
            holder.txtSTATUS.setBackgroundColor(this._context.getResources().getColor(R.color.red, null));
        }
        if (Utils.isEqual(vSTATUS,"已輸入") || Utils.isEqual(vSTATUS,"已上傳")) {
            holder.txtSTATUS.setBackgroundColor(this._context.getResources().getColor(R.color.green, null));
        }

        // Label texts are written on every bind, not once at inflation.
        holder.lblPARTNM_MNTIT.setText("部位及保養項目:");
        holder.lblCHKRD.setText("檢查值");
        holder.lblUN.setText("單位");

        // An empty PARTNM_MNTIT hides its label and value with INVISIBLE, so they keep their
        // space; both branches set visibility, so a recycled row that was hidden shows again when
        // the value is not empty.
        if (Utils.isEqual(map.get("PARTNM_MNTIT").toString(),"")) {
            holder.lblPARTNM_MNTIT.setVisibility(View.INVISIBLE);
            holder.txtPARTNM_MNTIT.setVisibility(View.INVISIBLE);
        }
        else{
            holder.lblPARTNM_MNTIT.setVisibility(View.VISIBLE);
            holder.txtPARTNM_MNTIT.setVisibility(View.VISIBLE);
        }


        return convertView;
    }

    class ViewHolder {
        TextView lblCHKRD,lblUN,lblPARTNM_MNTIT, txtSEQ, txtSTD, txtPARTNM_MNTIT, txtUN, txtCHKRD,txtSTATUS;
    }
}
