/*
 * Installs the app's SQLite database by copying a bundled asset over the file at DB_PATH/DB_NAME,
 * and can copy that installed file into the app's external files directory or archive it as a
 * password-protected zip on external storage. Both asset copies open and close a DBInit helper
 * first, so whatever it sets up is done before the file is overwritten; the language variant
 * differs only in which asset it reads. The export picks a storage root from /proc/mounts, writes
 * a timestamped zip under MOSVND/backup, then deletes the other zips there. Errors are logged and
 * swallowed, and the public wrappers drop the private copies' boolean result.
 */
package com.taltavia.mosvnd.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.util.Log;

import com.tamsiree.rxkit.RxFileTool;
import com.tamsiree.rxkit.RxZipTool;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Scanner;
import java.util.Vector;

public class DBManager {
    public static final String PACKAGE_NAME = "com.taltavia.mosvnd";
    public static final String DB_NAME = "mosvnd";
    /**
     * When the data directory is "/data", this gives "/data" + "/data" + "/" + "com.taltavia.mosvnd" +
     * "/databases" = "/data/data/com.taltavia.mosvnd/databases".
     */
    public static final String DB_PATH = "/data"
            + Environment.getDataDirectory().getAbsolutePath() + "/"
            + PACKAGE_NAME+"/databases";

    private SQLiteDatabase database;
    /**
     * Chunk size for every copy loop in this class; each copy allocates one buffer of this many
     * bytes.
     */
    private final int BUFFER_SIZE = 400000;
    private Context context;

    public DBManager(Context context) {
        this.context = context;

    }

    public void copyAssetsDatabaseToData() {
        String databaseDir = DBManager.DB_PATH + "/";
        copyAssetsDatabaseToData(databaseDir);
    }

    /**
     * For example, lang "en" makes the private copy read database/mosvnd_init_en.sqlite.
     */
    public void copyAssetsDatabaseToDataByLang(String lang) {
        String databaseDir = DBManager.DB_PATH + "/";
        copyAssetsDatabaseToData(databaseDir, lang);
    }

    /**
     * Returns true only when the path exists and is a regular file, so a directory with that name
     * also gives false.
     */
    public boolean isDataBaseExist() {

        File f = null;
        try {

            // The same path the asset copies write to, since they pass DB_PATH + "/" as dbDir and
            // append DB_NAME.
            f = new File(DBManager.DB_PATH + "/" + DB_NAME);
            if (f.isFile())
                return true;
        } catch (Exception e) {
            Log.e(getClass().getName() + ".isDataBaseExist()", e.toString());
        }
        return false;
    }

    // Copies the database file into the app's external files directory
    public void copyDataBaseToPackageFiles(String name) {
        File databasePath = new File(DBManager.DB_PATH + "/" + DB_NAME);

        // Try-with-resources closes both streams on success and on error; the input is opened
        // first, so a missing database file throws before the destination file is created.
        try (
                InputStream is = new FileInputStream(databasePath);
                FileOutputStream dbFileStream = new FileOutputStream(context.getExternalFilesDir(null) + "/" + name)) {
            byte[] buffer = new byte[BUFFER_SIZE];
            int length;

            // read returns -1 at end of file, which ends the loop; each chunk is written with its
            // actual length, so a short final read copies no stale buffer bytes.
            while ((length = is.read(buffer)) > 0) {
                dbFileStream.write(buffer, 0, length);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true only after the whole asset has been written; FileNotFoundException covers a
     * missing asset or a destination that cannot be opened, and any other exception also yields
     * false.
     */
    private boolean copyAssetsDatabaseToData(String dbDir) {
        boolean res = false;


        try {

            DBInit dbInit = new DBInit(context);
            dbInit.getReadableDatabase();
            dbInit.close();

            // Resources open in order, so if the asset is missing the FileOutputStream is never
            // created and the existing database file is not truncated.
            try (
                    InputStream is = context.getAssets()
                            .open("database/mosvnd_init.sqlite");
                    FileOutputStream os = new FileOutputStream(dbDir + DB_NAME)) {
                byte[] buffer = new byte[BUFFER_SIZE];
                int length;
                while ((length = is.read(buffer)) > 0) {
                    os.write(buffer, 0, length);
                }
            }

            res = true;
        } catch (FileNotFoundException e) {
            Log.e("Database", "File not found");
            e.printStackTrace();

            res = false;
        } catch (Exception e) {
            Log.e("Database", "IO exception");
            e.printStackTrace();

            res = false;
        }
        return res;
    }

    /**
     * An unknown lang makes the asset open fail, which returns false and leaves the current
     * database untouched because the output stream is never opened.
     */
    private boolean copyAssetsDatabaseToData(String dbDir, String lang) {
        boolean res = false;


        try {

            DBInit dbInit = new DBInit(context);
            dbInit.getReadableDatabase();
            dbInit.close();

            try (
                    InputStream is = context.getAssets()
                            .open("database/mosvnd_init_" + lang + ".sqlite");
                    FileOutputStream os = new FileOutputStream(dbDir + DB_NAME)) {
                byte[] buffer = new byte[BUFFER_SIZE];
                int length;
                while ((length = is.read(buffer)) > 0) {
                    os.write(buffer, 0, length);
                }
            }

            res = true;
        } catch (FileNotFoundException e) {
            Log.e("Database", "File not found");
            e.printStackTrace();

            res = false;
        } catch (Exception e) {
            Log.e("Database", "IO exception");
            e.printStackTrace();

            res = false;
        }
        return res;
    }

    public void exportDatabse() {

        try {

            File sd = new File(getSDCARDPath());
            File data = Environment.getDataDirectory();

            // If the chosen storage root is not writable, the method returns without writing or
            // logging anything.
            if (sd.canWrite()) {

                File directory = new File(getSDCARDPath(), "MOSVND");
                File directoryBackUp = new File(directory, "backup");
                String backUpPath = directoryBackUp.getAbsolutePath();

                if (!directoryBackUp.exists()) {

                    directoryBackUp.mkdirs();
                }
                // Repeated separators collapse when the path is resolved, so this names the
                // databases file for PACKAGE_NAME under the data directory.
                String currentDBPath = data + "///data//" + PACKAGE_NAME + "//databases//" + DB_NAME;
                String toBackup = "backup_mosvnd_" + Utils.getDate() + "_" + Utils.getTime();
                File backupDB = new File(directoryBackUp, toBackup + ".zip");
                RxZipTool.zipEncrypt(currentDBPath, backupDB.getAbsolutePath(), true, "BACKUP_ZIP_PASSWORD_PLACEHOLDER");


                // Keep only the newest backup archive
                Vector backupNames = RxFileTool.GetAllFileName(backUpPath, "zip");
                // Any zip in the backup folder whose name differs from the new archive, ignoring
                // case, is deleted, so only the archive just written remains.
                for (int i = 0; i < backupNames.size(); i++) {

                    if (!backupNames.get(i).toString().equalsIgnoreCase(toBackup + ".zip")) {

                        File oldBackup = new File(directoryBackUp, backupNames.get(i).toString());
                        String del = oldBackup.getAbsolutePath();
                        RxFileTool.deleteFile(del);

                    }
                }


            }


        } catch (Exception e) {
            Log.e("Database", "IO exception");
            e.printStackTrace();

        }


    }

    public void closeDatabase() {
        // Nothing in this class opens database, so there may be nothing to close.
        if (database != null)
            database.close();
    }

    // Returns the mount point of the first vold block device listed in /proc/mounts,
    // falling back to the primary external storage
    private String getSDCARDPath() {
        try {
            File mounts = new File("/proc/mounts");
            if (mounts.exists()) {
                try (Scanner scanner = new Scanner(mounts)) {
                    while (scanner.hasNext()) {
                        String line = scanner.nextLine();
                        if (line.startsWith("/dev/block/vold/")) {
                            // A /proc/mounts line lists device, mount point, type and options
                            // separated by spaces, so "/dev/block/vold/179:1 /mnt/sdcard vfat rw 0
                            // 0" yields "/mnt/sdcard".
                            return line.split(" ")[1];
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Used when /proc/mounts is absent, has no vold line, or cannot be read.
        return Environment.getExternalStorageDirectory().getPath();
    }
}
