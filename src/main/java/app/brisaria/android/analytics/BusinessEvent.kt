/*
 * Models analytics events as a sealed hierarchy in which each subtype fixes a string-resource id
 * as its event name and fills a shared property map from its init block. Property keys and many
 * values are looked up as string resources through BrisariaApplication's application context, so
 * that context must be available before any event is built. Callers read toString() for the event
 * name and getAllProperties() for the payload, which adds the platform and app entries to the
 * subtype's own entries. Object subtypes are singletons, so their map is built once and shared by
 * every use.
 */
package app.brisaria.android.analytics

import app.brisaria.R
import app.brisaria.android.activity.BrisariaApplication

sealed class BusinessEvent(open val name: Int) {
    /**
     * Superclass initializers run before subclass init blocks, so this map already exists when
     * each subtype puts its entries. It stays mutable and public, so entries added later persist,
     * and on an object they persist for the whole process.
     */
    val properties: MutableMap<String, Any> = HashMap()

    // Event properties extended with the platform and app identifiers
    fun getAllProperties(): Map<String, Any> {
        // Adding pairs to a Map returns a new map and leaves properties unchanged. A later pair
        // replaces an earlier entry with the same key, so a subtype entry keyed like platform_prop
        // or mobile_app would be overwritten here.
        return properties +
                (BrisariaApplication.getAppContext().getString(R.string.platform_prop) to BrisariaApplication.getAppContext().getString(R.string.android)) +
                (BrisariaApplication.getAppContext().getString(R.string.mobile_app) to BrisariaApplication.getAppContext().getString(R.string.brisaria))
    }

    override fun toString(): String {
        // Resolves name as a string-resource id. An id that is not a string resource makes
        // getString throw Resources.NotFoundException.
        return BrisariaApplication.getAppContext().getString(name)
    }

    object AccountInitiated : BusinessEvent(R.string.account_initiated)

    /**
     * Shares the settings_interacted name with URLOpened, BasemapSettingInteraction and
     * SettingInteraction, so these events differ only by their property keys.
     */
    object FileBrowserInteracted : BusinessEvent(R.string.settings_interacted) {
        override fun toString(): String {
            return super.toString()
        }

        init {
            properties.put(BrisariaApplication.getAppContext().getString(R.string.property_folder_storage), BrisariaApplication.getAppContext().getString(R.string.property_value_selected))
        }
    }

    /**
     * Here section itself is the key rather than a resource string. Data-class equality and
     * hashCode cover only the constructor parameters, not the properties map.
     */
    data class URLOpened(val section: String) : BusinessEvent(R.string.settings_interacted) {
        init {
            properties.put(section, BrisariaApplication.getAppContext().getString(R.string.property_value_viewed))
        }

        /**
         * Without this override the data class would generate a toString listing its fields, so
         * this keeps the resolved resource name.
         */
        override fun toString(): String {
            return super.toString()
        }
    }

    data class BasemapSettingInteraction(val basemap: String) : BusinessEvent(R.string.settings_interacted) {
        init {
            properties.put(
                BrisariaApplication.getAppContext().getString(R.string.property_basemap),
                basemap
            )
        }

        override fun toString(): String {
            return super.toString()
        }

    }


    /**
     * The value is a Boolean, not a string, which is why the map's value type is Any.
     */
    data class SettingInteraction(val setting: String, val wasChanged: Boolean) : BusinessEvent(R.string.settings_interacted) {
        init {
            properties.put(setting, wasChanged)
        }

        override fun toString(): String {
            return super.toString()
        }
    }

    data class UploadTabInteracted(val review: Boolean, val edit: Boolean) : BusinessEvent(R.string.upload_interacted) {
        init {
            properties.put(BrisariaApplication.getAppContext().getString(R.string.property_review), review)
            properties.put(BrisariaApplication.getAppContext().getString(R.string.property_edit), edit)
        }

        override fun toString(): String {
            return super.toString()
        }
    }

    /**
     * Takes its name id from the caller instead of a fixed resource, so any Int passed here
     * reaches getString in toString().
     */
    data class TabViewInteraction(override val name: Int) : BusinessEvent(name) {
        override fun toString(): String {
            return super.toString()
        }
    }

    /**
     * Reports under the same images_initiated name as ImagesInitiated and is told apart only by
     * its interaction key.
     */
    data class CameraViewInteraction(val interaction: String) : BusinessEvent(R.string.images_initiated) {
        init {
            properties.put(BrisariaApplication.getAppContext().getString(R.string.interaction), interaction)
        }

        override fun toString(): String {
            return super.toString()
        }
    }

    data class ImagesInitiated(val gps_fix: Boolean) : BusinessEvent(R.string.images_initiated) {
        init {
            properties.put(BrisariaApplication.getAppContext().getString(R.string.gps_fix_property), gps_fix)
        }

        override fun toString(): String {
            return super.toString()
        }
    }

    data class ImagesCaptured(val isAutoCapture: Boolean, val sequenceFiles: Int) : BusinessEvent(R.string.images_captured) {
        init {
            // Stores a string rather than the Boolean: isAutoCapture true gives the
            // property_value_auto string, and false gives property_value_manual.
            properties.put(
                BrisariaApplication.getAppContext().getString(R.string.property_capture_mode),
                if (isAutoCapture) BrisariaApplication.getAppContext().getString(R.string.property_value_auto) else BrisariaApplication.getAppContext().getString(R.string.property_value_manual)
            )
            // Uses the same count_images_prop key that ImagesUploaded uses for its count.
            properties.put(BrisariaApplication.getAppContext().getString(R.string.count_images_prop), sequenceFiles)
        }

        override fun toString(): String {
            return super.toString()
        }

    }

    data class AccountCreated(val email: String, val username: String, val mode: String) : BusinessEvent(R.string.account_created) {
        init {
            properties.put(BrisariaApplication.getAppContext().getString(R.string.email_prop), email)
            properties.put(BrisariaApplication.getAppContext().getString(R.string.username_prop), username)
            properties.put(BrisariaApplication.getAppContext().getString(R.string.login_mode_prop), mode)
        }

        override fun toString(): String {
            return super.toString()
        }
    }

    data class ImagesUploaded(val numberOfImages: Int) : BusinessEvent(R.string.images_uploaded) {
        init {
            properties.put(BrisariaApplication.getAppContext().getString(R.string.count_images_prop), numberOfImages)
        }

        override fun toString(): String {
            return super.toString()
        }

    }

    /**
     * Has no own properties, so getAllProperties returns only the platform and app entries.
     */
    object PlatformOpened : BusinessEvent(R.string.platform_opened)

    data class ImageSelected(val isLoggedIn: Boolean, val imageKey: String, val isFullScreen: Boolean) : BusinessEvent(R.string.image_selected) {
        init {
            properties.put(BrisariaApplication.getAppContext().getString(R.string.logged_in_prop), isLoggedIn)
            properties.put(BrisariaApplication.getAppContext().getString(R.string.image_id_prop), imageKey)
            properties.put(BrisariaApplication.getAppContext().getString(R.string.full_screen), isFullScreen)
        }

        override fun toString(): String {
            return super.toString()
        }
    }

    /**
     * Uses the same logged_in_prop key as ImageSelected and LocationSearched.
     */
    data class ImageShared(val isLoggedIn: Boolean) : BusinessEvent(R.string.image_shared) {
        init {
            properties.put(BrisariaApplication.getAppContext().getString(R.string.logged_in_prop), isLoggedIn)
        }

        override fun toString(): String {
            return super.toString()
        }
    }

    data class LocationSearched(val isLoggedIn: Boolean) : BusinessEvent(R.string.location_searched) {
        init {
            properties.put(BrisariaApplication.getAppContext().getString(R.string.logged_in_prop), isLoggedIn)
        }

        override fun toString(): String {
            return super.toString()
        }
    }

    data class FeedItemOpened(val aFeed_item: String, val isPush: Boolean, val isFeatured: Boolean) : BusinessEvent(R.string.feeditem_opened) {
        init {
            properties.put(BrisariaApplication.getAppContext().getString(R.string.feed_item), aFeed_item)
            properties.put(BrisariaApplication.getAppContext().getString(R.string.push), isPush)
            // Both branches write the feed_type key, so the map always holds exactly one feed
            // type. For example, isFeatured false stores the my_feed string.
            if (isFeatured)
                properties.put(BrisariaApplication.getAppContext().getString(R.string.feed_type), BrisariaApplication.getAppContext().getString(R.string.featured))
            else
                properties.put(BrisariaApplication.getAppContext().getString(R.string.feed_type), BrisariaApplication.getAppContext().getString(R.string.my_feed))
        }

        override fun toString(): String {
            return super.toString()
        }
    }


}
