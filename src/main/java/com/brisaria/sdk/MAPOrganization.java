package com.brisaria.sdk;

/**
 * Target repository for uploads. The key "Brisaria" marks the public Brisaria repository.
 */
public class MAPOrganization {

    public static final String BRISARIA_ORG_KEY = "Brisaria";

    /**
     * Shared instance for the public repository, with the private flag off.
     */
    public static final MAPOrganization PublicBrisaria =  new MAPOrganization(BRISARIA_ORG_KEY , true, false);


    private String key;
    private boolean public_repository;
    private boolean private_repository;


    public MAPOrganization(String key, boolean isPublic, boolean isPrivate) {
        this.key = key;
        this.public_repository = isPublic;
        this.private_repository = isPrivate;
    }


    public String getKey() {
        return key;
    }

    /**
     * Compares by key only, so any instance whose key is "Brisaria" counts. A null key throws
     * NullPointerException.
     */
    public boolean isBrisaria(){
        return getKey().equals(PublicBrisaria.getKey());
    }


    /**
     * The Brisaria key maps to an empty string. Every other key is returned as is.
     */
    public String getOrganizationKey() {
        if(isBrisaria() == true)
            return "";
        return getKey();
    }

    /**
     * The Brisaria key is never private, whatever the private flag says.
     */
    public boolean isOrganizationPrivate(){
        return !isBrisaria() && isPrivate_repository();
    }

    public void setKey(String key) {
        this.key = key;
    }

    public boolean isPublic_repository() {
        return public_repository;
    }

    public void setPublic_repository(boolean public_repository) {
        this.public_repository = public_repository;
    }

    public boolean isPrivate_repository() {
        return private_repository;
    }

    public void setPrivate_repository(boolean private_repository) {
        this.private_repository = private_repository;
    }
}
