/*
 * Shows the images of the selected sequence in a swipeable pager with a position counter, and lets
 * the user delete the shown image. The fragment shares SequencesViewModel with its activity.
 * selectedSequence supplies the pager's images, and selectedImage records which page is shown.
 * Deleting an image moves the selection to a neighbouring image, re-posts the sequence so the
 * pager is rebuilt, and saves it. Deleting the only remaining image deletes the whole sequence and
 * leaves the screen.
 */
package app.brisaria.android.upload

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.databinding.DataBindingUtil
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.viewpager.widget.ViewPager

import app.brisaria.R
import app.brisaria.android.tabs.BaseFragment
import app.brisaria.android.tabs.NavBarFragments
import app.brisaria.databinding.FragmentPhotoReviewBinding

import com.brisaria.sdk.sequences.MAPSequence

class UploadPhotoReviewFragment : BaseFragment(), ViewPager.OnPageChangeListener {
    private lateinit var binding: FragmentPhotoReviewBinding
    private lateinit var sequencesViewModel: SequencesViewModel
    private lateinit var viewPager: ViewPager
    private lateinit var counter: TextView

    override fun getAppBarTag(): String = UploadFragments.REVIEW_IMAGE.name

    override fun getTitle(): String = NavBarFragments.UPLOAD.getTitle()

    override fun onButtonPressed(view: View) {
        TODO(reason = "not implemented")
    }

    override fun onPageScrollStateChanged(state: Int) {
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
    }

    /**
     * Keeps the view model's selectedImage in step with the swiped page; postValue delivers the
     * change asynchronously rather than at once.
     */
    override fun onPageSelected(position: Int) {
        setPagerItem(position)
        sequencesViewModel.selectedImage.postValue(sequencesViewModel.selectedSequence.value?.imageFiles?.get(position))
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_photo_review, container, false)
        sequencesViewModel = ViewModelProviders.of(activity!!).get(SequencesViewModel::class.java)
        viewPager = binding.photoReviewPager
        counter = binding.photoReviewCount
        // Runs each time selectedSequence is set or posted, including after each deletion, so the
        // adapter is rebuilt from the current image list and the pager returns to the selected
        // image.
        sequencesViewModel.selectedSequence.observe(this, Observer<MAPSequence> { sequence ->
            viewPager.adapter = SubsampleImageAdapter(activity, sequence.imageFiles)
            viewPager.offscreenPageLimit = 2
            // Removing before adding keeps this fragment registered only once, however often the
            // observer runs.
            viewPager.removeOnPageChangeListener(this)
            viewPager.addOnPageChangeListener(this)
            // indexOfFirst yields -1 when the selected image is not in the list.
            val position = sequence.imageFiles.indexOfFirst { it == sequencesViewModel.selectedImage.value }
            setPagerItem(position)
        })
        binding.setDeleteImageListener(DeleteImageListener { 
            // Deleting the last image removes the whole sequence
            if(sequencesViewModel.selectedSequence.value?.imageCount!! > 1) deleteImage() else {
                sequencesViewModel.selectedSequence.value?.deleteImage(sequencesViewModel.selectedImage.value!!)
                sequencesViewModel.deleteSelectedSequence()
                goBackToSequencesList()
            }
        })
        return binding.root
    }

    /**
     * The index is taken before deletion, so deletedIndex - 1 is the image just before the removed
     * one. For example, removing index 3 of 5 selects the old index 2, which is still index 2
     * afterwards. Deleting the first page instead selects the new first image.
     */
    private fun deleteImage() {
        val deletedIndex = sequencesViewModel.selectedSequence.value!!
            .imageFiles
            .indexOfFirst { it == sequencesViewModel.selectedImage.value }
        sequencesViewModel.selectedSequence.value?.deleteImage(sequencesViewModel.selectedImage.value!!)
        if(viewPager.currentItem > 0) sequencesViewModel
            .selectImage(sequencesViewModel
                .selectedSequence
                .value!!
                .imageFiles[deletedIndex - 1])
        else sequencesViewModel.selectImage(sequencesViewModel.selectedSequence.value!!.imageFiles.first())
        // Re-posting the same sequence object fires the observer above, which rebuilds the adapter
        // and repositions the pager.
        sequencesViewModel.selectedSequence.postValue(sequencesViewModel.selectedSequence.value)
        viewPager.adapter!!.notifyDataSetChanged()
        sequencesViewModel.updateSelectedSequence(sequencesViewModel.selectedSequence.value!!)
    }

    /**
     * Pops two back-stack entries immediately, because the sequence this screen showed has been
     * deleted.
     */
    private fun goBackToSequencesList() {
        val manager = activity!!.supportFragmentManager
        manager.popBackStackImmediate()
        manager.popBackStackImmediate()
    }

    private fun setPagerItem(position: Int) {
        viewPager.currentItem = position
        setSelectedText(position)
    }

    /**
     * The counter is 1-based: for example, position 0 in a 4-image adapter formats the numbers 1
     * and 4.
     */
    private fun setSelectedText(imagePosition: Int) {
            counter.text = String.format(
                getString(R.string.image_review_counter), imagePosition + 1, viewPager.adapter!!.count)
    }

    override fun onBackPressed(): Boolean {
        super.onBackPressed()
        return activity!!.supportFragmentManager.popBackStackImmediate()
    }
}
