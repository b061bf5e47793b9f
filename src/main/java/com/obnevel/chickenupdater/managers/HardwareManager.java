/*
 * Reports the host operating system as one of three fixed labels, derived from the os.name system
 * property, through one lazily created shared instance.
 */
package com.obnevel.chickenupdater.managers;

public class HardwareManager {
    
    private static HardwareManager instance;
    
    private HardwareManager() {
    }
    
    /**
     * Synchronized so two threads calling at once cannot both see null and create two instances.
     */
    public static synchronized HardwareManager getInstance() {
        if (instance == null) {
            instance = new HardwareManager();
        }
        return instance;
    }
    
    /**
     * Bu makinenin işletim sistemini adlandırır: windows, macos veya linux
     */
    public String getOperatingSystem() {
        String os = System.getProperty("os.name").toLowerCase();
        
        if (os.contains("win")) {
            return "windows";
        }
        if (os.contains("mac")) {
            return "macos";
        }
        // Any name without "win" or "mac" falls through here; for example "SunOS" gives linux.
        return "linux";
    }
}
