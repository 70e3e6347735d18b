/*
 * Binds ListView rows for CntrnoRvsnoListActivity from maps of strings: each row shows seven label
 * and value pairs plus a status, and the status picks a background colour for the status layout. A
 * view is inflated only when no recycled one is given, and its TextViews are cached in a
 * ViewHolder stored as the view's tag. Row data is read back through the ListView's own adapter at
 * the given position.
 */
package com.taltavia.mosvnd.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.taltavia.mosvnd.R;
import com.taltavia.mosvnd.utils.Utils;
import com.taltavia.mosvnd.wkmgt.CntrnoRvsnoListActivity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SpecialCntrnoRprrssnAdapter extends SimpleAdapter {

    private int[] colors = new int[]{0x00FFFFFF,0x00edfdfe};
    private Context _context;
    private CntrnoRvsnoListActivity _RprrssnListActivity;

    public SpecialCntrnoRprrssnAdapter(Context context, List<? extends Map<String, ?>> data,int resource, String[] from, int[] to) {
        super(context,data, resource, from, to);
        this._context = context;
        // The context must be a CntrnoRvsnoListActivity or this cast throws ClassCastException.
        this._RprrssnListActivity = (CntrnoRvsnoListActivity) context;
    }

    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {
        super.getView(position, convertView, parent);
        ViewHolder holder;

        // Only a fresh row is inflated and searched; a recycled convertView already carries its
        // holder in the tag set below.
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_cntrno_rvsno_wkmgt, null);
            holder = new ViewHolder();
            holder.lblRVSNO        = convertView.findViewById(R.id.lblRVSNO);
            holder.lblEQNO_EQNM    = convertView.findViewById(R.id.lblEQNO_EQNM);
            holder.lblCREDAT       = convertView.findViewById(R.id.lblCREDAT);
            holder.lblPRODAT       = convertView.findViewById(R.id.lblPRODAT);
            holder.lblRVSNM        = convertView.findViewById(R.id.lblRVSNM);
            holder.lblMNTDP        = convertView.findViewById(R.id.lblMNTDP);
            holder.lblMNTEMPNM     = convertView.findViewById(R.id.lblMNTEMPNM);

            holder.txtRVSNO        = convertView.findViewById(R.id.txtRVSNO);
            holder.txtEQNO_EQNM    = convertView.findViewById(R.id.txtEQNO_EQNM);
            holder.txtCREDAT       = convertView.findViewById(R.id.txtCREDAT);
            holder.txtPRODAT       = convertView.findViewById(R.id.txtPRODAT);
            holder.txtRVSNM        = convertView.findViewById(R.id.txtRVSNM);
            holder.txtMNTDP        = convertView.findViewById(R.id.txtMNTDP);
            holder.txtMNTEMPNM     = convertView.findViewById(R.id.txtMNTEMPNM);
            holder.txtSTATUS       = convertView.findViewById(R.id.txtSTATUS);

            holder.laySTATUS       = convertView.findViewById(R.id.laySTATUS);

            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();// 取出ViewHolder对象
        }

        // The parent must be the ListView itself, and the item it returns for this position must
        // be a HashMap of strings.
        ListView lv = (ListView) parent;// 这一解析到此必须对上述得到的parent进行强制转型为ListView类型
        HashMap<String, String> map = (HashMap <String, String>)lv.getAdapter().getItem(position);

        // Every key read below must be present with a non-null value, since toString is called on
        // each result; a missing key throws NullPointerException.
        holder.lblRVSNO.setText(map.get("LBLRVSNO").toString());
        holder.lblEQNO_EQNM.setText(map.get("LBLEQNO_EQNM").toString());
        holder.lblCREDAT.setText(map.get("LBLCREDAT").toString());
        holder.lblPRODAT.setText(map.get("LBLPRODAT").toString());
        holder.lblRVSNM.setText(map.get("LBLRVSNM").toString());
        // The label for MNTDP comes from the key "LABLMNTDP", while its value comes from
        // "MNTCO_MNTDP".
        holder.lblMNTDP.setText(map.get("LABLMNTDP").toString());
        holder.lblMNTEMPNM.setText(map.get("LBLMNTEMPNM").toString());


        holder.txtRVSNO.setText(map.get("RVSNO").toString());
        holder.txtEQNO_EQNM.setText(map.get("EQNO_EQNM").toString());
        holder.txtCREDAT.setText(map.get("CREDAT").toString());
        holder.txtPRODAT.setText(map.get("PRODAT").toString());
        holder.txtRVSNM.setText(map.get("RVSNM").toString());
        holder.txtMNTDP.setText(map.get("MNTCO_MNTDP").toString());
        holder.txtMNTEMPNM.setText(map.get("MNTEMPNM").toString());
        // A status matching none of the tests below sets no colour on laySTATUS.
        String vSTATUS=(map.get("STATUS").toString());
        holder.txtSTATUS.setText(vSTATUS);

        // Status colours: 未施工 is red, 施工中 is yellow1, and 已完工, 已完成 or 已上傳完成 is green. The
        // colour goes on the whole laySTATUS layout.
        if (Utils.isEqual(vSTATUS,"未施工")) {
            holder.laySTATUS.setBackgroundColor(this._context.getResources().getColor(R.color.red, null));
        }
        if (Utils.isEqual(vSTATUS,"施工中")) {
            holder.laySTATUS.setBackgroundColor(this._context.getResources().getColor(R.color.yellow1, null));
        }
        if (Utils.isEqual(vSTATUS,"已完工") || Utils.isEqual(vSTATUS,"已完成") || Utils.isEqual(vSTATUS,"已上傳完成")) {
            holder.laySTATUS.setBackgroundColor(this._context.getResources().getColor(R.color.green, null));
        }
        return convertView;
    }

    /**
     * Holds the views found on first inflation so recycled rows skip findViewById.
     */
    class ViewHolder {
        TextView lblRVSNO, lblEQNO_EQNM, lblCREDAT, lblPRODAT, lblRVSNM, lblMNTDP,lblMNTEMPNM;
        TextView txtRVSNO, txtEQNO_EQNM, txtCREDAT, txtPRODAT, txtRVSNM, txtMNTDP,txtMNTEMPNM,txtSTATUS;
        LinearLayout laySTATUS;
    }
}
