/*
 * Builds and shows the updater's single fixed-size window. The layout comes from MainView.fxml,
 * looked up next to this class, in a 450×300 scene titled in Turkish, and the window cannot be
 * resized. An icon is added only when the logo resource can be read.
 */
package com.obnevel.chickenupdater;

import java.io.IOException;
import java.util.Objects;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChickenUpdaterApplication extends Application {
    
    private static final Logger logger = LoggerFactory.getLogger(ChickenUpdaterApplication.class);
    
    public static void main(String[] args) {
        launch(args);
    }
    
    @Override
    public void start(Stage stage) throws IOException {
        logger.info("Starting Chicken Network Updater...");
        
        FXMLLoader fxmlLoader = new FXMLLoader(
            ChickenUpdaterApplication.class.getResource("MainView.fxml")
        );
        Scene scene = new Scene(fxmlLoader.<Parent>load(), 450, 300);
        
        stage.setTitle("Chicken Network Güncelleme Yükleyici");
        stage.setResizable(false);
        stage.setScene(scene);
        
        // Uygulama simgesi ekleme (assets dosyasında varsa)
        try {
            // requireNonNull turns a missing icon resource into an exception. The catch below
            // absorbs it, so a missing icon only logs a warning and the window still opens.
            Image icon = new Image(Objects.requireNonNull(getClass().getResourceAsStream("/Assets/Images/logo.png")));
            stage.getIcons().add(icon);
        } catch (Exception e) {
            logger.warn("Could not load application icon: {}", e.getMessage());
        }
        
        stage.show();
        logger.info("Application window displayed.");
    }
}
