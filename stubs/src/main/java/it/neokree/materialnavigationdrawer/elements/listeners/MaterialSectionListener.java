// Stand-in for the MaterialNavigationDrawer library (it.neokree.materialnavigationdrawer), which no
// Maven registry serves: written from this app's calls. Told when a section is clicked.
package it.neokree.materialnavigationdrawer.elements.listeners;

import it.neokree.materialnavigationdrawer.elements.MaterialSection;

public interface MaterialSectionListener {
    void onClick(MaterialSection section);
}
