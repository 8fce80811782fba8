/*
 * Shows a fixed list of marketplace projects in a RecyclerView through data binding, and opens a
 * browser page when a card is tapped. Each created holder binds the project at its position and
 * sets a click listener. The listener picks the page address from the project's type.
 */
package app.brisaria.android.marketplace

import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.RecyclerView
import app.brisaria.R
import app.brisaria.databinding.MarketplaceProjectItemBinding

/**
 * [RecyclerView.Adapter] that displays [MarketplaceProject] items and opens a project's page when it is clicked.
 */
class MarketplaceProjectRecyclerViewAdapter(
    private val projects: List<MarketplaceProject>
) : RecyclerView.Adapter<MarketplaceProjectRecyclerViewAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // attachToRoot is false because the RecyclerView attaches the item view itself.
        val binding = DataBindingUtil.inflate<MarketplaceProjectItemBinding>(
            LayoutInflater.from(parent.context), R.layout.marketplace_project_item, parent, false
        )

        return ViewHolder(binding)
    }

    override fun getItemCount(): Int = projects.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(getProject(position))
    }

    /**
     * Throws IndexOutOfBoundsException for a position outside the list.
     */
    fun getProject (position: Int) = projects[position]
    /**
     * Finds the first project equal by data-class equality and returns -1 if none matches.
     */
    fun getPosition (project: MarketplaceProject) = projects.indexOf(project)

    class ViewHolder(private val binding: MarketplaceProjectItemBinding) : RecyclerView.ViewHolder(binding.root) {
        fun bind(project: MarketplaceProject) {
            binding.project = project

            // Replaced on every bind, so a recycled view opens the project it currently shows, not
            // an earlier one.
            binding.root.setOnClickListener {
                openProject(project)
            }
        }

        private fun openProject(project: MarketplaceProject) {
            val location = when (project.type) {
                // Every capture project opens the same drive page, and the name is appended, encoded,
                // only as the campaign tag.
                MarketplaceProjectType.CAPTURE -> "https://www.brisaria.com/drive?utm_source=android&utm_medium=link&utm_content=card&utm_campaign=" + Uri.encode(project.name)
                // The key is added as a path segment without encoding.
                MarketplaceProjectType.VERIFICATION -> "https://www.brisaria.com/project/verification/" + project.key
            }
            // ACTION_VIEW on an https Uri is handled by whatever browser app is installed; if none
            // can, startActivity throws ActivityNotFoundException.
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(location))
            ContextCompat.startActivity(binding.root.context, intent, null)
        }
    }
}
