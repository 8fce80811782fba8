package com.brisaria.sdk;

import java.io.File;

/**
 * An image of a sequence, known by its path on disk.
 */
public class MAPImage {

    private final String imagePath;

    public MAPImage(File file) {
        this(file.getAbsolutePath());
    }

    public MAPImage(String imagePath) {
        this.imagePath = imagePath;
    }

    public String getImagePath() {
        return imagePath;
    }
}
