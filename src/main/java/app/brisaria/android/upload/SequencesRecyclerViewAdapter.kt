/*
 * Lists MAPSequences as data-bound cards in a RecyclerView, with one card for each entry in the
 * given list. Each bind passes the card's sequence and the one shared SequenceClickListener to the
 * binding, so a click can report which sequence was tapped.
 */
package app.brisaria.android.upload

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.RecyclerView

import app.brisaria.R
import app.brisaria.databinding.CardUploadSequencesItemBinding

import com.brisaria.sdk.sequences.MAPSequence

class SequencesRecyclerViewAdapter(
        private val sequences: List<MAPSequence>,
        private val sequenceClickListener: SequenceClickListener) : RecyclerView.Adapter<SequencesRecyclerViewAdapter.ViewHolder>()  {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val binding: CardUploadSequencesItemBinding = DataBindingUtil.inflate(LayoutInflater.from(parent.context),
                R.layout.card_upload_sequences_item, parent, false)
        return ViewHolder(binding)
    }

    /**
     * The list is kept as given, so a change to it shows only after the adapter is notified.
     */
    override fun getItemCount() = sequences.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) = holder.bind(getSequence(position), sequenceClickListener)

    /**
     * Throws for a position outside 0 until sequences.size.
     */
    fun getSequence(position: Int): MAPSequence = sequences[position]

    /**
     * Uses equals, returns the first match for duplicates, and returns -1 if the sequence is
     * absent.
     */
    fun getPosition(sequence: MAPSequence) = sequences.indexOf(sequence)

    class ViewHolder(private val binding: CardUploadSequencesItemBinding) : RecyclerView.ViewHolder(binding.root) {

        fun bind(
                sequence: MAPSequence,
                sequenceClickListener: SequenceClickListener) {
            with (binding) {
                setSequence(sequence)
                setSequenceClickListener(sequenceClickListener)
            }
        }
    }
}
