/*
 * Fetches the user's data from the server in the background with the stored JWT and saves the
 * organizations entry locally. The Context must be passed as the first parameter.
 */
package app.brisaria.android.profile;

import android.content.Context;
import android.os.AsyncTask;

import app.brisaria.android.account.BrisariaServerFacade;
import app.brisaria.android.activity.Utils;

/**
 * Fetches organizations and stores them locally
 */
public class FetchOrgsTask extends AsyncTask<Context, Integer, Void> {

    @Override
    protected Void doInBackground(Context... params) {
        String[] res;
        try {
            // Any failure in the fetch is printed and ends the task without saving.
            res = BrisariaServerFacade.getDataWithJwt(BrisariaServerFacade.getJwt(params[0]));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        // Arrays with four or fewer elements are ignored, so nothing is stored for them.
        if (res.length > 4) {
            Utils.saveOrganizations(params[0], res[BrisariaServerFacade.ORGANIZATIONS_POS]);
        }
        return null;
    }

}
