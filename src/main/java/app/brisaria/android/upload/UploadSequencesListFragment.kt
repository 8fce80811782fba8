/*
 * Shows the sequences that are ready for upload and runs the upload and delete flows for them,
 * using a SequencesViewModel that is shared with the host activity. onResume and pull-to-refresh
 * call getSequencesAsync, and each new dateSortedSequences list rebuilds the adapter, shows or
 * hides the upload button and stops the refresh spinner. The upload button and the dialogs route
 * through onDialogOk, which uses the dialog id to decide the next step. The uploadState and
 * uploadRunning observers show, fill and hide the progress panel. Swiping a row stores that
 * sequence as selectedSequence in the view model before the delete dialog opens, and
 * deleteSelectedSequence later acts on that stored value.
 */
package app.brisaria.android.upload

import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.brisaria.R
import app.brisaria.android.activity.TabbedMainActivity
import app.brisaria.android.tabs.NavBarFragments
import app.brisaria.android.ui.AlertDialogFragment
import app.brisaria.databinding.UploadSequencesListFragmentBinding
import com.brisaria.sdk.sequences.MAPSequence

/**
 * Displays a list of sequences ready for upload
 */
class UploadSequencesListFragment : UploadBaseFragment() {

    /**
     * The title is the label of the UPLOAD navigation tab, so the app bar text matches the tab.
     */
    override fun getTitle(): String {
        return NavBarFragments.UPLOAD.title
    }

    override fun getAppBarTag(): String {
        return UploadFragments.LIST_SEQUENCES.name
    }

    /**
     * binding, sequencesViewModel, viewManager and recyclerView are set in onCreateView, so they
     * cannot be read before the view exists.
     */
    private lateinit var binding: UploadSequencesListFragmentBinding
    private lateinit var sequencesViewModel: SequencesViewModel
    private lateinit var viewManager: LinearLayoutManager
    private lateinit var recyclerView: RecyclerView
    /**
     * deleteSequenceDialog and ft are set only in showDeleteSequenceDialog, and each swipe
     * replaces them.
     */
    private lateinit var deleteSequenceDialog: AlertDialogFragment
    private lateinit var ft: FragmentTransaction

    override fun onButtonPressed(view: View?) {
        TODO("not implemented")
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        binding = DataBindingUtil.inflate(
            inflater,
            R.layout.upload_sequences_list_fragment, container, false
        )


        //get view model
        sequencesViewModel = ViewModelProviders.of(activity!!).get(SequencesViewModel::class.java)
        viewManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        // The state is reset to IDLE before the observer below is registered. When that observer
        // attaches it receives IDLE, so a FINISHED or CANCELED value left from an earlier upload
        // does not repeat the reload.
        sequencesViewModel.uploadState.value = UploadState.IDLE

        recyclerView = binding.sequencesRecyclerView.apply {
            // use this setting to improve performance if you know that changes
            // in content do not change the layout size of the RecyclerView
            setHasFixedSize(true)
            // use a linear layout manager
            layoutManager = viewManager
        }

        // Every observer uses the fragment as its lifecycle owner, so callbacks stop when the
        // fragment is destroyed.
        sequencesViewModel.loading.observe(this, Observer { inProgress ->
            isLoading(inProgress)
        })

        // Each emitted list replaces the whole adapter rather than diffing against the old one.
        sequencesViewModel.dateSortedSequences.observe(this, Observer<List<MAPSequence>> {
            setupRecyclerView(it)
            setUploadActionButtonVisibility(it)
            endRefreshAnimation()
        })


        // The confirm dialog opens only if checkUploadPrepared passes. It reads the current list
        // with !!, so the list must already be loaded.
        binding.setUploadSequenceListener(SequencesViewModel.UploadListener {
            if (checkUploadPrepared()) {
                displayUploadDialog(sequencesViewModel.dateSortedSequences.value!!)
            }
        })

        // cancel active sequence upload
        binding.progressDialog.uploadInProgress.visibility = View.GONE
        // Cancelling hides the panel at once rather than waiting for the CANCELED state to arrive.
        binding.progressDialog.setUploadCanceledListener(SequencesViewModel.UploadCanceledListener {
            sequencesViewModel.cancelUpload()
            hideUploadProgressView()
        })

        // The three branches are independent checks on the same state value.
        sequencesViewModel.uploadState.observe(this, Observer { uploadState ->

            if (uploadState == UploadState.FINISHED || uploadState == UploadState.CANCELED) {
                hideUploadProgressView()
                clearProgress()
                // Once an upload ends or is cancelled, the list is reloaded from the view model.
                sequencesViewModel.getSequencesAsync()
            }

            // sequencesUploaded counts from zero, so the title adds 1. For example, 0 uploaded out
            // of 3 shows as 1 and 3.
            if (uploadState == UploadState.IMAGE_COMPLETED || uploadState == UploadState.IMAGE_FAILED) {
                binding.progressDialog.uploadStartTitle.text = this.getString(
                    R.string.uploading_upload_progress_title,
                    sequencesViewModel.uploadStatus.value!!.sequencesUploaded + 1,  // sequences are indexed by 0
                    sequencesViewModel.uploadStatus.value!!.totalSequencesToUpload
                )

                // Shows how many images of the current sequence are uploaded against the number it
                // started with.
                binding.progressDialog.uploadStartDescription.text = this.getString(
                    R.string.uploading_upload_progress_description,
                    sequencesViewModel.uploadStatus.value!!.currentUploadedSequence.status.uploadedNbrOfImages,
                    sequencesViewModel.uploadStatus.value!!.currentUploadedSequence.status.original_nr_of_images
                )

            }

            if (uploadState == UploadState.STARTED) {
                if (binding.progressDialog.uploadInProgress.visibility != View.VISIBLE) {
                    binding.progressDialog.uploadInProgress.visibility = View.VISIBLE
                }
            }

        })
        // A value of true shows the panel. Any other value hides it.
        sequencesViewModel.uploadRunning.observe(this, Observer {
            if (it == true) {
                binding.progressDialog.uploadInProgress.visibility = View.VISIBLE

            } else {
                binding.progressDialog.uploadInProgress.visibility = View.GONE

            }

        })

        setupSwipeToDelete()
        setupPullToRefresh()

        // The disabled overlay is shown only when the activity-wide appEnabled flag is false.
        if (!TabbedMainActivity.appEnabled) {
            binding.uploadDisabled.visibility = View.VISIBLE
        }

        return binding.root
    }

    /**
     * The spinner stops one second after the list arrives. The Handler runs the check on the
     * looper of the thread that calls it.
     */
    private fun endRefreshAnimation() {
        Handler().postDelayed({
            if (binding.swipeContainer.isRefreshing) {
                binding.swipeContainer.isRefreshing = false
            }
        }, 1000)
    }

    /**
     * The upload button is visible only when at least one sequence is listed.
     */
    private fun setUploadActionButtonVisibility(it: List<MAPSequence>) {

        // hide upload button if no sequences are ready for upload
        if (it.isEmpty()) {
            binding.uploadFab.visibility = View.GONE
        } else {
            binding.uploadFab.visibility = View.VISIBLE
        }
    }

    private fun setupRecyclerView(it: List<MAPSequence>) {
        recyclerView.apply {
            // The click stores the selection in the shared view model before the detail fragment
            // is added.
            adapter = SequencesRecyclerViewAdapter(it, SequenceClickListener { sequence: MAPSequence ->
                sequencesViewModel.selectSequence(sequence)
                openSequenceFragment(sequence)

            })
        }

        // update all sequences text
        (recyclerView.adapter as SequencesRecyclerViewAdapter).notifyDataSetChanged()

    }


    private fun clearProgress() {
        // Puts back the generic title and description so the next upload does not start with old
        // counts.
        binding.progressDialog.uploadStartTitle.text = this.getString(R.string.uploading_title)
        binding.progressDialog.uploadStartDescription.text =
            this.getString(R.string.uploading_description)
    }

    private fun hideUploadProgressView() {
        binding.progressDialog.uploadInProgress.visibility = View.GONE
    }

    private fun isLoading(inProgress: Boolean) {
        // The change is posted to the swipe container's message queue rather than applied
        // directly.
        binding.swipeContainer.post { binding.swipeContainer.isRefreshing = inProgress }
    }

    private fun openSequenceFragment(sequence: MAPSequence) {
        val sequenceMapFragment = UploadSequenceFragment()

        // The detail fragment is added on top of the list, not swapped in for it. Its tag and
        // back-stack name both use sequenceKey, so a back press removes it.
        activity!!.supportFragmentManager.beginTransaction()
            .add(
                R.id.fragment_container,
                sequenceMapFragment,
                "Sequence${sequence.sequenceKey}"
            )
            .addToBackStack(
                "Sequence${sequence.sequenceKey}"
            ).commit()

    }

    override fun onResume() {
        super.onResume()
        // The list reloads on every resume, including after returning from the detail fragment.
        sequencesViewModel.getSequencesAsync()
    }

    override fun onDialogOk(dialogId: String, view: View?) {
        if (dialogId.equals(UPLOAD_DIALOG, false)) {
            // The selection is cleared before the whole current list is uploaded.
            sequencesViewModel.selectedSequence.value = null
            sequencesViewModel.upload(sequencesViewModel.dateSortedSequences.value!!)

            // show spinner view
            binding.progressDialog.uploadInProgress.visibility = View.VISIBLE
        } else if (dialogId.equals(DELETE_DIALOG, false)) {
            sequencesViewModel.deleteSelectedSequence()
            // Redraws the list after the selected sequence is deleted.
            recyclerView.adapter!!.notifyDataSetChanged()
        } else if (dialogId.equals(NOWIFI_DIALOG, false)) {
            // Confirming the no-Wi-Fi warning continues to the normal upload dialog.
            displayUploadDialog(sequencesViewModel.dateSortedSequences.value!!)
        } else if (dialogId.equals(NONETWORK_DIALOG, false)) {
            // Runs the network checks again.
            checkUploadPrepared()
        }

    }

    override fun onDialogNeutral(id: String, view: View) {
    }


    override fun onDialogCancel(dialogId: String?, view: View?) {
        if (dialogId.equals(DELETE_DIALOG, false)) {
            // A cancelled delete leaves the item in the list. Redrawing puts the swiped row back
            // into place.
            recyclerView.adapter!!.notifyDataSetChanged()
        }
        super.onDialogCancel(dialogId, view)
    }

    override fun onBackPressed(): Boolean {
        super.onBackPressed()
        // Returns true only if a back-stack entry was popped.
        return activity!!.supportFragmentManager.popBackStackImmediate()
    }


    private fun setupSwipeToDelete() {

        // The directions given here are replaced by the setDefault calls below. After those calls,
        // dragging and swiping both use left and right.
        val swipeToDeleteCallback = object : ItemTouchHelper.SimpleCallback(
            ItemTouchHelper.UP or ItemTouchHelper.DOWN or ItemTouchHelper.START or ItemTouchHelper.END,
            ItemTouchHelper.START or ItemTouchHelper.END
        ) {
            override fun onMove(
                recyclerView: RecyclerView,
                viewHolder: RecyclerView.ViewHolder,
                target: RecyclerView.ViewHolder
            ): Boolean {
                return true // true if moved, false otherwise
            }

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {

                // The swiped row's adapter position indexes dateSortedSequences, so the adapter
                // order must match that list.
                sequencesViewModel.selectedSequence.value =
                    sequencesViewModel.dateSortedSequences.value!![viewHolder.adapterPosition]
                showDeleteSequenceDialog()

            }
        }
        swipeToDeleteCallback.setDefaultDragDirs(ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT)
        swipeToDeleteCallback.setDefaultSwipeDirs(ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT)


        val itemTouchHelper = ItemTouchHelper(swipeToDeleteCallback)
        itemTouchHelper.attachToRecyclerView(recyclerView)

    }


    private fun showDeleteSequenceDialog() {

        val selectedSequence = sequencesViewModel.selectedSequence.value

        // Needs the fragment to be attached, because fragmentManager is read with !!.
        ft = fragmentManager!!.beginTransaction()
        deleteSequenceDialog = AlertDialogFragment.newInstance(
            DELETE_DIALOG,
            getString(R.string.delete_sequence_title),
            null,
            R.layout.alert_dialog,
            getString(R.string.button_delete),
            getString(R.string.button_cancel)

        )
        // The plural form depends on imageCount, so 1 and 12 pick different wording.
        deleteSequenceDialog.updateMessage(
            resources.getQuantityString(
                R.plurals.delete_sequence_description,
                selectedSequence!!.imageCount, selectedSequence.imageCount
            )
        )

        // Sends the dialog result back to onDialogOk or onDialogCancel with DELETE_DIALOG as the
        // id.
        deleteSequenceDialog.setListener(this)

        deleteSequenceDialog.show(ft, "deleteDialog")

    }

    private fun setupPullToRefresh() {
        // The spinner shown by a pull stops through the loading observer and endRefreshAnimation.
        binding.swipeContainer.setOnRefreshListener {
            sequencesViewModel.getSequencesAsync()
        }
    }

}
