/*
 * Shows the photo records of a list in a RecyclerView: each row reads the thumbnail file if it
 * exists, otherwise the full image, decrypts the bytes when the application's DES3 flag is on, and
 * hands them to Glide. A tap on the image stores the full image path in the application object and
 * opens ShowImageActivity. A tap on delete plays the error sound and asks for confirmation; on
 * confirm DeleteData removes the database row and both files, and the activity's initData runs if
 * the row delete succeeded. The clicked record waits in an adapter field between the click and the
 * confirmed delete, and every delete uses the writable database opened in the constructor.
 */
package com.taltavia.mosvnd.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.StrictMode;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.taltavia.mosvnd.R;
import com.taltavia.mosvnd.camera.ImageRvsnoGalleryActivity;
import com.taltavia.mosvnd.utils.DES3Utils;
import com.taltavia.mosvnd.vo.TXD000NAA13Vo;
import com.taltavia.mosvnd.wkmgt.ShowImageActivity;
import com.tamsiree.rxkit.RxFileTool;
import com.tamsiree.rxkit.view.RxToast;

import java.util.ArrayList;
import java.util.HashMap;

public class ImageRvsnoGalleryDataAdapter extends RecyclerView.Adapter<ImageRvsnoGalleryDataAdapter.ViewHolder> {

    private ArrayList<HashMap<String, Object>> _list_in_data = null;
    private Context                     context;
    /**
     * Backing list: getItemCount, every bind and every click index into it, so adapter positions
     * are positions in this list.
     */
    private ArrayList<TXD000NAA13Vo> TXD000NAA13List;


    private ImageRvsnoGalleryActivity _ImageRvsnoGalleryActivity;
    private SQLiteDatabase _sqldb;

    /**
     * Record of the last clicked row, set in onClick and read later by DeleteData when the
     * dialog's delete button is pressed.
     */
    private TXD000NAA13Vo _TXD000NAA13Vo;

    private EditText editCOMT,editKey;

    private RadioButton radioKDCLASS_A,radioKDCLASS_B,radioKDCLASS_C;

    private TextView txtSHOWMTDATA;
    private String _MTNO, _MTNM;
    private String _UN;

    private AlertDialog _dialog;

    private ListView  item_listView;


    public ImageRvsnoGalleryDataAdapter(Context context, ArrayList<TXD000NAA13Vo> list) {
        this.context                  = context;
        this.TXD000NAA13List = list;

        // The context must be an ImageRvsnoGalleryActivity or this cast throws ClassCastException;
        // its application object supplies the database, image settings and the error sound.
        this._ImageRvsnoGalleryActivity   = (ImageRvsnoGalleryActivity) context;

        // One writable database handle is taken here and reused by every delete.
        this._sqldb = this._ImageRvsnoGalleryActivity._AppApplication._databse.getWritableDatabase();

        //圖片的儲放
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        builder.detectFileUriExposure();

        // Keeps the soft keyboard hidden when the activity window comes up.
        this._ImageRvsnoGalleryActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    //創建新View，被LayoutManager所呼叫
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.image_layout, viewGroup, false);
        return new ViewHolder(view);
    }

    //將資料與界面進行綁定的操作
    @Override
    public void onBindViewHolder(ViewHolder viewHolder, final int position) {

        // Stays null when neither the thumbnail nor the image file exists.
        byte[] file_bytes=null;

        try {
            // if EXISTS THUMBNAIL ,DISPLAY THUMBNAIL
            String thumbnailFileName = TXD000NAA13List.get(position).getACGPEEPATH() +"/"+_ImageRvsnoGalleryActivity._AppApplication._IMAGES_THUMBNAIL_NAME+"_"+TXD000NAA13List.get(position).getACGPEENM();
            if (RxFileTool.isFile(thumbnailFileName)) {
                // read file bytes
                file_bytes =  RxFileTool.readFile2Bytes(thumbnailFileName);
            }else{
                // if file is not exists, READ IMAGE FILE
                String imageFileName = TXD000NAA13List.get(position).getACGPEEPATH() +"/"+TXD000NAA13List.get(position).getACGPEENM();
                if (RxFileTool.isFile(imageFileName)) {
                    file_bytes =  RxFileTool.readFile2Bytes(imageFileName);
                }
            }
            // if  encrypt
            if (_ImageRvsnoGalleryActivity._AppApplication._IMAGES_DES3_ENCRYPT){
                // decrypt
                file_bytes = DES3Utils.decryptMode(file_bytes);
            }
            Glide.with(context).load(file_bytes).into(viewHolder.img);

            // The comment text is cleared on every bind so a recycled holder shows nothing from
            // its previous row.
            viewHolder.txtCOMT.setText("");

        } catch (Exception e) {
            // Any failure in reading, decrypting or loading only shows a toast; the row stays
            // bound and the method returns normally.
            RxToast.warning("載入照片失敗!");
        }
    }

    @Override
    public int getItemCount() {
        return TXD000NAA13List.size();
    }


    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        ImageView img;
        TextView  txtCOMT;
        Button    btnEDIT,btnDEL;

        public ViewHolder(View view){
            super(view);

            img = view.findViewById(R.id.imageView);
            img.setOnClickListener(this);

            txtCOMT    = view.findViewById(R.id.txtCOMT);

            btnDEL  = view.findViewById(R.id.btnDEL);
            btnDEL.setOnClickListener(this);

            btnEDIT  = view.findViewById(R.id.btnEDIT);
            // The edit button is hidden and gets no listener, so only the image and the delete
            // button react to clicks.
            btnEDIT.setVisibility(View.GONE);

        }

        @Override
        public void onClick(View v) {
            final int clickPosition = getAdapterPosition();
            // NO_POSITION is returned while the holder's row is being removed or the adapter has
            // pending changes, and indexing the list with it would fail.
            if (clickPosition == RecyclerView.NO_POSITION) {
                return;
            }

            // Kept in the adapter field because the dialog callback runs later and DeleteData
            // reads the record from there.
            _TXD000NAA13Vo = TXD000NAA13List.get(clickPosition);


            if (v == img) {
                // The full image path, not the thumbnail, goes into the shared application field
                // before ShowImageActivity starts.
                _ImageRvsnoGalleryActivity._AppApplication._IMAGES_SHOW_FILENAME=_TXD000NAA13Vo.getACGPEEPATH()  +"/"+_TXD000NAA13Vo.getACGPEENM();
                //進入全螢幕圖片檢視
                Intent intent = new Intent(context, ShowImageActivity.class);
                context.startActivity(intent);
            }

            if (v == btnDEL) {

                _ImageRvsnoGalleryActivity._AppApplication.playErrorSound();
                AlertDialog.Builder builder = new AlertDialog.Builder(_ImageRvsnoGalleryActivity);
                builder.setTitle("提示訊息");
                builder.setMessage("確定要刪除該筆資料?");
                builder.setPositiveButton("確定刪除",new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The list is reloaded only when the row delete succeeded; file delete
                        // failures still return true, so they reload too.
                        if (DeleteData()) {
                            _ImageRvsnoGalleryActivity.initData();
                        }
                    }
                });
                // The neutral button's handler is empty, so pressing it only closes the dialog.
                builder.setNeutralButton("繼續操作",new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                builder.show();
            }
        }

        /**
         * Deletes the database row by ID, then the image file, then the thumbnail. A failed row
         * delete shows a toast and keeps the files; a failed file delete shows a toast and the
         * next step still runs.
         */
        private boolean DeleteData() {
            String strSQL;
            // The ID is passed as a bound argument instead of being joined into the SQL text.
            strSQL = "DELETE FROM TXD000NAA13 WHERE ID=? ";
            Object[] bindArgs = new Object[]{_TXD000NAA13Vo.getID()};
            try {
                _sqldb.execSQL(strSQL, bindArgs);
            } catch (Exception e) {
                RxToast.warning("刪除資料失敗!!"+e.getMessage().toString());
                return false;
            }
            // delete image
            String imageFileName = _TXD000NAA13Vo.getACGPEEPATH() +"/"+_TXD000NAA13Vo.getACGPEENM();
            if (RxFileTool.isFile(imageFileName)) {
                if (!RxFileTool.deleteFile(imageFileName)){
                    RxToast.warning("刪除照片檔失敗!!");
                }
            }

            // delete thumb image
            String thumbImageFileName = _TXD000NAA13Vo.getACGPEEPATH() +"/"+_ImageRvsnoGalleryActivity._AppApplication._IMAGES_THUMBNAIL_NAME+"_"+_TXD000NAA13Vo.getACGPEENM();
            // Built the same way as the thumbnail path in onBindViewHolder, so both must change
            // together if the naming changes.
            if (RxFileTool.isFile(thumbImageFileName)) {
                if (!RxFileTool.deleteFile(thumbImageFileName)){
                    RxToast.warning("刪除照片檔失敗!!");
                }
            }

            // Reached after file failures as well.
            return true;
        }

    }

}
