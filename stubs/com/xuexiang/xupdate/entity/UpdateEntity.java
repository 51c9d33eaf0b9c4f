// Stand-in for the XUpdate library (not served by any registry): the description of an available update.
package com.xuexiang.xupdate.entity;

public class UpdateEntity {
    private String downloadUrl;
    private boolean hasUpdate;
    private boolean force;
    private String updateContent;
    private String versionName;

    public String getDownloadUrl() {
        return downloadUrl;
    }

    /**
     * Setters here return nothing, while XUpdate's UpdateEntity setters return the entity itself
     * so calls can be chained.
     */
    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public boolean isHasUpdate() {
        return hasUpdate;
    }

    public void setHasUpdate(boolean hasUpdate) {
        this.hasUpdate = hasUpdate;
    }

    public boolean isForce() {
        return force;
    }

    public void setForce(boolean force) {
        this.force = force;
    }

    public String getUpdateContent() {
        return updateContent;
    }

    public void setUpdateContent(String updateContent) {
        this.updateContent = updateContent;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }
}
