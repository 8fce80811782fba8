package com.brisaria.sdk.internal;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class FileUtils {
    private static final String TAG =  FileUtils.class.getName();

    /*
     * exeutes a File Copy
     * @param src is the source file
     * @param dst is the target file
     */
    public void copy(File src, File dst) throws IOException {
        // Overwrites dst and copies in 1024-byte chunks.
        StorageUtils.copy(src, dst);
    }
    /**
     * Determine if a directory is writable.
     * @param directory
     * @return
     */
    public static boolean canWriteDirectory(File directory) {
        boolean canDirectoryBeWritten = false;
        // If a file with this name already exists, createNewFile returns false and the directory
        // is reported as not writable.
        File testfile = new File(directory, "brisaria_test.txt");

        if(directory.exists() && directory.isDirectory()) {
            try {
                boolean res = testfile.createNewFile();
                // The probe file is deleted only if this call created it, so an existing file with
                // that name is left in place.
                if(res) {
                    testfile.delete();
                }
                canDirectoryBeWritten = res;
            } catch (IOException e) {
                canDirectoryBeWritten = false;

                BrisariaLogger.d(TAG, "Can't write directory "+directory);

            }
        }


        return canDirectoryBeWritten;
    }

    /**
     * Loads a String from a file
     * @param file the file containing data to load.
     * @return The file data as a String
     */
    public String readStringFromFile(File file) throws IOException {
        // The buffer is sized from the file length at this moment. The text is decoded with the
        // platform default charset.
        byte[] data = new byte[(int)file.length()];
        FileInputStream inputStream = new FileInputStream(file);
        try {
            inputStream.read(data);
        } finally {
            inputStream.close();
        }
        return new String(data);
    }

    /**
     * Cascade a directory delete
     * @param rootFile file or directory
     */
    public static void cascadingDelete(File rootFile) {
        if(!rootFile.exists()) {
            return;
        }
        if(!rootFile.isDirectory()) {
            rootFile.delete();
            return;
        }
        String[] files = rootFile.list();
        if(files != null) {
            for(int i=0; i<files.length; i++) {
                File file = new File(rootFile, files[i]);
                cascadingDelete(file);
                file.delete();
            }
        }
        rootFile.delete();
    }
}
