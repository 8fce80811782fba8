/*
 * Holds one organization's avatar, display name, key and public/private repository flags as a
 * mutable bean, together with a shared default instance and a comparator that lists organizations
 * sharing that instance's name first. The comparator reads PublicBrisaria's name on every call, so
 * renaming or reassigning that static, non-final field changes the order later sorts produce.
 */
package app.brisaria.android.model;

import java.util.Comparator;

public class Organization {
    public static final String BRISARIA_ORG_KEY = "Brisaria";
    /**
     * Shared instance with empty avatar and name, key BRISARIA_ORG_KEY, public repository only.
     * The comparator below matches other organizations against this instance's name.
     */
    public static Organization PublicBrisaria = new Organization("", "", BRISARIA_ORG_KEY, true, false);
    /**
     * Sorts organizations whose name equals PublicBrisaria's name, ignoring case, ahead of all
     * others. The rest sort A–Z, ignoring case. A null name on either side throws
     * NullPointerException.
     */
    public static final Comparator<Organization> BRISARIA_FIRST_AZ_ORDER_COMPARATOR = new Comparator<Organization>() {
        public int compare(Organization first, Organization second) {
            // Both flags are computed up front so the two checks below can tell a one-sided match
            // from a tie.
            boolean firstFavoured = first instanceof Organization && first.getName().equalsIgnoreCase(PublicBrisaria.getName());
            boolean secondFavoured = second instanceof Organization && second.getName().equalsIgnoreCase(PublicBrisaria.getName());
            if (firstFavoured && !secondFavoured) {
                return -1;
            }
            if (secondFavoured && !firstFavoured) {
                return 1;
            }
            // Reached when both names match or neither does, so matching entries still sort among
            // themselves. Example: "beta" against "Alpha" gives a positive result, placing Alpha
            // first; "abc" against "ABC" gives 0.
            return first.getName().compareToIgnoreCase(second.getName());
        }
    };
    private String key;
    private String name;
    /**
     * The two repository flags are independent of each other; PublicBrisaria sets public to true
     * and private to false.
     */
    private boolean public_repository;
    private boolean private_repository;
    private String avatar;

    /**
     * Arguments come in the order avatar, name, key, then the public and private flags, which
     * differs from the field order above.
     */
    public Organization(String avatar, String name, String key, boolean public_repository, boolean private_repository) {
        this.key = key;
        this.name = name;
        this.public_repository = public_repository;
        this.private_repository = private_repository;
        this.avatar = avatar;
    }

    public String getKey() {
        return this.key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isPublic_repository() {
        return this.public_repository;
    }

    public void setPublic_repository(boolean public_repository) {
        this.public_repository = public_repository;
    }

    public boolean isPrivate_repository() {
        return this.private_repository;
    }

    public void setPrivate_repository(boolean private_repository) {
        this.private_repository = private_repository;
    }

    public String getAvatar() {
        return this.avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }
}
