// Stand-in for RxTool's RxFileTool class, written from this app's calls.
package com.tamsiree.rxkit;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public class RxFileTool {

    public static boolean isFile(String path) {
        return path != null && new File(path).isFile();
    }

    /** The file's bytes, or null when it is missing or cannot be read. */
    public static byte[] readFile2Bytes(String path) {
        if (!isFile(path)) {
            return null;
        }
        try (InputStream in = new FileInputStream(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(in, out);
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }

    /** Deletes the file; true when it was a file and is gone. */
    public static boolean deleteFile(String path) {
        return isFile(path) && new File(path).delete();
    }

    /** Writes the stream into the file (creating its folder) and closes the stream. */
    public static boolean copyFile(InputStream in, File file) {
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        try (InputStream src = in; OutputStream out = new FileOutputStream(file)) {
            copy(src, out);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static boolean saveFile(InputStream in, String path) {
        return copyFile(in, new File(path));
    }

    /** Names of the files in dir whose names end with suffix. */
    public static Vector<String> GetAllFileName(String dir, String suffix) {
        Vector<String> names = new Vector<>();
        File[] files = new File(dir).listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isFile() && f.getName().endsWith(suffix)) {
                    names.add(f.getName());
                }
            }
        }
        return names;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
    }
}
