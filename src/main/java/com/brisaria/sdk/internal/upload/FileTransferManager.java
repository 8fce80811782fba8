/*
 * Builds a FileTransfer from an upload service and a transfer listener, passing them in that
 * order.
 */
package com.brisaria.sdk.internal.upload;

import com.brisaria.sdk.internal.upload.v2.FileTransfer;
import com.brisaria.sdk.internal.upload.v2.UploadRxService;

class FileTransferManager {
    FileTransfer createFileTransfer(BrisariaTransferListener listener, UploadRxService service) {
        return new FileTransfer(service, listener);
    }
}
