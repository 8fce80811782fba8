/*
 * Creates an image uploader, passing the transfer, file, upload fields and session unchanged to
 * its constructor.
 */
package com.brisaria.sdk.internal.upload;

import com.brisaria.sdk.internal.upload.v2.FileTransfer;
import com.brisaria.sdk.internal.upload.v2.pojo.ImageFields;
import com.brisaria.sdk.internal.upload.v2.pojo.Session;

import java.io.File;

class BuildFactory {
    BrisariaImageUploader createImageUploader(FileTransfer fileTransfer, File file, ImageFields fields, Session session) {
        return new BrisariaImageUploader(fileTransfer, file, fields, session);
    }
}
