// Stand-in for the MaterialNavigationDrawer library (it.neokree.materialnavigationdrawer), which no
// Maven registry serves: written from this app's calls. Told when the current account is clicked
// (onAccountOpening) or another added account becomes the current one (onChangeAccount).
package it.neokree.materialnavigationdrawer.elements.listeners;

import it.neokree.materialnavigationdrawer.elements.MaterialAccount;

public interface MaterialAccountListener {
    void onAccountOpening(MaterialAccount account);

    void onChangeAccount(MaterialAccount newAccount);
}
