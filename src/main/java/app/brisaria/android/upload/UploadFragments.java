package app.brisaria.android.upload;

/**
 * The Upload tab's screens, in the order of their row in TabbedMainActivity; each name is also the
 * screen's app-bar tag.
 */
public enum UploadFragments {
    LIST_SEQUENCES(UploadSequencesListFragment.class),
    REVIEW_SEQUENCE(UploadSequenceFragment.class),
    REVIEW_IMAGE(UploadPhotoReviewFragment.class);

    private final Class clazz;

    UploadFragments(Class clazz) {
        this.clazz = clazz;
    }

    public Class getClazz() {
        return clazz;
    }
}
