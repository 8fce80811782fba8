/*
 * Analytics actions, each tied to one fixed Category that getCategory returns, so any action
 * resolves to exactly one category.
 */
package app.brisaria.android.analytics;

public enum Action {

    CAMERA_LEGACY(Category.CAMERA),
    CAMERA_2(Category.CAMERA),
    SKIPPED(Category.CAMERA),
    NEW_SEQUENCE(Category.CAMERA),
    SEQUENCE(Category.CAMERA),
    AF_MODE(Category.CAMERA),
    EXIF(Category.CAMERA),
    PICTURE_SIZE(Category.CAMERA),
    THUMBNAIL_SIZE(Category.CAMERA),
    /**
     * UPLOAD and UPLOAD_FAILED are the only actions under SYNC.
     */
    UPLOAD(Category.SYNC),
    UPLOAD_FAILED(Category.SYNC),
    LOCATION_PROVIDER(Category.LOCATION),
    LOCATION_LOST(Category.LOCATION);

    private Category category;

    Action(Category category) {
        this.category = category;
    }

    public Category getCategory() {
        return category;
    }

}
