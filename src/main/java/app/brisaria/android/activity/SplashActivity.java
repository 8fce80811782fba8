/*
 * Shows a splash screen with a background image loaded asynchronously, then opens
 * TabbedMainActivity and finishes once permissions are granted or the security provider is
 * installed. When provider installation fails with a resolvable error, a Google Play services
 * dialog is shown; returning from it sets a flag that makes onPostResume retry the install.
 * Finishing right after the start keeps the splash screen out of the back stack.
 */
package app.brisaria.android.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import app.brisaria.R;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.DrawableImageViewTarget;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.security.ProviderInstaller;

import java.util.List;

public class SplashActivity extends RuntimePermissionsActivity implements ProviderInstaller.ProviderInstallListener {
    /**
     * A request code for Google Play services error resolution.
     */
    private static final int ERROR_DIALOG_REQUEST_CODE = 1;
    /**
     * Set in onActivityResult and consumed in onPostResume; it is cleared on every resume, so each
     * returned dialog causes at most one retry.
     */
    private boolean retryProviderInstall;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);


        setBackgroundImage();
    }

    @Override
    protected void onPermissionsGranted() {
        Intent mainIntent = new Intent(this, TabbedMainActivity.class);
        startActivity(mainIntent);
        finish();
    }



    private void setBackgroundImage() {
        View background = findViewById(R.id.background_image);
        if (background != null) {
            ImageView image = (ImageView) background;

            // Glide loads the raw resource off the main thread and sets the drawable on the view;
            // the null check skips loading when the layout has no such view.
            DrawableImageViewTarget dist = new DrawableImageViewTarget(image);

            // load async
            Glide.with(this)
                    .load(R.raw.dutone_base)
                    .into(dist);
        }
    }

    @Override
    public void onProviderInstalled() {
        // Same route as onPermissionsGranted.
        Intent mainIntent = new Intent(this, TabbedMainActivity.class);
        startActivity(mainIntent);
        finish();
    }

    @Override
    public void onProviderInstallFailed(int errorCode, Intent recoveryIntent) {
        GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
        if (availability.isUserResolvableError(errorCode)) {
            // Recoverable error. Show a dialog prompting the user to
            // install/update/enable Google Play services.
            availability.showErrorDialogFragment(
                    this,
                    errorCode,
                    ERROR_DIALOG_REQUEST_CODE,
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // The user chose not to take the recovery action
                            SplashActivity.this.onProviderInstallerNotAvailable();
                        }
                    });
        } else {
            // Google Play services is not available.
            onProviderInstallerNotAvailable();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the error dialog's request code triggers a retry; other results go to the
        // superclass alone.
        if (requestCode == ERROR_DIALOG_REQUEST_CODE) {
            // Set a flag so the installation is retried in onPostResume.
            retryProviderInstall = true;
        }
    }


    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Deferred to onPostResume rather than run in onActivityResult, because a new failure
        // shows a dialog fragment, which is allowed only once the activity's fragments have
        // resumed. Passing this as the listener sends the outcome back to onProviderInstalled or
        // onProviderInstallFailed.
        if (retryProviderInstall) {
            // Retry installation.
            ProviderInstaller.installIfNeededAsync(this, this);
        }
        retryProviderInstall = false;
    }


    private void onProviderInstallerNotAvailable() {

    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> permissions) {

    }

}
