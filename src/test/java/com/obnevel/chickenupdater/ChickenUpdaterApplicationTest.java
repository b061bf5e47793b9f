/*
 * Starts the JavaFX toolkit, builds the application window on the FX thread, and checks its title,
 * its 450 by 300 scene, the status label, progress bar and loaded logo image looked up by id, and
 * its single icon.
 */
package com.obnevel.chickenupdater;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.image.ImageView;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

class ChickenUpdaterApplicationTest {
    
    @Test
    void startShowsTitledWindowWithStatusProgressAndLogo() throws Exception {
        // Selam döngüsü hiçbir sunucuya ulaşmasın
        System.setProperty("chicken.api.url", "http://localhost:1");
        CompletableFuture<Stage> shown = new CompletableFuture<>();
        // start must run on the FX application thread, so the stage is built inside the startup
        // runnable and handed back through the future; a thrown exception makes the get below
        // fail.
        Platform.startup(() -> {
            try {
                Stage stage = new Stage();
                new ChickenUpdaterApplication().start(stage);
                shown.complete(stage);
            } catch (Exception e) {
                shown.completeExceptionally(e);
            }
        });
        // Bounded at 30 seconds, so a start that hangs fails the test instead of blocking the run.
        Stage stage = shown.get(30, TimeUnit.SECONDS);
        Scene scene = stage.getScene();
        
        assertEquals("Chicken Network Güncelleme Yükleyici", stage.getTitle());
        assertEquals(450, scene.getWidth());
        assertEquals(300, scene.getHeight());
        assertInstanceOf(Label.class, scene.lookup("#statusLabel"));
        assertInstanceOf(ProgressBar.class, scene.lookup("#progressBar"));
        assertNotNull(((ImageView) scene.lookup("#logoImageView")).getImage());
        assertEquals(1, stage.getIcons().size());
    }
}
