/*
 * Robolectric tests, with native graphics so JPEGs really encode and decode, of taking, storing,
 * listing, editing and deleting repair-order and item photos. MediaStandIn is registered under the
 * media authority so the app's media queries and deletes hit rows the test controls, and the
 * MediaPlayer shadow reports which sound asset each play used. takePhoto and answerCamera act as
 * the camera app: they read the capture intent's EXTRA_OUTPUT, write a JPEG there and deliver a
 * result. The next screen then handles the photo and returns to the camera. Stored photos are
 * checked by decrypting with DES3Utils and decoding, and their rows in TXD000NAA13 column by
 * column.
 */
package com.taltavia.mosvnd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.taltavia.mosvnd.camera.CustomRvsnoCameraActivity;
import com.taltavia.mosvnd.camera.ImageGalleryActivity;
import com.taltavia.mosvnd.camera.ImageRvsnoGalleryActivity;
import com.taltavia.mosvnd.camera.NAA1CameraActivity;
import com.taltavia.mosvnd.camera.PhotoCntrnoRvsnoGalleryActivity;
import com.taltavia.mosvnd.camera.PhotoRvsnoGalleryActivity;
import com.taltavia.mosvnd.camera.TransitionsCntrnoRvsnoActivity;
import com.taltavia.mosvnd.camera.TransitionsRvsnoActivity;
import com.taltavia.mosvnd.utils.AppApplication;
import com.taltavia.mosvnd.utils.DES3Utils;
import com.taltavia.mosvnd.utils.PhotoUtils;
import com.taltavia.mosvnd.utils.Utils;
import com.taltavia.mosvnd.wkmgt.NAA1ListActivity;
import com.taltavia.mosvnd.wkmgt.RvsnoListActivity;
import com.taltavia.mosvnd.wkmgt.ShowImageTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/** Photos: repair-order photos, item photos, the files and rows they leave, the gallery's filter and edit rules. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoTest {
    /**
     * Only signInWithOrders creates the server; tests built on startedApp leave it null, hence the
     * check in down.
     */
    private StubServer server;
    /** The sound asset the app's MediaPlayer was given last. */
    private static String lastSound;

    /** The device's media provider, as far as the app needs it: scan_file names the file by a content Uri (content://media/<path>);
     *  the image rows a test lists ({_id, _data}) are found and deleted by item Uri, "_data=?" or "_id=N". */
    public static class MediaStandIn extends ContentProvider {
        /**
         * Rows are {_id, _data}; being static, they outlive the provider instance and are cleared
         * before each test in up.
         */
        static final List<String[]> rows = new ArrayList<>();
        /**
         * The cursor query handed out most recently, kept so a test can check the caller closed
         * it.
         */
        static Cursor last;
        @Override public boolean onCreate() { return true; }
        /**
         * Whatever the method, the answer is a content Uri under the media authority with arg as
         * its path, put in EXTRA_STREAM.
         */
        @Override public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, new Uri.Builder().scheme("content").authority(MediaStore.AUTHORITY).path(arg).build());
            return out;
        }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor c = new MatrixCursor(new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA});
            // Matching rows are copied into a fresh cursor, so later changes to rows do not alter
            // a cursor already returned.
            rows.stream().filter(row -> matches(uri, row, selection, selectionArgs)).forEach(c::addRow);
            return last = c;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        /**
         * Returns 1 if any row was removed, even when several matched, and 0 otherwise.
         */
        @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return rows.removeIf(row -> matches(uri, row, selection, selectionArgs)) ? 1 : 0; }
        private static boolean matches(Uri uri, String[] row, String selection, String[] selectionArgs) {
            String id = uri.getLastPathSegment();
            // A numeric last segment is an item Uri and must equal the row's _id; any other
            // segment matches every row. Then a null selection matches, "_data=?" compares
            // selectionArgs[0] with the path, and "_id=N" compares the id; any other selection
            // matches nothing. Example: .../media/2 with a null selection matches only row 2.
            return (!id.matches("\\d+") || id.equals(row[0])) && (selection == null || selection.equals("_data=?") && selectionArgs[0].equals(row[1]) || selection.equals("_id=" + row[0]));
        }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
    }

    @Before
    public void up() throws Exception {
        // Registering under MediaStore.AUTHORITY sends the app's resolver calls for media to
        // MediaStandIn.
        Robolectric.setupContentProvider(MediaStandIn.class, MediaStore.AUTHORITY);
        MediaStandIn.rows.clear();
        // The device plays any sound; the asset is known by its offset in the package.
        lastSound = null;
        Map<String, String> offsets = new HashMap<>();
        for (String name : new String[]{"camera.mp3", "error.mp3", "save.mp3"}) {
            // Maps each sound's start offset, as text, to its asset name.
            offsets.put(String.valueOf(RuntimeEnvironment.getApplication().getAssets().openFd(name).getStartOffset()), name);
        }
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            // The shadow's data source is read through its private dataSource field; whichever
            // offset ends that string sets lastSound, and otherwise lastSound is kept.
            String played = ReflectionHelpers.getField(source, "dataSource");
            offsets.forEach((offset, name) -> lastSound = played.endsWith(offset) ? name : lastSound);
            return new ShadowMediaPlayer.MediaInfo();
        });
    }

    @After
    public void down() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void repairOrderPhotosAreTakenListedViewedAndDeleted() throws Exception {
        Activity main = signInWithOrders();
        AppApplication app = (AppApplication) main.getApplication();
        Screens.click(main, R.id.imgBtn06);
        Activity list = Screens.next();
        ListView orders = list.findViewById(R.id.listView);
        // All three seeded orders are listed; the fast key 空壓 leaves only R0002 (EQ1002), which
        // has no photo yet.
        assertEquals(3, orders.getAdapter().getCount());
        Screens.type(list, R.id.editFASTKEY, "空壓");
        assertEquals(1, orders.getAdapter().getCount());
        assertEquals(0, ((Map<?, ?>) orders.getAdapter().getItem(0)).get("PHOTOCNT"));
        orders.performItemClick(null, 0, 0);

        Activity camera = Screens.next();
        // Photos go under NAA1 in a folder named company_plant_order, here TC01_P01_R0002, with
        // the file named by the app's current ID.
        String dir = app._PHOTO_PATH + "/NAA1/TC01_P01_R0002";
        String photo = dir + "/" + app._current_ID + ".jpg";
        // A 1600x1200 capture is stored 1024 wide, and the camera shutter sound is played.
        camera = takePhoto(camera, 1600, 1200, TransitionsRvsnoActivity.class);
        assertEquals("camera.mp3", lastSound);
        assertEquals(1024, readPhoto(photo).getWidth());
        // Cancelling the camera plays the error sound and leads to this order's gallery.
        Activity gallery = cancelCamera(camera);
        assertTrue(gallery instanceof ImageRvsnoGalleryActivity);
        assertEquals("error.mp3", lastSound);
        RecyclerView grid = gallery.findViewById(R.id.recyclerView);
        assertEquals(1, grid.getAdapter().getItemCount());
        ImageView cell = grid.getChildAt(0).findViewById(R.id.imageView);
        // Thumbnails load in the background, so the test polls until the cell has a drawable.
        Screens.waitUntil(() -> cell.getDrawable() != null);
        Screens.pause();
        Screens.click(gallery, R.id.btnExit);
        list = Screens.next();
        assertTrue(list instanceof RvsnoListActivity);
        Screens.type(list, R.id.editFASTKEY, "R0002");
        orders = list.findViewById(R.id.listView);
        // Back on the order list, the same order now counts one photo.
        assertEquals(1, ((Map<?, ?>) orders.getAdapter().getItem(0)).get("PHOTOCNT"));
        orders.performItemClick(null, 0, 0);
        // Choosing the order opens the camera again; cancelling it reaches the gallery.
        gallery = cancelCamera(Screens.next());

        Screens.pause();
        Screens.click(gallery, R.id.btnALBUM);
        Activity album = Screens.next();
        // The album pages through the order's one photo; Back returns to the gallery.
        assertEquals(1, ((ViewPager) album.findViewById(R.id.viewPager)).getAdapter().getCount());
        pressBack(album);
        gallery = Screens.next();
        grid = gallery.findViewById(R.id.recyclerView);
        assertViewerShows(grid, 1024);

        // Delete plays the error sound and asks first; the positive button confirms, and idle(0)
        // lets the deletion run.
        grid.getChildAt(0).findViewById(R.id.btnDEL).performClick();
        assertEquals("error.mp3", lastSound);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.idle(0);
        assertEquals(0, count(app, "SELECT COUNT(*) FROM TXD000NAA13"));
        // Both the photo and its THUMBNAIL_ copy in the order folder are gone, with the row and
        // the grid cell.
        assertFalse(new File(photo).exists() || new File(dir, thumbnail(photo)).exists());
        assertEquals(0, ((RecyclerView) gallery.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
    }

    @Test
    public void itemPhotosAreTakenEditedFilteredAndDeleted() throws Exception {
        Activity main = signInWithOrders();
        AppApplication app = (AppApplication) main.getApplication();
        Screens.click(main, R.id.imgBtn01);
        ((ListView) Screens.next().findViewById(R.id.listView)).performItemClick(null, 0, 0);
        ((ListView) Screens.next().findViewById(R.id.listView)).performItemClick(null, 0, 0);
        Activity items = Screens.next();
        Screens.pause();
        Screens.click(items, R.id.btnALBUM);
        Activity gallery = Screens.next();
        // The gallery opens with all classes shown.
        assertTrue(((RadioButton) gallery.findViewById(R.id.radioKDCLASS_ALL)).isChecked());
        Screens.pause();
        Screens.click(gallery, R.id.btnCAMERA);
        // The camera reached from the gallery returns to ImageGalleryActivity after its capture
        // and its cancel.
        gallery = cancelCamera(takePhoto(Screens.next(), 1600, 1200, TransitionsCntrnoRvsnoActivity.class));
        assertTrue(gallery instanceof ImageGalleryActivity);
        RecyclerView grid = gallery.findViewById(R.id.recyclerView);
        // A new photo has no item yet: its caption shows the count in brackets and the unassigned
        // label.
        assertEquals("(1)未指定修復項目", caption(grid));

        grid.getChildAt(0).findViewById(R.id.btnEDIT).performClick();
        AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
        // The edit dialog lists K1001's two items; the key 軸承 narrows them to MT1002.
        assertEquals(2, ((ListView) edit.findViewById(R.id.listView)).getAdapter().getCount());
        ((EditText) edit.findViewById(R.id.editKey)).setText("軸承");
        ListView choices = edit.findViewById(R.id.listView);
        assertEquals(1, choices.getAdapter().getCount());
        choices.performItemClick(null, 0, 0);
        ((RadioButton) edit.findViewById(R.id.radioKDCLASS_B)).setChecked(true);
        ((EditText) edit.findViewById(R.id.editCOMT)).setText("更換前");
        Screens.pause();
        edit.findViewById(R.id.btnOK).performClick();
        Screens.idle(0);
        // The row takes the chosen item's number and unit from TXD000NA012 (MT1002, 個) with class
        // B and the typed comment.
        assertEquals(1, count(app, "SELECT COUNT(*) FROM TXD000NAA13 WHERE MTNO='MT1002' AND UN='個' AND KDCLASS='B' AND COMT='更換前'"));
        // The caption now shows class B's name in brackets and the item name on a second line.
        assertEquals("(1)【施工中】\n軸承", caption(gallery.findViewById(R.id.recyclerView)));

        Screens.pause();
        Screens.click(gallery, R.id.btnALBUM);
        Activity album = Screens.next();
        assertEquals(1, ((ViewPager) album.findViewById(R.id.viewPager)).getAdapter().getCount());
        pressBack(album);
        gallery = Screens.next();
        grid = gallery.findViewById(R.id.recyclerView);
        assertViewerShows(grid, 1024);
        grid.getChildAt(0).findViewById(R.id.btnDEL).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.idle(0);
        assertEquals(0, count(app, "SELECT COUNT(*) FROM TXD000NAA13"));
        Screens.pause();
        Screens.click(gallery, R.id.btnExit);
        // Exit from this gallery returns to the item list screen.
        assertTrue(Screens.next() instanceof NAA1ListActivity);
    }

    @Test
    public void repairOrderPhotoIsStoredUprightEncryptedAndNamesNoEarlierContract() throws Exception {
        AppApplication app = startedApp();
        order(app, "P02", "R0003", "EQ1003", "輸送帶");
        // A contract is set, yet the stored row leaves all three contract columns empty.
        app._current_CNTRCO = "TC01";
        app._current_CNTRNO = "K1001";
        app._current_CNTRNONM = "泵浦維修合約";
        Activity camera = Screens.start(new Intent(app, CustomRvsnoCameraActivity.class));
        String name = app._current_ID + ".jpg";
        takePhoto(camera, 900, 1600, TransitionsRvsnoActivity.class);
        String dir = app._PHOTO_PATH + "/NAA1/TC01_P02_R0003";
        Bitmap stored = readPhoto(dir + "/" + name);
        // A portrait 900x1600 capture is stored upright at 768 wide and 1024 high.
        assertEquals(768, stored.getWidth());
        assertEquals(1024, stored.getHeight());
        // The thumbnail is encrypted too and 76 wide.
        assertEquals(76, readPhoto(dir + "/" + thumbnail(name)).getWidth());
        // Columns after ID in table order; the item fields hold * since a repair-order photo names
        // no item.
        assertRow(app, name, "", "", "", "TC01", "P02", "R0003", "EQ1003", "輸送帶", "*", "*", "", "*", "*", "*", name, dir, "", "1", Utils.getDate(), "V001", "N", "", "E001");
    }

    @Test
    public void itemPhotoRowCarriesTheItemAndItsClass() throws Exception {
        AppApplication app = startedApp();
        order(app, "P01", "R0001", "EQ1001", "冷卻水泵");
        app._current_CNTRCO = "TC01";
        app._current_CNTRNO = "K1001";
        app._current_CNTRNONM = "泵浦維修合約";
        app._current_RVSNO_MTNO = "MT1001";
        app._current_RVSNO_MTNM = "軸封";
        app._current_RVSNO_UN = "組";
        app._current_RVSNO_KDCLASS = "C";
        Activity camera = Screens.start(new Intent(app, NAA1CameraActivity.class));
        String name = app._current_ID + ".jpg";
        takePhoto(camera, 1200, 1200, TransitionsCntrnoRvsnoActivity.class);
        String dir = app._PHOTO_PATH + "/NAA1/TC01_P01_R0001";
        assertEquals(1024, readPhoto(dir + "/" + name).getHeight());
        // Here the contract columns are filled, followed by the item, its unit, class C and its
        // class name.
        assertRow(app, name, "TC01", "K1001", "泵浦維修合約", "TC01", "P01", "R0001", "EQ1001", "冷卻水泵", "MT1001", "軸封", "", "組", "C", "施工後", name, dir, "", "1", Utils.getDate(), "V001", "N", "", "E001");
    }

    @Test
    public void failedCaptureSavesNothing() throws Exception {
        AppApplication app = startedApp();
        order(app, "P01", "R0001", "EQ1001", "冷卻水泵");
        Activity camera = Screens.start(new Intent(app, CustomRvsnoCameraActivity.class));
        // The camera app answers OK but wrote nothing: the file the capture intent created stays empty.
        assertTrue(answerCamera(camera, null, Activity.RESULT_OK) instanceof TransitionsRvsnoActivity);
        assertEquals("error.mp3", lastSound);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("ERR_E2-1"));
        assertTrue(Screens.next() instanceof CustomRvsnoCameraActivity);
        // No file at all: back to the start.
        camera = Screens.start(new Intent(app, CustomRvsnoCameraActivity.class));
        // The capture target is deleted before the OK result is delivered.
        ShadowActivity.IntentForResult capture = shadowOf(camera).getNextStartedActivityForResult();
        new File(((Uri) capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()).delete();
        shadowOf(camera).receiveResult(capture.intent, Activity.RESULT_OK, null);
        // The first screen after the result is skipped; the one after it must be InitActivity, and
        // no row is left.
        Screens.next();
        assertTrue(Screens.next() instanceof InitActivity);
        assertEquals(0, count(app, "SELECT COUNT(*) FROM TXD000NAA13"));
    }

    @Test
    public void galleryFiltersByClassAndAssignment() throws Exception {
        AppApplication app = startedApp();
        order(app, "P01", "R0001", "EQ1001", "冷卻水泵");
        // Four photos of EQ1001 across classes and items, and X1 of another equipment, which no
        // filter lists.
        photoRow(app, "A1", "EQ1001", "MT1001", "A", "N");
        photoRow(app, "B1", "EQ1001", "*", "B", "N");
        photoRow(app, "C1", "EQ1001", "MT1002", "C", "N");
        photoRow(app, "C2", "EQ1001", "MT1001", "C", "N");
        photoRow(app, "X1", "EQ9999", "MT1001", "C", "N");
        Activity gallery = Screens.start(new Intent(app, ImageGalleryActivity.class));
        // shown[k] is the count after the k-th radio; the class choice persists across groups, so
        // SETMTNO_Y counts assigned photos among all classes: A1, C1, C2 give 3, and B1 alone
        // gives 1 for N.
        int[] shown = new int[6];
        int i = 0;
        for (int radio : new int[]{R.id.radioKDCLASS_A, R.id.radioKDCLASS_B, R.id.radioKDCLASS_C, R.id.radioKDCLASS_ALL, R.id.radioSETMTNO_Y, R.id.radioSETMTNO_N}) {
            Screens.click(gallery, radio);
            shown[i++] = ((RecyclerView) gallery.findViewById(R.id.recyclerView)).getAdapter().getItemCount();
        }
        assertArrayEquals(new int[]{1, 1, 2, 4, 3, 1}, shown);
        // The star item shows the assignment choice too, and the choice filters.
        app._current_RVSNO_MTNO = "*";
        gallery = Screens.start(new Intent(app, ImageGalleryActivity.class));
        Screens.click(gallery, R.id.radioKDCLASS_ALL);
        Screens.click(gallery, R.id.radioSETMTNO_Y);
        assertEquals(3, ((RecyclerView) gallery.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
        Screens.click(gallery, R.id.radioSETMTNO_ALL);
        assertEquals(4, ((RecyclerView) gallery.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
        // Opened for one item (the entry's photo slot): its photos of the class chosen, the assignment choice hidden.
        app._current_RVSNO_MTNO = "MT1001";
        app._current_RVSNO_UN = "組";
        app._current_RVSNO_KDCLASS = "C";
        gallery = Screens.start(new Intent(app, ImageGalleryActivity.class));
        assertEquals(1, ((RecyclerView) gallery.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
        assertEquals(View.INVISIBLE, gallery.findViewById(R.id.layoutSETMTNO).getVisibility());
    }

    @Test
    public void uploadedPhotoIsRefusedForEdit() throws Exception {
        AppApplication app = startedApp();
        order(app, "P01", "R0001", "EQ1001", "冷卻水泵");
        photoRow(app, "U1", "EQ1001", "MT1001", "A", "Y");
        Activity gallery = Screens.start(new Intent(app, ImageGalleryActivity.class));
        RecyclerView grid = gallery.findViewById(R.id.recyclerView);
        // An uploaded row (ULMK Y) carries the uploaded marker in its caption.
        assertEquals("(1)(已上傳)【施工前】\n軸封", caption(grid));
        grid.getChildAt(0).findViewById(R.id.btnEDIT).performClick();
        Screens.idle(0);
        // Editing is refused with a toast and the error sound, and no dialog opens.
        assertEquals("已上傳，不可修改!!", ShadowToast.getTextOfLatestToast());
        assertEquals("error.mp3", lastSound);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void photoAtTheTargetSizeIsSaved() throws Exception {
        AppApplication app = startedApp();
        order(app, "P01", "R0001", "EQ1001", "冷卻水泵");
        // Both camera paths, repair-order and item, each with its own following screen.
        for (Class<?>[] screens : new Class<?>[][]{{CustomRvsnoCameraActivity.class, TransitionsRvsnoActivity.class}, {NAA1CameraActivity.class, TransitionsCntrnoRvsnoActivity.class}}) {
            Screens.pause();
            Activity camera = Screens.start(new Intent(app, screens[0]));
            String photo = app._PHOTO_PATH + "/NAA1/TC01_P01_R0001/" + app._current_ID + ".jpg";
            // A capture already 1024 wide is stored at that width.
            takePhoto(camera, 1024, 768, screens[1]);
            assertEquals(1024, readPhoto(photo).getWidth());
        }
        // Each pass adds one row, two in all.
        assertEquals(2, count(app, "SELECT COUNT(*) FROM TXD000NAA13"));
    }

    @Test
    public void photoThatCannotBeWrittenReturnsToTheCamera() throws Exception {
        AppApplication app = startedApp();
        order(app, "P01", "R0001", "EQ1001", "冷卻水泵");
        // The order's folder cannot be made: a plain file has its name.
        new File(app._PHOTO_PATH, "NAA1").mkdirs();
        assertTrue(new File(app._PHOTO_PATH + "/NAA1/TC01_P01_R0009").createNewFile());
        for (Class<?>[] screens : new Class<?>[][]{{CustomRvsnoCameraActivity.class, TransitionsRvsnoActivity.class}, {NAA1CameraActivity.class, TransitionsCntrnoRvsnoActivity.class}}) {
            // R0001 is current while the camera screen starts and R0009 when the photo returns, so
            // the save aims at the blocked folder.
            app._current_RVSNO = "R0001";
            Activity camera = Screens.start(new Intent(app, screens[0]));
            app._current_RVSNO = "R0009";
            takePhoto(camera, 1600, 1200, screens[1]);
        }
        // Neither path writes a row.
        assertEquals(0, count(app, "SELECT COUNT(*) FROM TXD000NAA13"));
    }

    @Test
    public void cameraScreenRecreatedWaitsForItsCapture() throws Exception {
        AppApplication app = startedApp();
        order(app, "P01", "R0001", "EQ1001", "冷卻水泵");
        // Built through a controller so the screen can be recreated as after a configuration
        // change.
        ActivityController<CustomRvsnoCameraActivity> camera = Robolectric.buildActivity(CustomRvsnoCameraActivity.class, new Intent(app, CustomRvsnoCameraActivity.class)).setup();
        String id = app._current_ID;
        ShadowActivity.IntentForResult capture = shadowOf(camera.get()).getNextStartedActivityForResult();
        Screens.pause();
        camera.recreate();
        // Recreation keeps the current ID, so the photo still lands under the same name.
        assertEquals(id, app._current_ID);
        // Any start recorded after recreation must not be a second capture; the loop drains them
        // all.
        for (ShadowActivity.IntentForResult again; (again = shadowOf(camera.get()).getNextStartedActivityForResult()) != null; ) {
            assertNotEquals(MediaStore.ACTION_IMAGE_CAPTURE, again.intent.getAction());
        }
        Bitmap photo = Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888);
        try (FileOutputStream file = new FileOutputStream(((Uri) capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath())) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, file);
        }
        // The result of the first capture is delivered to the recreated screen, which saves it.
        shadowOf(camera.get()).receiveResult(capture.intent, Activity.RESULT_OK, null);
        assertTrue(Screens.next() instanceof TransitionsRvsnoActivity);
        assertEquals(1024, readPhoto(app._PHOTO_PATH + "/NAA1/TC01_P01_R0001/" + id + ".jpg").getWidth());
    }

    @Test
    public void mediaRowsAndFilesGoOnlyForThePhotoMeant() throws Exception {
        AppApplication app = startedApp();
        order(app, "P01", "R0001", "EQ1001", "冷卻水泵");
        // A zero-byte file and a one-byte file stand for an empty and a written photo.
        File empty = new File(app._PHOTO_PATH, "empty.jpg");
        assertTrue(empty.createNewFile());
        File other = new File(app._PHOTO_PATH, "other.jpg");
        Files.write(other.toPath(), new byte[]{1});
        // Back on the camera screen removes the row of the photo it asked for, not the row listed last.
        Activity camera = Screens.start(new Intent(app, CustomRvsnoCameraActivity.class));
        // peek leaves the capture request queued.
        String shot = ((Uri) shadowOf(camera).peekNextStartedActivityForResult().intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath();
        MediaStandIn.rows.addAll(Arrays.asList(new String[]{"1", shot}, new String[]{"2", empty.getPath()}, new String[]{"3", other.getPath()}));
        pressBack(camera);
        // Only row 1, the target the screen asked for, is removed.
        assertEquals("[2, 3]", mediaIds());
        // The zero-byte sweep removes the empty photo's row and its file.
        PhotoUtils.deleteLastZeroBytePhoto(app);
        // Only the empty photo's row and file go; the one-byte photo stays.
        assertEquals("[3]", mediaIds());
        assertFalse(empty.exists());
        // A row without a path stops the zero-byte scan; its cursor is closed all the same.
        MediaStandIn.rows.add(new String[]{"4", null});
        assertThrows(NullPointerException.class, () -> PhotoUtils.findZeroBytePhotos(app));
        assertTrue(MediaStandIn.last.isClosed());
    }

    @Test
    public void undecodablePhotoShowsTheDefaultAndARefusedDeleteKeepsItsFile() throws Exception {
        AppApplication app = startedApp();
        order(app, "P01", "R0001", "EQ1001", "冷卻水泵");
        photoRow(app, "D1", "EQ1001", "MT1001", "A", "N");
        File photo = new File(app._PHOTO_PATH, "D1.jpg");
        // Encrypted bytes that decrypt to text, not to a JPEG.
        Files.write(photo.toPath(), DES3Utils.encryptMode("no picture".getBytes("UTF-8")));
        for (Class<?> album : new Class<?>[]{PhotoCntrnoRvsnoGalleryActivity.class, PhotoRvsnoGalleryActivity.class}) {
            ViewPager pager = Screens.start(new Intent(app, album)).findViewById(R.id.viewPager);
            // Each album still builds one page for the photo.
            assertEquals(1, pager.getChildCount());
        }
        // The database refuses the delete: the row and its photo stay.
        app._databse.getWritableDatabase().execSQL("CREATE TRIGGER KEEP BEFORE DELETE ON TXD000NAA13 BEGIN SELECT RAISE(ABORT, 'locked'); END");
        Activity gallery = Screens.start(new Intent(app, ImageGalleryActivity.class));
        ((RecyclerView) gallery.findViewById(R.id.recyclerView)).getChildAt(0).findViewById(R.id.btnDEL).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.idle(0);
        // The aborted delete leaves the row, and the file is kept too.
        assertEquals(1, count(app, "SELECT COUNT(*) FROM TXD000NAA13"));
        assertTrue(photo.exists());
    }

    @Test
    public void showImageTaskOpensTheViewerOnTopWithoutTheBytes() throws Exception {
        AppApplication app = startedApp();
        Bitmap photo = Bitmap.createBitmap(1024, 768, Bitmap.Config.ARGB_8888);
        java.io.ByteArrayOutputStream jpeg = new java.io.ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        File file = new File(app._PHOTO_PATH, "S1.jpg");
        // Stored as the app stores photos: the JPEG encrypted with DES3Utils.
        Files.write(file.toPath(), DES3Utils.encryptMode(jpeg.toByteArray()));
        // The task takes the file to show from this application field.
        app._IMAGES_SHOW_FILENAME = file.getPath();
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        new ShowImageTask(screen, screen).execute();
        Screens.waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent shown = shadowOf(app).peekNextStartedActivity();
        // The intent carries exactly these two flags.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK, shown.getFlags());
        // No image bytes travel in the intent, yet the viewer shows the full 1024-wide photo.
        assertNull(shown.getByteArrayExtra("IMAGEBYTE"));
        Activity viewer = Screens.next();
        assertEquals(1024, ((BitmapDrawable) ((ImageView) viewer.findViewById(R.id.ImgView)).getDrawable()).getBitmap().getWidth());
    }

    /** Signs in and puts three downloaded orders (R0001, R0002 of contract K1001, R0003 of K1002) and K1001's items in the database. */
    private Activity signInWithOrders() throws Exception {
        // The server is created here, so down stops it only for tests that call this method.
        server = new StubServer();
        Activity main = Session.signIn(server, "V001", "E001", "1234");
        AppApplication app = (AppApplication) main.getApplication();
        SQLiteDatabase db = app._databse.getWritableDatabase();
        String sql = "INSERT INTO TXD000NA011 (ID, CO, PMFCT, RVSNO, EQNO, EQNM, CNTRCO, CNTRNO, CNTRNONM, CNTRVND) VALUES (?,?,?,?,?,?,?,?,?,?)";
        db.execSQL(sql, new Object[]{"N1", "TC01", "P01", "R0001", "EQ1001", "冷卻水泵", "TC01", "K1001", "泵浦維修合約", "V001"});
        db.execSQL(sql, new Object[]{"N2", "TC01", "P01", "R0002", "EQ1002", "空壓機", "TC01", "K1001", "泵浦維修合約", "V001"});
        db.execSQL(sql, new Object[]{"N3", "TC01", "P02", "R0003", "EQ1003", "輸送帶", "TC01", "K1002", "輸送設備合約", "V001"});
        sql = "INSERT INTO TXD000NA012 (ID, CO, EGNO, MTNO, MTNM, EGM, UN) VALUES (?,?,?,?,?,?,?)";
        db.execSQL(sql, new Object[]{"M1", "TC01", "K1001", "MT1001", "軸封", "φ50", "組"});
        db.execSQL(sql, new Object[]{"M2", "TC01", "K1001", "MT1002", "軸承", "6205", "個"});
        Screens.pause();
        return main;
    }

    /** The app started (database and photo folder laid out) and E001 of V001 signed in. */
    private static AppApplication startedApp() {
        // Launches from the start screen and waits; the login fields are then set by hand, so no
        // server is needed.
        Screens.launch();
        Screens.idle(600);
        AppApplication app = (AppApplication) Screens.next().getApplication();
        app._LOGIN_VNDNO = "V001";
        app._LOGIN_VNDNM = "廠商V001";
        app._LOGIN_EMPID = "E001";
        app._LOGIN_NM = "王大明";
        return app;
    }

    /** The order chosen, as the order lists set it. */
    private static void order(AppApplication app, String pmfct, String rvsno, String eqno, String eqnm) {
        // The company is always TC01, matching folder names such as TC01_P01_R0001.
        app._current_RVSNO_CO = "TC01";
        app._current_RVSNO_PMFCT = pmfct;
        app._current_RVSNO = rvsno;
        app._current_RVSNO_EQNO = eqno;
        app._current_RVSNO_EQNM = eqnm;
    }

    private static void photoRow(AppApplication app, String id, String eqno, String mtno, String kdclass, String ulmk) {
        // Name and unit follow the item (MT1001, *, or any other), and the class name follows A, B
        // or anything else.
        String mtnm = mtno.equals("MT1001") ? "軸封" : mtno.equals("*") ? "*" : "軸承";
        String kdclassnm = kdclass.equals("A") ? "施工前" : kdclass.equals("B") ? "施工中" : "施工後";
        // The photo file is id.jpg in the photo root, such as D1.jpg, which the undecodable-photo
        // test writes there.
        app._databse.getWritableDatabase().execSQL("INSERT INTO TXD000NAA13 (ID, CO, PMFCT, RVSNO, EQNO, MTNO, MTNM, UN, KDCLASS, KDCLASSNM, ACGPEENM, ACGPEEPATH, COMT, ULMK, TXDAT) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
                new Object[]{id, "TC01", "P01", "R0001", eqno, mtno, mtnm, mtno.equals("MT1001") ? "組" : "個", kdclass, kdclassnm, id + ".jpg", app._PHOTO_PATH, "", ulmk, "2026/01/01 10:00:00"});
    }

    /** Plays the camera app for the camera screen: a JPEG of w x h at the capture intent's EXTRA_OUTPUT, then OK; the photo goes through the next screen, which returns to the camera. */
    private static Activity takePhoto(Activity camera, int w, int h, Class<?> next) throws Exception {
        Bitmap photo = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // A solid colour fill gives the JPEG real content.
        photo.eraseColor(0xff3366cc);
        // The given next screen must follow the result, and then a screen of the camera's own
        // class.
        assertTrue(next.isInstance(answerCamera(camera, photo, Activity.RESULT_OK)));
        Activity again = Screens.next();
        assertEquals(camera.getClass(), again.getClass());
        return again;
    }

    private static Activity cancelCamera(Activity camera) throws Exception {
        return answerCamera(camera, null, Activity.RESULT_CANCELED);
    }

    private static Activity answerCamera(Activity camera, Bitmap photo, int result) throws Exception {
        AppApplication app = (AppApplication) camera.getApplication();
        // Takes the pending capture request, so each request is answered once.
        ShadowActivity.IntentForResult capture = shadowOf(camera).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        Uri out = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The target is DIR_STR from the camera bundle, a slash, the current ID and .jpg.
        assertEquals(app._CAMERA_BUNDLE.getString("DIR_STR") + "/" + app._current_ID + ".jpg", out.getPath());
        // A null photo leaves the target as it is, as for a cancel or an empty capture.
        if (photo != null) {
            try (FileOutputStream file = new FileOutputStream(out.getPath())) {
                photo.compress(Bitmap.CompressFormat.JPEG, 90, file);
            }
        }
        shadowOf(camera).receiveResult(capture.intent, result, null);
        return Screens.next();
    }

    /** A stored photo: encrypted (it passes the decryption's check), and a JPEG once decrypted. */
    private static Bitmap readPhoto(String path) throws Exception {
        byte[] plain = DES3Utils.decryptMode(Files.readAllBytes(new File(path).toPath()));
        // A null result means decryption gave nothing back.
        assertNotNull(plain);
        return BitmapFactory.decodeByteArray(plain, 0, plain.length);
    }

    private static String thumbnail(String photo) {
        // THUMBNAIL_ plus the photo's file name, kept in the same folder.
        return "THUMBNAIL_" + new File(photo).getName();
    }

    /** The photo's row, column by column, TXDAT aside. */
    private static void assertRow(AppApplication app, String name, String... expected) {
        try (Cursor c = app._databse.getReadableDatabase().rawQuery("SELECT * FROM TXD000NAA13", null)) {
            // Exactly one photo row must exist.
            assertEquals(1, c.getCount());
            c.moveToFirst();
            String[] actual = new String[expected.length];
            for (int i = 0; i < expected.length; i++) {
                // Column 0 is the ID, so expected values start at column 1; the column after the
                // last one is TXDAT, only checked to be non-empty.
                actual[i] = c.getString(i + 1);
            }
            // The ID is the file name without .jpg.
            assertEquals(name, c.getString(0) + ".jpg");
            assertArrayEquals(expected, actual);
            assertFalse(c.getString(expected.length + 1).isEmpty());
        }
    }

    /** A tap on the first photo opens the viewer with the decrypted full photo; Back returns to the gallery under it. */
    private static void assertViewerShows(RecyclerView grid, int width) {
        grid.getChildAt(0).findViewById(R.id.imageView).performClick();
        Activity viewer = Screens.next();
        assertEquals(width, ((BitmapDrawable) ((ImageView) viewer.findViewById(R.id.ImgView)).getDrawable()).getBitmap().getWidth());
        pressBack(viewer);
        // The viewer finishes on Back and starts nothing, so the gallery under it resumes.
        assertTrue(viewer.isFinishing());
        assertNull(shadowOf(viewer.getApplication()).getNextStartedActivity());
    }

    private static String mediaIds() {
        // Ids of the provider's rows in order, for example [2, 3].
        return MediaStandIn.rows.stream().map(row -> row[0]).collect(Collectors.toList()).toString();
    }

    private static String caption(RecyclerView grid) {
        // Caption of the first cell in the grid.
        return ((TextView) grid.getChildAt(0).findViewById(R.id.txtCOMT)).getText().toString();
    }

    private static int count(AppApplication app, String sql) {
        // Used only with COUNT(*), which always yields one row.
        try (Cursor c = app._databse.getReadableDatabase().rawQuery(sql, null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    private static void pressBack(Activity screen) {
        // Back is sent to the activity directly, then the looper idles so any screen it starts is
        // recorded.
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Screens.idle(0);
    }
}
