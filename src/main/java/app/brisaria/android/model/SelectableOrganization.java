package app.brisaria.android.model;

/**
 * An organization in the selection list, with whether its row is checked.
 */
public class SelectableOrganization extends Organization {

    private boolean selected;

    public SelectableOrganization(Organization organization, boolean selected) {
        super(organization.getAvatar(), organization.getName(), organization.getKey(),
                organization.isPublic_repository(), organization.isPrivate_repository());
        this.selected = selected;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
