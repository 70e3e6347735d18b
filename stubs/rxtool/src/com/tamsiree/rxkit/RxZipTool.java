// Stand-in for RxTool's RxZipTool class, written from this app's calls.
package com.tamsiree.rxkit;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.AesKeyStrength;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import java.io.File;
import java.io.IOException;

public class RxZipTool {

    /**
     * Zips the file or folder src into dest, AES-256 encrypted with pwd. For a folder,
     * isCreateDir keeps the folder itself as the archive's top entry. True on success.
     */
    public static boolean zipEncrypt(String src, String dest, boolean isCreateDir, String pwd) {
        ZipParameters params = new ZipParameters();
        params.setEncryptFiles(true);
        params.setEncryptionMethod(EncryptionMethod.AES);
        params.setAesKeyStrength(AesKeyStrength.KEY_STRENGTH_256);
        params.setIncludeRootFolder(isCreateDir);
        File source = new File(src);
        try (ZipFile zip = new ZipFile(dest, pwd.toCharArray())) {
            if (source.isDirectory()) {
                zip.addFolder(source, params);
            } else {
                zip.addFile(source, params);
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
