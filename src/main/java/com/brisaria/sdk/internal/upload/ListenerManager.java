/*
 * Creates the transfer listener for one sequence, joining its status, the upload service, the
 * sequence itself and the uploader.
 */
package com.brisaria.sdk.internal.upload;

import com.brisaria.sdk.sequences.MAPSequence;
import com.brisaria.sdk.sequences.Status;

class ListenerManager {
    BrisariaTransferListener createBrisariaTransferListener(Status status, BrisariaUploadService service,
                                                           MAPSequence sequence, Uploader uploader) {
        return new BrisariaTransferListener(status, service, sequence, uploader);
    }
}
