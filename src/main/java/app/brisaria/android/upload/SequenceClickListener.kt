/*
 * Wraps a callback that takes a MAPSequence and forwards it unchanged through onClick.
 */
package app.brisaria.android.upload

import com.brisaria.sdk.sequences.MAPSequence

class SequenceClickListener(
    val clickListener: (sequence: MAPSequence) -> Unit
) {
    fun onClick(sequence: MAPSequence) = clickListener(sequence)
}
