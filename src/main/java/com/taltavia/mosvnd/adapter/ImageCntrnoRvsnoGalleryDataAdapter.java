/*
 * Shows a list of photo records as RecyclerView cards and lets the user view, delete or re-assign
 * each one. Each card shows the image read from disk, preferring the thumbnail and optionally
 * DES3-decrypting it, plus a caption built from the record's class and item names. The constructor
 * needs an ImageGalleryActivity, whose application object supplies the writable SQLite database,
 * file-naming settings and the current RVSNO filter values. A card click stores its record in the
 * shared _TXD000NAA13Vo field, which the dialog callbacks read later. Image taps open
 * ShowImageActivity, delete asks for confirmation, and edit writes a picked NA012 repair item and
 * class radio back with an UPDATE; after a delete or update, initData() reloads the gallery.
 */
package com.taltavia.mosvnd.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.StrictMode;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.taltavia.mosvnd.R;
import com.taltavia.mosvnd.camera.ImageGalleryActivity;
import com.taltavia.mosvnd.utils.AppApplication;
import com.taltavia.mosvnd.utils.ButtonUtils;
import com.taltavia.mosvnd.utils.DES3Utils;
import com.taltavia.mosvnd.utils.Utils;
import com.taltavia.mosvnd.vo.TXD000NAA13Vo;
import com.taltavia.mosvnd.wkmgt.ShowImageActivity;
import com.tamsiree.rxkit.RxFileTool;
import com.tamsiree.rxkit.view.RxToast;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The edit-dialog fields below belong to the adapter, not to a holder, so they always refer to the
 * dialog opened most recently from any card.
 */
public class ImageCntrnoRvsnoGalleryDataAdapter extends RecyclerView.Adapter<ImageCntrnoRvsnoGalleryDataAdapter.ViewHolder> {
    private Context context;
    /**
     * The same object as context, cast once, giving access to the application object and to
     * initData() for reloads.
     */
    private ImageGalleryActivity _ImageGalleryActivity;

    private ArrayList<TXD000NAA13Vo> TXD000NAA13List;

    /**
     * The record of the card clicked last. The delete and OK callbacks run later and read this
     * field, so onClick must set it before any dialog opens.
     */
    private TXD000NAA13Vo _TXD000NAA13Vo;

    private SQLiteDatabase _sqldb;

    private TextView txtSHOWMTDATA;

    /**
     * Rows for the repair-item picker. getNA012List replaces this with a new list on each call,
     * and it stays null until the first edit dialog opens.
     */
    private ArrayList<HashMap<String, Object>> _list_in_data = null;

    /**
     * The repair item chosen in the open edit dialog. It is seeded from the record, replaced by a
     * list tap and written to the row by the OK handler.
     */
    private String _MTNO, _MTNM, _UN;

    private EditText editKey, editCOMT;
    private RadioButton radioKDCLASS_A, radioKDCLASS_B, radioKDCLASS_C;
    private ListView item_listView;

    private AlertDialog _dialog;

    public ImageCntrnoRvsnoGalleryDataAdapter(Context context, ArrayList<TXD000NAA13Vo> TXD000NAA13List) {
        this.context = context;
        this.TXD000NAA13List = TXD000NAA13List;

        // The cast throws ClassCastException for any other Context, so the adapter works only
        // inside that activity.
        _ImageGalleryActivity = (ImageGalleryActivity) context;
        // One handle, held for the adapter's lifetime; every query, update and delete in this file
        // goes through it.
        _sqldb = _ImageGalleryActivity._AppApplication._databse.getWritableDatabase();

        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        // setVmPolicy replaces the VM policy for the whole process, not just for this adapter.
        StrictMode.setVmPolicy(builder.build());
        builder.detectFileUriExposure();

        // Keeps the soft keyboard hidden when the gallery window gains focus.
        _ImageGalleryActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passes false so the view is not attached here; RecyclerView adds it itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.image_layout, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int i) {
        //將資料加到viewHolder中
        try {
            byte[] data;

            // The thumbnail path is folder + "/" + thumbnail prefix + "_" + file name. For
            // example, folder "/p", prefix "thumb" and name "a.jpg" give "/p/thumb_a.jpg". The
            // full image is used only when this file is absent.
            String file_thumbnail = TXD000NAA13List.get(i).getACGPEEPATH() + "/" + _ImageGalleryActivity._AppApplication._IMAGES_THUMBNAIL_NAME + "_" + TXD000NAA13List.get(i).getACGPEENM();
            if (RxFileTool.isFile(file_thumbnail)) {
                data = RxFileTool.readFile2Bytes(file_thumbnail);
            } else {
                String file_Name = TXD000NAA13List.get(i).getACGPEEPATH() + "/" + TXD000NAA13List.get(i).getACGPEENM();
                //判斷檔案存不存在
                if (RxFileTool.isFile(file_Name)) {
                    data = RxFileTool.readFile2Bytes(file_Name);
                } else {
                    // When neither file exists, data stays null and is still handed to the steps
                    // below.
                    data = null;
                }
            }

            // When the application flag is set, the bytes go through DES3Utils.decryptMode before
            // Glide sees them, whichever of the two files was read.
            if (_ImageGalleryActivity._AppApplication._IMAGES_DES3_ENCRYPT) {
                data = DES3Utils.decryptMode(data);
            }

            // Glide decodes the image straight from the byte array, so no file URI is exposed to
            // it.
            Glide.with(context).load(data).into(viewHolder.img);

            String KDCLASSNM = TXD000NAA13List.get(i).getKDCLASSNM();
            String MTNM = TXD000NAA13List.get(i).getMTNM();
            String ULMK = TXD000NAA13List.get(i).getULMK();//上傳註記(Y-已上傳)

            String prtMsg = "";
            // A null ULMK counts as not uploaded.
            if ("Y".equalsIgnoreCase(ULMK)) {
                prtMsg = "(已上傳)";
            }
            String show_txt;
            // A null or "*" class shows only the number, the upload tag and the unassigned text,
            // and MTNM is ignored. For example, position 0 with ULMK "y", class "X" and MTNM "*"
            // gives "(1)(已上傳)【X】", a newline, then "未指定修復項目".
            if (Utils.isNull(KDCLASSNM) || Utils.isEqual(KDCLASSNM, "*")) {
                show_txt = "(" + (i + 1) + ")" + prtMsg + "未指定修復項目";
            }else{
                show_txt = "(" + (i + 1) + ")" + prtMsg + "【" + KDCLASSNM + "】" + "\n";
                if (Utils.isNull(MTNM) || Utils.isEqual(MTNM, "*")) {
                    show_txt += "未指定修復項目";
                }else {
                    show_txt += MTNM;
                }
            }
            viewHolder.txtCOMT.setText(show_txt);
        } catch (Exception ex) {
            // Any failure in reading, decrypting or building the caption ends in this toast, and
            // the caption is not set for this binding.
            RxToast.warning("載入照片失敗!");
        }

    }

    @Override
    public int getItemCount() {
        // Reads the list handed to the constructor on each call; the adapter keeps no copy of it.
        return TXD000NAA13List.size();
    }

    /**
     * One listener serves the image and both buttons, and onClick tells them apart by comparing
     * view identity.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView img;
        TextView txtCOMT;
        Button btnDEL;
        Button btnEDIT;

        public ViewHolder(View view) {
            super(view);
            img = view.findViewById(R.id.imageView);
            img.setOnClickListener(this);

            txtCOMT = view.findViewById(R.id.txtCOMT);

            btnDEL = view.findViewById(R.id.btnDEL);
            btnDEL.setOnClickListener(this);

            btnEDIT = view.findViewById(R.id.btnEDIT);
            btnEDIT.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            int position = getAdapterPosition();
            // A holder that is not bound to a current position reports NO_POSITION, and such
            // clicks are ignored.
            if (position != RecyclerView.NO_POSITION) {
                _TXD000NAA13Vo = TXD000NAA13List.get(position);

                String ULMK = _TXD000NAA13Vo.getULMK();//上傳註記(Y-已上傳)

                if (view == img) {
                    // ShowImageActivity gets the path through this application field rather than
                    // the intent. The path is always the full image, never the thumbnail.
                    _ImageGalleryActivity._AppApplication._IMAGES_SHOW_FILENAME = _TXD000NAA13Vo.getACGPEEPATH() + "/" + _TXD000NAA13Vo.getACGPEENM();

                    Intent intent = new Intent(context, ShowImageActivity.class);
                    context.startActivity(intent);
                }

                // Deletion is not gated by the upload flag; only editing is.
                if (view == btnDEL) {
                    _ImageGalleryActivity._AppApplication.playErrorSound();

                    AlertDialog.Builder builder = new AlertDialog.Builder(_ImageGalleryActivity);
                    builder.setTitle("提示訊息");
                    builder.setMessage("確定要刪除該筆資料?");
                    builder.setPositiveButton("確定刪除", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The gallery reloads only when DeleteData reports that the row is
                            // gone.
                            if (DeleteData()) {
                                _ImageGalleryActivity.initData();
                            }
                        }
                    });
                    // Has an empty handler, so this button only closes the dialog.
                    builder.setNeutralButton("繼續操作", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    builder.show();
                }

                if (view == btnEDIT) {
                    // Records flagged as uploaded cannot be edited; the handler returns before any
                    // dialog is built.
                    if ("Y".equalsIgnoreCase(ULMK)) {
                        _ImageGalleryActivity._AppApplication.playErrorSound();
                        RxToast.warning("已上傳，不可修改!!", Toast.LENGTH_LONG);
                        return;
                    }

                    LayoutInflater _layoutInflater = LayoutInflater.from(_ImageGalleryActivity);
                    // Inflated with a null root because the view becomes dialog content and has no
                    // parent yet.
                    final View dialogView = _layoutInflater.inflate(R.layout.dialog_naa1_rwkit_choose, null);

                    txtSHOWMTDATA = dialogView.findViewById(R.id.txtSHOWMTDATA);
                    editKey = dialogView.findViewById(R.id.editKey);
                    editCOMT = dialogView.findViewById(R.id.editCOMT);
                    radioKDCLASS_A = dialogView.findViewById(R.id.radioKDCLASS_A);
                    radioKDCLASS_B = dialogView.findViewById(R.id.radioKDCLASS_B);
                    radioKDCLASS_C = dialogView.findViewById(R.id.radioKDCLASS_C);

                    // Seeding from the record means that pressing OK without picking from the list
                    // keeps the record's current item.
                    _MTNO = _TXD000NAA13Vo.getMTNO();
                    _MTNM = _TXD000NAA13Vo.getMTNM();
                    _UN = _TXD000NAA13Vo.getUN();

                    if (Utils.isNull(_MTNO) || Utils.isEqual(_MTNO, "*")) {
                        txtSHOWMTDATA.setText("請挑選修復項目");
                    } else {
                        txtSHOWMTDATA.setText(_MTNO + "  " + _UN + "\n" + _MTNM);
                    }

                    if (!Utils.isNull(_TXD000NAA13Vo.getCOMT())) {
                        editCOMT.setText(_TXD000NAA13Vo.getCOMT());
                    }

                    // Each radio is checked only when the record's KDCLASS equals its constant. If
                    // none matches, none is checked, and OK then falls back to class A.
                    if (Utils.isEqual(_TXD000NAA13Vo.getKDCLASS(), AppApplication._current_RVSNO_KDCLASS_A)) {
                        radioKDCLASS_A.setChecked(true);
                    }

                    if (Utils.isEqual(_TXD000NAA13Vo.getKDCLASS(), AppApplication._current_RVSNO_KDCLASS_B)) {
                        radioKDCLASS_B.setChecked(true);
                    }

                    if (Utils.isEqual(_TXD000NAA13Vo.getKDCLASS(), AppApplication._current_RVSNO_KDCLASS_C)) {
                        radioKDCLASS_C.setChecked(true);
                    }

                    Button btnOK = dialogView.findViewById(R.id.btnOK);
                    btnOK.setOnClickListener(new onclick_BtnOK());

                    // Must run before the SimpleAdapter below is built, since it fills
                    // _list_in_data with all items for the current RVSNO (empty key, no filter).
                    getNA012List("");

                    item_listView = dialogView.findViewById(R.id.listView);
                    SimpleAdapter listItemAdapter = new SimpleAdapter(_ImageGalleryActivity,
                            _list_in_data,// 数据来源
                            R.layout.list_item_rwkit_maa2, //listItem的XML实现
                            //動態陣列與ITEM對應的物件
                            new String[]{"MTNO", "MTNM", "UN"},
                            //ListItem的XML 檔內的ID
                            new int[]{R.id.txtRWKIT, R.id.txtRWKITNM, R.id.txtUN});

                    item_listView.setAdapter(listItemAdapter);
                    item_listView.setSelected(true);

                    // A list tap changes the pending selection only; nothing is written until OK
                    // is pressed.
                    item_listView.setOnItemClickListener(new onItemClickListener_ChooseRWKIT());

                    editKey.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            // Each text change re-queries with the whole current text as the
                            // filter, producing a new list object, so a new adapter must be built
                            // to show it.
                            getNA012List(s.toString());

                            // When the filter matches nothing, the list view keeps its previous
                            // adapter, so the earlier rows stay visible.
                            if (_list_in_data.size() != 0) {
                                item_listView = dialogView.findViewById(R.id.listView);
                                SimpleAdapter listItemAdapter = new SimpleAdapter(_ImageGalleryActivity,
                                        _list_in_data,// 数据来源
                                        R.layout.list_item_rwkit_maa2, //listItem的XML实现
                                        //動態陣列與ITEM對應的物件
                                        new String[]{"MTNO", "MTNM", "UN"},
                                        //ListItem的XML檔內的ID
                                        new int[]{R.id.txtRWKIT, R.id.txtRWKITNM, R.id.txtUN});

                                item_listView.setAdapter(listItemAdapter);
                                item_listView.setSelected(true);
                            }
                        }

                        @Override
                        public void afterTextChanged(Editable s) {

                        }
                    });

                    // Kept in _dialog so the OK handler can dismiss it.
                    _dialog = new AlertDialog.Builder(_ImageGalleryActivity).create();
                    _dialog.setTitle("編輯及修復項目歸屬");
                    _dialog.setView(dialogView);
                    _dialog.show();
                }
            }
        }

        class onclick_BtnOK implements View.OnClickListener {
            @Override
            public void onClick(View v) {
                // Taps that ButtonUtils.isFastDoubleClick flags are ignored, so a double tap does
                // not run the update twice.
                if (ButtonUtils.isFastDoubleClick(1)) {
                    return;
                } else {
                    // 取得備註內容
                    String COMT = editCOMT.getText().toString();

                    // Class A is the default when no radio is checked.
                    String KDCLASS = AppApplication._current_RVSNO_KDCLASS_A;
                    String KDCLASSNM = AppApplication._current_RVSNO_KDCLASSNM_A;

                    if (radioKDCLASS_A.isChecked()) {
                        KDCLASS = AppApplication._current_RVSNO_KDCLASS_A;
                        KDCLASSNM = AppApplication._current_RVSNO_KDCLASSNM_A;
                    }

                    // The checks run A, B, C in order, so a later checked radio overrides an
                    // earlier one.
                    if (radioKDCLASS_B.isChecked()) {
                        KDCLASS = AppApplication._current_RVSNO_KDCLASS_B;
                        KDCLASSNM = AppApplication._current_RVSNO_KDCLASSNM_B;
                    }

                    if (radioKDCLASS_C.isChecked()) {
                        KDCLASS = AppApplication._current_RVSNO_KDCLASS_C;
                        KDCLASSNM = AppApplication._current_RVSNO_KDCLASSNM_C;
                    }

                    // Bound positionally to update_args. TXDAT is stamped as Utils.getDate2() + "
                    // " + Utils.getTime2(), and the row is matched by the record's ID.
                    String sql_update = "UPDATE TXD000NAA13 SET KDCLASS=?, KDCLASSNM=?, MTNO=?, MTNM=?, UN=?, COMT=?, TXDAT=? WHERE ID=? ";
                    Object[] update_args = new Object[]{
                            KDCLASS, KDCLASSNM, _MTNO, _MTNM, _UN, COMT, Utils.getDate2() + " " + Utils.getTime2(),
                            _TXD000NAA13Vo.getID()};

                    try {
                        _sqldb.execSQL(sql_update, update_args);
                        RxToast.info("完成資料更新!!");
                    } catch (Exception ex) {
                        // On failure the code goes on, so the gallery still reloads and the dialog
                        // still closes.
                        RxToast.warning("更新資料失敗!!" + ex.getMessage().toString());
                    }

                    // Reloads whether or not the update succeeded.
                    _ImageGalleryActivity.initData();

                    _dialog.dismiss();
                }
            }
        }

        class onItemClickListener_ChooseRWKIT implements AdapterView.OnItemClickListener {
            //ListView的項目點击事件处理器
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // 取得所點選項目的資料
                SimpleAdapter adapter = (SimpleAdapter) parent.getAdapter();
                // The position refers to the adapter currently on the list view, so after
                // filtering it indexes the filtered rows.
                HashMap<String, Object> map = (HashMap<String, Object>) adapter.getItem(position);

                // getNA012List stores "" for null columns, so these values are non-null strings
                // for every row it builds.
                _MTNO = map.get("MTNO").toString();
                _MTNM = map.get("MTNM").toString();
                _UN = map.get("UN").toString();

                // Refreshes the summary in the same "MTNO  UN" then MTNM layout used when the
                // dialog opens.
                txtSHOWMTDATA.setText(_MTNO + "  " + _UN + "\n" + _MTNM);
            }
        }

        /**
         * Removes the database row, then the full image, then its thumbnail. A failed row delete is
         * toasted and keeps the files; a failed file delete is only toasted and does not stop the
         * later steps.
         */
        private boolean DeleteData() {
            //刪除紀錄
            String sql_delete = "DELETE FROM TXD000NAA13 WHERE ID=? ";

            try {
                // The row goes first; if this throws, the method returns before touching any file.
                _sqldb.execSQL(sql_delete, new Object[]{_TXD000NAA13Vo.getID()});
            } catch (Exception ex) {
                RxToast.warning("刪除資料失敗!!" + ex.getMessage().toString());
                return false;
            }

            String file_Name = _TXD000NAA13Vo.getACGPEEPATH() + "/" + _TXD000NAA13Vo.getACGPEENM();

            //判斷檔案存不存在
            if (RxFileTool.isFile(file_Name)) {
                // Only attempted when the path is an existing file; a missing image is skipped
                // silently.
                boolean IsDel_bool = RxFileTool.deleteFile(file_Name);
                if (!IsDel_bool) {
                    RxToast.warning("刪除照片檔失敗!!");
                }
            }

            String file_Name_IMG_thumbnail = _TXD000NAA13Vo.getACGPEEPATH() + "/" + _ImageGalleryActivity._AppApplication._IMAGES_THUMBNAIL_NAME + "_" + _TXD000NAA13Vo.getACGPEENM();

            //判斷檔案存不存在
            if (RxFileTool.isFile(file_Name_IMG_thumbnail)) {
                // Built the same way as the thumbnail path in onBindViewHolder, so the file
                // deleted here is the one the card displayed.
                boolean IsDel_thumbnail_bool = RxFileTool.deleteFile(file_Name_IMG_thumbnail);
                if (!IsDel_thumbnail_bool) {
                    RxToast.warning("刪除照片檔失敗!!");
                }
            }

            // Returns true once the row is gone, so the caller reloads the gallery, even if a file
            // step reported a failure.
            return true;
        }

        //取得修復項目檔(NA012)
        public void getNA012List(String i_fastkey) {
            try {
                // A fresh list on each call, so an adapter built earlier keeps the rows it was
                // given.
                _list_in_data = new ArrayList<HashMap<String, Object>>();

                HashMap<String, Object> mapt;

                Cursor c1;
                byte[] b;

                // The join matches NA012.CO and EGNO to NA011.CNTRCO and CNTRNO, and the NA011
                // columns it selects are read back per row below.
                String sql_in_data = "SELECT NA012.*, NA011.CO , NA011.PMFCT, NA011.RVSNO, NA011.EQNO, NA011.EQNM  "
                        + " FROM TXD000NA012 AS NA012 "
                        + " JOIN TXD000NA011 AS NA011 ON NA011.CNTRCO = NA012.CO AND NA011.CNTRNO = NA012.EGNO ";

                ArrayList<String> sql_args = new ArrayList<String>();

                // Limits the items to the company, PMFCT, RVSNO and EQNO currently held in the
                // application object, each bound as a string.
                sql_in_data += " WHERE NA011.CO=? AND NA011.PMFCT=?"
                        + " AND NA011.RVSNO=? AND NA011.EQNO=? ";
                sql_args.add(String.valueOf(_ImageGalleryActivity._AppApplication._current_RVSNO_CO));
                sql_args.add(String.valueOf(_ImageGalleryActivity._AppApplication._current_RVSNO_PMFCT));
                sql_args.add(String.valueOf(_ImageGalleryActivity._AppApplication._current_RVSNO));
                sql_args.add(String.valueOf(_ImageGalleryActivity._AppApplication._current_RVSNO_EQNO));

                // An empty key adds no filter. Otherwise the key is bound twice and matched as a
                // substring of MTNO or MTNM; a % or _ inside the key still acts as a LIKE
                // wildcard.
                if (!i_fastkey.equalsIgnoreCase("")) {
                    sql_in_data += " AND (NA012.MTNO LIKE '%' || ? || '%' OR NA012.MTNM LIKE '%' || ? || '%') ";//模糊搜尋
                    sql_args.add(i_fastkey);
                    sql_args.add(i_fastkey);
                }

                // Rows come back sorted by MTNO within the fixed RVSNO context, and the picker
                // shows them in that order.
                sql_in_data += " ORDER BY NA011.CO, NA011.PMFCT, NA011.RVSNO, NA011.EQNO, NA012.MTNO ";

                c1 = _sqldb.rawQuery(sql_in_data, sql_args.toArray(new String[0]));

                while (c1.moveToNext()) {
                    // Each row has its own try, so a row that fails to read raises a toast and is
                    // skipped while the loop goes on.
                    try {
                        mapt = new HashMap<String, Object>();

                        String CO = "";
                        String PMFCT = "";
                        String RVSNO = "";

                        String EQNO = "";
                        String EQNM = "";
                        String MTNO = "";
                        String MTNM = "";
                        String MTNM_SHOW = "";
                        String UN = "";

                        // Each column is read as a blob, decoded as UTF-8 and trimmed; a null
                        // column becomes "". The same pattern repeats for every column below.
                        b = c1.getBlob(c1.getColumnIndex("CO"));
                        if (b == null) {
                            CO = "";
                        } else {
                            CO = new String(c1.getBlob(c1.getColumnIndex("CO")), "UTF8").trim();
                        }

                        b = c1.getBlob(c1.getColumnIndex("PMFCT"));
                        if (b == null) {
                            PMFCT = "";
                        } else {
                            PMFCT = new String(c1.getBlob(c1.getColumnIndex("PMFCT")), "UTF8").trim();
                        }

                        b = c1.getBlob(c1.getColumnIndex("RVSNO"));
                        if (b == null) {
                            RVSNO = "";
                        } else {
                            RVSNO = new String(c1.getBlob(c1.getColumnIndex("RVSNO")), "UTF8").trim();
                        }

                        b = c1.getBlob(c1.getColumnIndex("EQNO"));
                        if (b == null) {
                            EQNO = "";
                        } else {
                            EQNO = new String(c1.getBlob(c1.getColumnIndex("EQNO")), "UTF8").trim();
                        }

                        b = c1.getBlob(c1.getColumnIndex("EQNM"));
                        if (b == null) {
                            EQNM = "";
                        } else {
                            EQNM = new String(c1.getBlob(c1.getColumnIndex("EQNM")), "UTF8").trim();
                        }

                        b = c1.getBlob(c1.getColumnIndex("MTNO"));
                        if (b == null) {
                            MTNO = "";
                        } else {
                            MTNO = new String(c1.getBlob(c1.getColumnIndex("MTNO")), "UTF8").trim();
                        }

                        b = c1.getBlob(c1.getColumnIndex("MTNM"));
                        if (b == null) {
                            MTNM = "";
                        } else {
                            MTNM = new String(c1.getBlob(c1.getColumnIndex("MTNM")), "UTF8").trim();
                        }

                        b = c1.getBlob(c1.getColumnIndex("UN"));
                        if (b == null) {
                            UN = "";
                        } else {
                            UN = new String(c1.getBlob(c1.getColumnIndex("UN")), "UTF8").trim();
                        }


                        mapt.put("CO", CO);
                        mapt.put("PMFCT", PMFCT);
                        mapt.put("RVSNO", RVSNO);

                        mapt.put("EQNO", EQNO);
                        mapt.put("EQNM", EQNM);
                        mapt.put("MTNO", MTNO);
                        mapt.put("MTNM", MTNM);

                        // For example, a 35-character name is stored as its first 30 characters
                        // plus "...", 33 in all. Only MTNM_SHOW is cut; the picker binds the full
                        // MTNM.
                        if (MTNM.length() > 30) {
                            MTNM_SHOW = MTNM.substring(0, 30) + "...";
                            mapt.put("MTNM_SHOW", MTNM_SHOW);
                        } else {
                            MTNM_SHOW = MTNM;
                            mapt.put("MTNM_SHOW", MTNM_SHOW);
                        }

                        mapt.put("UN", UN);

                        _list_in_data.add(mapt);
                    } catch (Exception ex) {
                        RxToast.error("UI錯誤(UI_E_003)(ListView)");
                    }
                }

                if (c1 != null) {
                    // Closed once the loop ends; if an exception escapes earlier, the outer catch
                    // skips this close.
                    c1.close();
                }

            } catch (Exception ex) {
                // An outer failure is only logged under tag "NAAA1", and _list_in_data keeps
                // whatever rows were added before it.
                Log.d("NAAA1", ex.getMessage().toLowerCase());
            }
        }
    }
}
