/* Stand-in for PictureSelector's LocalMedia: one chosen item. path is the content Uri,
 * androidQToPath the copy in the app's cache dir, cutPath the cropped copy (crop only). */
package com.luck.picture.lib.entity;

public class LocalMedia {
    private String path;
    private String androidQToPath;
    private String cutPath;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getAndroidQToPath() {
        return androidQToPath;
    }

    public void setAndroidQToPath(String androidQToPath) {
        this.androidQToPath = androidQToPath;
    }

    public String getCutPath() {
        return cutPath;
    }

    public void setCutPath(String cutPath) {
        this.cutPath = cutPath;
    }
}
