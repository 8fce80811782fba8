/*
 * Exception that carries the file whose upload failed and the HTTP status code; toString prints
 * the code and a short label, e.g. 404 gives "404 NOT FOUND", 408 or 504 give "TIMEOUT", and any
 * other code, such as 500, gives "500 unknown".
 */
package app.brisaria.android.sync;

import java.io.File;

/**
 * Thrown when a file upload fails with an HTTP status code.
 *
 */
public class UploadFailedException extends Exception {
    private File file;
    private int statusCode = -1;

    public UploadFailedException(File file, int statusCode) {
        this.file = file;
        this.statusCode = statusCode;
    }

    public File getFile() {
        return file;
    }

    public int getStatusCode() {
        return statusCode;
    }

    @Override
    public String toString() {
        String statusCodeString = "unknown";
        switch (statusCode) {
            case 403:
                statusCodeString = "FORBIDDEN";
                break;
            case 404:
                statusCodeString = "NOT FOUND";
                break;
            case 408: case 504:
                statusCodeString = "TIMEOUT";
        }
        return Integer.toString(statusCode) + " " + statusCodeString;
    }
}
