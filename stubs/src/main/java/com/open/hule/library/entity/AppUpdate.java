/* Stand-in for the hule update library's AppUpdate: what the update dialog shows and where the
 * new version is downloaded from, set through its Builder. */
package com.open.hule.library.entity;

public class AppUpdate {
    private String newVersionUrl;
    private String newVersionCode;
    private int updateResourceId;
    private int updateTitle;
    private int updateContentTitle;
    private String updateInfo;
    private int forceUpdate;

    public String getNewVersionUrl() {
        return newVersionUrl;
    }

    public String getNewVersionCode() {
        return newVersionCode;
    }

    public int getUpdateResourceId() {
        return updateResourceId;
    }

    public int getUpdateTitle() {
        return updateTitle;
    }

    public int getUpdateContentTitle() {
        return updateContentTitle;
    }

    public String getUpdateInfo() {
        return updateInfo;
    }

    public int getForceUpdate() {
        return forceUpdate;
    }

    public static class Builder {
        private final AppUpdate appUpdate = new AppUpdate();

        public Builder newVersionUrl(String url) {
            appUpdate.newVersionUrl = url;
            return this;
        }

        public Builder newVersionCode(String versionName) {
            appUpdate.newVersionCode = versionName;
            return this;
        }

        public Builder updateResourceId(int layoutId) {
            appUpdate.updateResourceId = layoutId;
            return this;
        }

        public Builder updateTitle(int stringId) {
            appUpdate.updateTitle = stringId;
            return this;
        }

        public Builder updateContentTitle(int stringId) {
            appUpdate.updateContentTitle = stringId;
            return this;
        }

        public Builder updateInfo(String info) {
            appUpdate.updateInfo = info;
            return this;
        }

        // The size text, silent mode and md5 check are not used by this stand-in's dialog.
        public Builder fileSize(String fileSize) {
            return this;
        }

        public Builder isSilentMode(boolean silentMode) {
            return this;
        }

        public Builder md5(String md5) {
            return this;
        }

        /** 1: the update cannot be skipped (no cancel button). */
        public Builder forceUpdate(int forceUpdate) {
            appUpdate.forceUpdate = forceUpdate;
            return this;
        }

        public AppUpdate build() {
            return appUpdate;
        }
    }
}
