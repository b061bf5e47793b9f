package com.obnevel.chickenupdater;

/**
 * Entry point that delegates to ChickenUpdaterApplication.
 */
public class Launcher {
    public static void main(String[] args) {
        // Only forwards the arguments to the JavaFX application's main.
        ChickenUpdaterApplication.main(args);
    }
}
