/*
 * Value holder that pairs a Cancelled record with the BroadcastAction it belongs to, exposing both
 * through getters and setters.
 */
package com.brisaria.sdk.internal.upload;

class UploadCancelEvent {
    private static String TAG = UploadCancelEvent.class.getCanonicalName();

    private UploadListener.Cancelled cancelled;
    private BrisariaUploadService.BroadcastAction broadcastAction;

    /**
     * The second argument is the Cancelled record and is stored in the cancelled field.
     */
    public UploadCancelEvent(BrisariaUploadService.BroadcastAction uploadBroadCastAction, UploadListener.Cancelled upload) {
        this.cancelled = upload;
        this.setBroadcastAction(uploadBroadCastAction);
    }

    public UploadListener.Cancelled getCancelled() {
        return cancelled;
    }

    public void setCancelled(UploadListener.Cancelled cancelled) {
        this.cancelled = cancelled;
    }


    public BrisariaUploadService.BroadcastAction getBroadcastAction() {
        return broadcastAction;
    }

    public void setBroadcastAction(BrisariaUploadService.BroadcastAction broadcastAction) {
        this.broadcastAction = broadcastAction;
    }
}
