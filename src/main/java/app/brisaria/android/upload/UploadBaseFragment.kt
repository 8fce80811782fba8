/*
 * Base for the upload screens: it checks connectivity, builds confirmation dialogs whose text
 * counts images and sequences, and handles dialog cancels. A subclass calls checkUploadPrepared
 * first and, when it returns true, displayUploadDialog. Each dialog gets this fragment as its
 * DialogListener, so button and cancel events come back through the overrides below. The dialog
 * fields hold the most recently shown dialog of each kind, so the UPLOAD cancel handlers rely on
 * displayUploadDialog having run first.
 */
package app.brisaria.android.upload

import android.preference.PreferenceManager
import android.view.View
import app.brisaria.R
import app.brisaria.android.sync.UploadUtils
import app.brisaria.android.tabs.BaseFragment
import app.brisaria.android.tabs.NavBarFragments
import app.brisaria.android.ui.AlertDialogFragment
import app.brisaria.android.ui.DialogListener
import com.brisaria.sdk.sequences.MAPSequence

/**
 * Base class for all upload related screens
 */
abstract class UploadBaseFragment : BaseFragment(), DialogListener {

    /**
     * Each id is both the fragment tag passed to show and the dialogId compared in the cancel
     * callbacks.
     */
    val DELETE_DIALOG = "DELETE"
    val UPLOAD_DIALOG = "UPLOAD"
    val NOWIFI_DIALOG = "NOWIFI"
    val NONETWORK_DIALOG = "NONETWORK"
    /**
     * Assigned only when the matching dialog is shown; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var uploadDialog:AlertDialogFragment
    private lateinit var noWiFiDialog:AlertDialogFragment
    private lateinit var noNetworkDialog:AlertDialogFragment

    override fun getAppBarTag(): String {
        return NavBarFragments.UPLOAD.name
    }


    override fun getTitle(): String {
        return NavBarFragments.UPLOAD.getTitle()
    }


    override fun onButtonPressed(view: View?) {
        TODO("not implemented")
    }

    fun displayUploadDialog(sequences:List<MAPSequence>) {
        // Needs an attached fragment, since fragmentManager!! throws when it is null.
        val ft = fragmentManager!!.beginTransaction()
        uploadDialog = AlertDialogFragment.newInstance(
                UPLOAD_DIALOG, getString(R.string.upload_start_title),
                getStartUploadDescription(sequences), R.layout.alert_dialog, getString(R.string.button_upload),
                getString(R.string.button_cancel))
        uploadDialog.setListener(this)
        uploadDialog.show(ft, UPLOAD_DIALOG)

    }

    /**
     * Sequences of 3 and 5 images give a total of 8 and a count of 2, joined by a space. An empty
     * list takes the else branch with 0 and 0.
     */
    protected fun getStartUploadDescription(sequences:List<MAPSequence>) : String {
        if (sequences.size == 1) {
            val imgCount = sequences[0].imageCount
            return resources.getQuantityString(R.plurals.upload_start_sequence_description, imgCount,imgCount)
        } else {
            // The total is computed twice: once to choose the plural form, once as the format
            // argument.
            var res:String? = resources.getQuantityString(R.plurals.upload_start_all_description1, getTotalFileCount(sequences),getTotalFileCount(sequences))
            res += " "+ String.format(resources.getQuantityString(R.plurals.upload_start_all_description2, sequences.size, sequences.size))
            return String.format(res!!)
        }
    }

    /**
     * Sums imageCount over all sequences; 0 for an empty list.
     */
    protected fun getTotalFileCount(sequences:List<MAPSequence>) : Int {
        var count: Int = 0
        for (seq in sequences)
            count += seq.imageCount
        return count;
    }


    /**
     * Returns true only when a connection exists and it is WiFi or cellular upload is enabled;
     * otherwise it shows a dialog and returns false.
     */
    fun checkUploadPrepared() : Boolean {
        return if (!UploadUtils.hasNetworkConnection(activity)) {
            displayNoNetworkDialog(false)
            false
        } else {
            val sharedPref = PreferenceManager.getDefaultSharedPreferences(activity)
            // The preference defaults to false, so cellular upload stays blocked until the user
            // enables it.
            if (!UploadUtils.hasWifiConnection(mainActivity) &&
                    UploadUtils.hasNetworkConnection(mainActivity) &&
                    !sharedPref.getBoolean("pref_key_upload_over_cell", false)) {
                displayNoNetworkDialog(true)
                false
            } else true
        }
    }

    /**
     * True means cellular only and offers a one-time upload; false offers retry.
     */
    private fun displayNoNetworkDialog(hasNetwork:Boolean) {
        val ft = fragmentManager!!.beginTransaction()
        if (hasNetwork) {
            noWiFiDialog = AlertDialogFragment.newInstance(
                    NOWIFI_DIALOG, getString(R.string.nowifi_title),
                    getString(R.string.upload_on_cell_title), R.layout.alert_dialog, getString(R.string.button_upload_once),
                    getString(R.string.button_cancel))
            noWiFiDialog.setListener(this)
            noWiFiDialog.show(ft, NOWIFI_DIALOG)
        } else {
            noNetworkDialog = AlertDialogFragment.newInstance(
                    NONETWORK_DIALOG, getString(R.string.nonetwork_title),
                    getString(R.string.notification_upload_nonetwork_text), R.layout.alert_dialog,
                    getString(R.string.button_retry), getString(R.string.button_cancel))
            noNetworkDialog.setListener(this)
            noNetworkDialog.show(ft, NONETWORK_DIALOG)
        }

    }

    override fun onDialogCancel(dialogId: String?, view: View?) {
        // Only the upload dialog is dismissed here; other ids are ignored.
        if (dialogId == UPLOAD_DIALOG)
            uploadDialog.dismiss()
    }

    override fun onCancel(dialogId: String?) {
        if (dialogId == UPLOAD_DIALOG)
            uploadDialog.dismiss()
    }


}
