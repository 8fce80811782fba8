/*
 * Runs one server query off the main thread and passes its Boolean answer to a callback on the
 * main thread. The callback receives the value of BrisariaServerFacade.blockUpload(), or null when
 * that call throws.
 */
package app.brisaria.android.upload;

import android.os.AsyncTask;

import app.brisaria.android.account.BrisariaServerFacade;
import app.brisaria.android.activity.BrisariaLogger;

public class AppEnabledAsyncTask extends AsyncTask<Void, Void, Boolean> {


    private AppEnableCallback callback;

    public AppEnabledAsyncTask(AppEnableCallback callback) {
        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {

    }

    @Override
    protected Boolean doInBackground(Void[] params) {
        try {
            return BrisariaServerFacade.blockUpload();
        } catch (Exception e) {
            BrisariaLogger.d("AppEnabledAsyncTask error", e.getMessage());
        }
        // Reached only after an exception, so onServerResponse must cope with null before
        // unboxing.
        return null;
    }

    @Override
    protected void onPostExecute(Boolean result) {

        callback.onServerResponse(result);
    }

    public interface AppEnableCallback {
        void onServerResponse(Boolean result);
    }
}
