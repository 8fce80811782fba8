package com.brisaria.sdk.internal.upload;

import android.content.Intent;
import android.net.NetworkInfo;

import com.google.gson.Gson;
import com.brisaria.sdk.sequences.MAPSequence;

import java.io.IOException;

/**
 * Callbacks for network changes, progress, finished sequences and uploads, suspension and start.
 */
interface UploadListener {
    /**
     * Connectivity event. Might be lost, connected to wifi, connected to
     * data
     * @param state Network State
     * @param networkType Network Type
     */
    void onNetworkStatus(final NetworkInfo.State state, final int networkType);
    void onProgress(final UploadStatusEvent progress);
    void onUploadFinished();
    void onSequenceFinished(final MAPSequence sequence);
    void onSuspended(final Cancelled cancelType);
    void onStart();

    /**
     * Holds different un-uploaded states, housing relevant information about the changes
     */
     class Cancelled {
        private static final String EXCEPTION_KEY = "exception";
        private static final String REASON_KEY = "reason";
        private static final String TAG = Cancelled.class.getCanonicalName();

        private Upload upload;
        private Exception exception;

        /**
         * User cancelled via screen, automatic via network change
         * @param exception Error message
         */
        public Cancelled(Upload upload, Exception exception) {
            this.exception = exception;
            this.upload = upload;
        }

        public static void prepareSuspendIntent(final Intent intent, final Upload upload, final BrisariaUploadService.Suspended reason,
                                                final Exception exception) {
            // Stored as the enum name so that getReason can rebuild it with valueOf.
            intent.putExtra(REASON_KEY, reason.name());

            if (exception != null) {
                // The exception is stored as Gson JSON and can be rebuilt with getException.
                String exceptionString = new Gson().toJson(exception);
                intent.putExtra(EXCEPTION_KEY, exceptionString);
            }
            if (upload != null) {
                upload.putUpload(intent);
            }
        }


        /**
         * Get the reason for the action being terminated
         * @param intent intent holding the reason
         * @return the reason, or null if missing or unknown
         */
        public static BrisariaUploadService.Suspended getReason(final Intent intent) {

            BrisariaUploadService.Suspended reason = null;
            // A missing extra makes valueOf throw NullPointerException and an unknown name throws
            // IllegalArgumentException. Both are caught and give null.
            try {
                String enumName = intent.getStringExtra(REASON_KEY);
                reason = BrisariaUploadService.Suspended.valueOf(enumName);
            } catch (Exception e) {
                reason = null;
            }
            return reason;
        }

        /**
         * Reconstructs an exception
         * @param intent intent holding the serialized exception
         * @param reason reason used to pick the exception type
         * @return the exception, or null if none was stored
         */
        public static Exception getException(Intent intent, BrisariaUploadService.Suspended reason) {
            String json = intent.getStringExtra(EXCEPTION_KEY);
            return getException(json, reason);
        }


        /**
         * Deserializes an exception, choosing its type by the suspension reason
         * @param json serialized exception
         * @param reason reason used to pick the exception type
         * @return the exception, or null if json is null
         */
        public static Exception getException(String json, BrisariaUploadService.Suspended reason) {

            if (json == null) {
                return null;
            }

            if (reason == null) {
                 return new Gson().fromJson(json, Exception.class);
            }
            // The reason picks the class Gson builds: SERVER_ERROR gives UploadFailedException,
            // NETWORK_ERROR gives IOException, and anything else gives a plain Exception.
            switch (reason) {
                case SERVER_ERROR:
                    return new Gson().fromJson(json, UploadFailedException.class);
                case NETWORK_ERROR:
                    return new Gson().fromJson(json, IOException.class);
                default:
                    return new Gson().fromJson(json, Exception.class);
            }
        }

        /**
         * Retrieves exception, alternatively you can use getException(Intent) to retrieve it
         * directly from the intent
         * @return exception
         */
        public Exception getException() {
            return exception;
        }

        /**
         * Retrieve the upload
         * @return the upload
         */
        public Upload getUpload() {
            return upload;
        }
    }
}
