/*
 * Exception carrying the file whose upload failed and its HTTP status code; Cancelled.getException
 * deserializes SERVER_ERROR exceptions into this type.
 */
package com.brisaria.sdk.internal.upload;

import java.io.File;

class UploadFailedException extends Exception  {
    private File file;
    private int statusCode = -1;

    public UploadFailedException(File file, int statusCode) {
        super();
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
        String str = "unknown";

        // 404 gives "404 NOT FOUND", 408 and 504 both give TIMEOUT, and any other code such as 500
        // gives "500 unknown".
        switch (statusCode) {
            case 403:
                str = "FORBIDDEN";
                break;
            case 404:
                str = "NOT FOUND";
                break;
            case 408:
            case 504:
                str = "TIMEOUT";
                break;
        }

        return Integer.toString(statusCode) + " " + str;
    }
}
