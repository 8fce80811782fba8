/*
 * Base for Runnable tasks that write a byte array to a fixed file; subclasses supply run() and
 * call saveData. saveData logs the size and path, overwrites the file, and closes the stream even
 * when the write throws. closeOutput accepts null and prints close failures instead of throwing.
 */
package com.brisaria.sdk.internal;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A runnable that saves a file
 *
 */

public abstract class FileSaver implements Runnable {

    private static final String TAG = FileSaver.class.getCanonicalName();
    private final File file;

    public FileSaver(File file) {
        this.file = file;
    }

    protected static void closeOutput(OutputStream output) {
        if (null != output) {
            try {
                output.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    protected void saveData(byte[] jpegData) throws IOException {
        BrisariaLogger.d(TAG, String.format("saveData %s, file %s", jpegData.length,
                file.getAbsolutePath()));
        FileOutputStream output= null;
        try {
            // Opened without the append flag, so any existing content is replaced.
            output = new FileOutputStream(file);
            output.write(jpegData);
        } finally {
            closeOutput(output);
        }
    }

    public File getFile() {
        return file;
    }
}
