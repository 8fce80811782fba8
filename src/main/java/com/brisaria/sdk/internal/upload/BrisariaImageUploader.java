package com.brisaria.sdk.internal.upload;

import com.brisaria.sdk.internal.upload.v2.FileTransfer;
import com.brisaria.sdk.internal.upload.v2.pojo.ImageFields;
import com.brisaria.sdk.internal.upload.v2.pojo.Session;

import java.io.File;

/**
 * Uploads one image of a sequence into the sequence's upload session.
 */
class BrisariaImageUploader {

    private final FileTransfer fileTransfer;
    private final File file;
    private final ImageFields fields;
    private final Session session;

    BrisariaImageUploader(FileTransfer fileTransfer, File file, ImageFields fields, Session session) {
        this.fileTransfer = fileTransfer;
        this.file = file;
        this.fields = fields;
        this.session = session;
    }

    /**
     * Starts the transfer; its outcome reaches the transfer listener. Without a session to post
     * into, the upload fails at once.
     */
    void upload() throws UploadFailedException {
        if (session == null || session.getUrl() == null) {
            throw new UploadFailedException(file, -1);
        }
        fileTransfer.upload(file, fields, session);
    }

    void cancelUpload() {
        fileTransfer.cancel();
    }
}
