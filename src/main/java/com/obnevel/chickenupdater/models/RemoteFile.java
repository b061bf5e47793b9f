/*
 * Holds the server's description of the client file, a download link and a last-modified time, as
 * a plain mutable bean.
 */
package com.obnevel.chickenupdater.models;

/**
 * Sunucudaki istemci dosyasının bilgileri (indirme bağlantısı ve son değişiklik zamanı)
 */
public class RemoteFile {
    
    private String downloadLink;
    /**
     * In milliseconds, matching the value the update server writes with toMillis().
     */
    private long lastModified;
    
    public String getDownloadLink() {
        return downloadLink;
    }
    
    public void setDownloadLink(String downloadLink) {
        this.downloadLink = downloadLink;
    }
    
    public long getLastModified() {
        return lastModified;
    }
    
    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }
}
