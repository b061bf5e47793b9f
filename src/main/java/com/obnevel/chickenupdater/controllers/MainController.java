/*
 * Drives the update screen. Once the FXML fields are injected, initialize starts one background
 * task. That task loops on UpdateManager.helloRequest until the server answers, then runs
 * handleUpdate, then startGame. Every status change goes through updateStatus, because the label
 * may only be touched on the JavaFX thread. A failed update leaves its error text on screen and
 * the game is not started.
 */
package com.obnevel.chickenupdater.controllers;

import com.obnevel.chickenupdater.managers.UpdateManager;

import java.net.URL;
import java.util.ResourceBundle;
import java.util.concurrent.CompletableFuture;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MainController implements Initializable {
    
    private static final Logger logger = LoggerFactory.getLogger(MainController.class);
    
    /**
     * This is the process-wide singleton, so the controller shares its HTTP client with any other
     * caller.
     */
    private final UpdateManager updateManager = UpdateManager.getInstance();
    
    @FXML
    private Label statusLabel;
    
    @FXML
    private ProgressBar progressBar;
    
    @FXML
    private ImageView logoImageView;
    
    @Override
    public void initialize(URL location, ResourceBundle resources) {
        logger.info("MainController initialized.");
        
        // Logo'yu yüklemeye çalış
        try {
            // Any failure while reading or decoding the logo is caught and logged, and the window
            // keeps working without it.
            Image logo = new Image(getClass().getResourceAsStream("/Assets/Images/logo.png"));
            logoImageView.setImage(logo);
        } catch (Exception e) {
            logger.warn("Could not load logo image: {}", e.getMessage());
        }
        
        // Güncelleme sürecini başlat
        CompletableFuture.runAsync(this::startUpdateProcess);
    }
    
    /**
     * Runs on a common-pool thread, so the blocking get() calls and sleeps here never freeze the
     * window. If startGame succeeds it ends the JVM, so nothing after it runs.
     */
    private void startUpdateProcess() {
        try {
            // Hello request ile bağlantı kontrolü
            updateStatus("Selam bağlantısı için istek gönderiliyor...");
            
            boolean helloSuccess = false;
            // This loop has no attempt limit. Each failed or non-200 hello waits 5000 ms and tries
            // again, until the server answers with 200 or the thread is interrupted during the
            // sleep.
            while (!helloSuccess) {
                try {
                    helloSuccess = updateManager.helloRequest().get();
                } catch (Exception e) {
                    logger.warn("Hello request failed, retrying...");
                }
                
                if (!helloSuccess) {
                    updateStatus("Sunucuya bağlanılamadı. 5 saniye sonra tekrar denenecek...");
                    Thread.sleep(5000);
                }
            }
            
            updateStatus("Bağlantı alındı. Güncellemeye başlıyor...");
            
            // Güncelleme işlemlerine devam et; başarısız olursa hata mesajı ekranda kalır
            if (!updateManager.handleUpdate(statusLabel)) {
                return;
            }
            
            // Kısa bir bekleme
            Thread.sleep(1000);
            
            // Oyunu başlat
            updateStatus("Güncelleme tamamlandı. Oyun başlatılıyor...");
            Thread.sleep(1000);
            
            updateManager.startGame();
            
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            logger.error("Update process interrupted: {}", e.getMessage());
        } catch (Exception e) {
            logger.error("Update process failed: {}", e.getMessage());
            updateStatus("Güncelleme işlemi başarısız: " + e.getMessage());
        }
    }
    
    private void updateStatus(String message) {
        Platform.runLater(() -> statusLabel.setText(message));
    }
}
