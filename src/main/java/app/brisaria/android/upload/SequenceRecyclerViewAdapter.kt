/*
 * Shows each image of one MAPSequence as a data-bound card in a RecyclerView. onCreateViewHolder
 * inflates the card layout. onBindViewHolder looks up the image for a position and hands it, with
 * the one shared ImageClickListener, to the ViewHolder. The ViewHolder then sets both values as
 * variables on its binding.
 */
package app.brisaria.android.upload

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.RecyclerView

import app.brisaria.R
import app.brisaria.databinding.CardUploadSequenceItemBinding

import com.brisaria.sdk.sequences.MAPSequence

import java.io.File

class SequenceRecyclerViewAdapter(
        private var sequence: MAPSequence,
        private val imageClickListener: ImageClickListener) : RecyclerView.Adapter<SequenceRecyclerViewAdapter.ViewHolder>()  {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val binding: CardUploadSequenceItemBinding = DataBindingUtil.inflate(LayoutInflater.from(parent.context),
                R.layout.card_upload_sequence_item, parent, false)
        return ViewHolder(binding)
    }

    /**
     * The count comes from imageCount, but getImage reads images, so the two must match in size
     * for every bound position to be valid.
     */
    override fun getItemCount() = sequence.imageCount

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val image = getImage(position)
        holder.bind(image, imageClickListener)
    }

    /**
     * The cast throws if the entry at this position is not a File.
     */
    fun getImage(position: Int): File = sequence.images[position] as File

    /**
     * Searches imageFiles rather than images, and returns -1 if the file is not present.
     */
    fun getPosition(sequenceImage: File) = sequence.imageFiles.indexOf(sequenceImage)

    class ViewHolder(private val binding: CardUploadSequenceItemBinding) : RecyclerView.ViewHolder(binding.root) {

        fun bind(
                sequenceImage: File,
                imageClickListener: ImageClickListener) {
            with (binding) {
                setSequenceImage(sequenceImage)
                setImageClickListener(imageClickListener)
            }
        }
    }
}
