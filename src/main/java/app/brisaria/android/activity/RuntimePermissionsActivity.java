/*
 * Asks for camera, fine and coarse location and external storage write permissions through
 * EasyPermissions, and calls the subclass's onPermissionsGranted once all are held. A request is
 * made on every start, and on a resume that follows a pause with no request in between. The
 * permissionsRequestedThisSession flag carries that state across lifecycle callbacks. A denial
 * leads to a new request or, when permanent, to the app settings screen. A refused rationale
 * closes the activity.
 */
package app.brisaria.android.activity;

import android.Manifest;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import app.brisaria.R;

import java.util.List;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;
import pub.devrel.easypermissions.PermissionRequest;

/**
 * Requests the camera, location and external storage permissions.
 */
public abstract class RuntimePermissionsActivity extends FragmentActivity implements EasyPermissions.PermissionCallbacks
  , EasyPermissions.RationaleCallbacks {

  public static final int RC_CAMERA_LOCATION_STORAGE_CONTACTS = 1;
  /**
   * Track whether permissions have been requested to avoid repeated requests for
   * activity with multiple lifecycle evocation.
   */
  private boolean permissionsRequestedThisSession = false;


  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // Marks a request as made, so the resume that follows the permission dialog does not ask again
    // at once.
    permissionsRequestedThisSession = true;
    EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
  }

  @Override
  protected void onStart() {
    super.onStart();
    requestAllAppPermissions();
    permissionsRequestedThisSession = true;
  }

  @Override
  protected void onResume() {
    // Request again if nothing was requested since the last pause.
    if (!permissionsRequestedThisSession) {
      requestAllAppPermissions();
    }
    super.onResume();
  }

  @Override
  protected void onPause() {
    // Clearing the flag means the next resume requests again, unless onStart or a permission
    // result sets it first.
    permissionsRequestedThisSession = false;
    super.onPause();
  }

  /**
   * EasyPermissions calls this annotated method again once every permission under this request
   * code is granted, which then reaches onPermissionsGranted.
   */
  @AfterPermissionGranted(RC_CAMERA_LOCATION_STORAGE_CONTACTS)
  protected void requestAllAppPermissions() {
    String[] perms = {
        Manifest.permission.CAMERA,
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.WRITE_EXTERNAL_STORAGE};
    if (EasyPermissions.hasPermissions(this, perms)) {
      onPermissionsGranted();
    } else {
      EasyPermissions.requestPermissions(
          new PermissionRequest.Builder(this, RC_CAMERA_LOCATION_STORAGE_CONTACTS, perms)
              .setRationale(R.string.request_permission)
              .setTheme(R.style.Theme_AppCompat_Light_Dialog_Alert)
              .build());
    }
  }

  @Override
  public void onPermissionsDenied(int requestCode, List<String> perms) {
    // Permanently denied permissions cannot be requested again from the app, so the user is sent
    // to settings; otherwise the request repeats.
    if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
      new AppSettingsDialog.Builder(this).build().show();
    } else {
      requestAllAppPermissions();
    }
  }

  @Override
  public void onRationaleAccepted(int requestCode) {

  }

  @Override
  public void onRationaleDenied(int requestCode) {
    finish();
  }

  protected abstract void onPermissionsGranted();

  protected boolean permissionsAlreadyGranted() {
    final String[] perms = {
        Manifest.permission.CAMERA,
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.WRITE_EXTERNAL_STORAGE};
    return EasyPermissions.hasPermissions(this, perms);
  }

}
