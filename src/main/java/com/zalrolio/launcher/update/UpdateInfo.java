/*
 * A plain holder for one offered launcher update: whether there is one, its version name and code,
 * the download URL and the SHA-256 text. Each field has a getter and a setter, and nothing is
 * validated.
 */
package com.zalrolio.launcher.update;

/** A launcher update offered by the client configuration. */
public class UpdateInfo {
    private boolean update;
    private String version;
    private int versionCode;
    private String updateUrl;
    private String sha256;

    public boolean getUpdate() { return update; }
    public void setUpdate(boolean update) { this.update = update; }
    public String getVersion() { return version; }
    public void setVersion(String version) { this.version = version; }
    public int getVersionCode() { return versionCode; }
    public void setVersionCode(int versionCode) { this.versionCode = versionCode; }
    public String getUpdateUrl() { return updateUrl; }
    public void setUpdateUrl(String updateUrl) { this.updateUrl = updateUrl; }
    public String getSha256() { return sha256; }
    public void setSha256(String sha256) { this.sha256 = sha256; }
}
