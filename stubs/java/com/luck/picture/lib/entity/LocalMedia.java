// Replacement for PictureSelector's LocalMedia (media picker library, not available here): a picked item's path and MIME type.
package com.luck.picture.lib.entity;

public class LocalMedia {

    private final String path;
    private final String pictureType;

    public LocalMedia(String path, String pictureType) {
        this.path = path;
        this.pictureType = pictureType;
    }

    public String getPath() {
        return path;
    }

    public String getPictureType() {
        return pictureType;
    }

    // The system picker does not compress.
    public boolean isCompressed() {
        return false;
    }

    public String getCompressPath() {
        return null;
    }
}
