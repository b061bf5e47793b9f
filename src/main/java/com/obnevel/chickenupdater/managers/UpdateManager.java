/*
 * Talks to the update server and manages the local game client under
 * ~/.chickennetwork/game_version. helloRequest checks reachability. handleUpdate fetches the
 * server's download link and timestamp, compares them with the local chicken-client.jar, and
 * downloads a new copy when needed. startGame then launches that jar in a new Java process and
 * exits the updater. One lazily created instance holds the shared HttpClient and JSON mapper. The
 * server base URL comes from the chicken.api.url system property on every call.
 */
package com.obnevel.chickenupdater.managers;

import com.obnevel.chickenupdater.models.RemoteFile;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;

import javafx.application.Platform;
import javafx.scene.control.Label;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdateManager {
    
    private static final Logger logger = LoggerFactory.getLogger(UpdateManager.class);
    /**
     * Created on the first getInstance call. It is only read or written inside that synchronized
     * method.
     */
    private static UpdateManager instance;
    
    private final HttpClient httpClient;
    private final ObjectMapper objectMapper;
    
    private UpdateManager() {
        // The 30-second connect timeout applies to every request this client sends. Each request
        // also sets its own overall timeout: 10 s for hello, 30 s for version info.
        this.httpClient = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(30))
            .build();
        this.objectMapper = new ObjectMapper();
    }
    
    public static synchronized UpdateManager getInstance() {
        if (instance == null) {
            instance = new UpdateManager();
        }
        return instance;
    }
    
    /**
     * Selam bağlantısı kontrolü (Hello Request)
     * @return true döner ise işleme devam edilir, false ise tekrar denenir
     */
    public CompletableFuture<Boolean> helloRequest() {
        // Runs on the common pool. Every exception, including timeouts, is turned into false, so
        // the future completes normally and callers only see true for an HTTP 200 response.
        return CompletableFuture.supplyAsync(() -> {
            try {
                String url = getApiUrl() + "/api/v2/hello";
                
                HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(url))
                    .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/121.0.0.0 Safari/537.36")
                    .timeout(Duration.ofSeconds(10))
                    .GET()
                    .build();
                
                HttpResponse<String> response = httpClient.send(request, 
                    HttpResponse.BodyHandlers.ofString());
                
                return response.statusCode() == HttpURLConnection.HTTP_OK;
                
            } catch (Exception e) {
                logger.error("Hello request failed: {}", e.getMessage());
                return false;
            }
        });
    }
    
    /**
     * Ana güncelleme işlemini yönetir
     * @return true döner ise oyun başlatılabilir, false ise güncelleme başarısız oldu
     */
    public boolean handleUpdate(Label statusLabel) {
        try {
            // This path is rebuilt the same way in startGame. Both places must agree, or the
            // launcher would run a different jar from the one that was updated.
            Path chickenNetworkPath = Paths.get(System.getProperty("user.home"), ".chickennetwork");
            Path gameVersionPath = chickenNetworkPath.resolve("game_version");
            
            // Dizinleri oluştur
            Files.createDirectories(gameVersionPath);
            
            // Uzak dosya bilgilerini al
            RemoteFile remoteFile = getRemoteClientFile();
            
            // Yerel dosya yolu
            Path clientPath = gameVersionPath.resolve("chicken-client.jar");
            
            // Güncelleme gerekip gerekmediğini kontrol et
            if (requiresUpdate(remoteFile, clientPath)) {
                // The download result becomes the return value. A failed download returns false,
                // and the download method has already put a failure message on the label.
                return downloadFromRemote(remoteFile.getDownloadLink(), clientPath, statusLabel);
            } else {
                updateStatus(statusLabel, "Güncel sürüm zaten yüklü.");
            }
            return true;
            
        } catch (Exception e) {
            // Directory creation, the version request and JSON parsing can all fail here. Each
            // failure is shown on the label and reported as false, so the caller does not start
            // the game.
            logger.error("Update handling failed: {}", e.getMessage());
            updateStatus(statusLabel, "Güncelleme kontrolü başarısız: " + e.getMessage());
            return false;
        }
    }

    /**
     * Gets the embedded Java path and runs the client jar.
     */
    public void startGame() throws Exception {
        // The exception is logged and rethrown, so MainController shows the failure. On success
        // the method never returns, because the JVM exits.
        try {
            String userHome = System.getProperty("user.home");
            Path chickenNetworkPath = Paths.get(userHome).resolve(".chickennetwork");
            Path gameVersionPath = chickenNetworkPath.resolve("game_version");
            Path clientPath = gameVersionPath.resolve("chicken-client.jar");
            
            logger.info("User home: {}", userHome);
            logger.info("Game path: {}", gameVersionPath.toAbsolutePath());
            logger.info("Client JAR: {}", clientPath.toAbsolutePath());
            
            // Dizinleri oluştur
            Files.createDirectories(gameVersionPath);
            
            // JavaFX embedded Java path'i
            String javaPath = getEmbeddedJavaPath();
            logger.info("Using Java: {}", javaPath);
            
            // ProcessBuilder ile oyunu başlat
            ProcessBuilder processBuilder = new ProcessBuilder(javaPath, "-jar", clientPath.toString());
            // The client runs with game_version as its working directory. inheritIO lets the
            // child's output appear on the updater's console.
            processBuilder.directory(gameVersionPath.toFile());
            processBuilder.inheritIO(); // Çıktıları göster
            
            logger.info("processbuilder command: {}", String.join(" ", processBuilder.command())); // Debug command in processBuilder.

            Process process = processBuilder.start();
            
            // Başlatılan sürecin PID'ini logla
            logger.info("Game started with PID: {}", process.pid());
            
            // Kısa bir bekleme
            Thread.sleep(500);
            
            // JavaFX uygulamasını kapat
            Platform.exit();
            
            // JVM'i de kapat (tam çıkış)
            System.exit(0);
            
        } catch (Exception e) {
            logger.error("Failed to start game: {}", e.getMessage());
            throw e;
        }
    }

    /**
     * Get embedded Java path from JavaFX runtime
     */
    private String getEmbeddedJavaPath() {
        // The launcher looks for the Java executable of the runtime the updater itself is running
        // on.
        String javaHome = System.getProperty("java.home");
        String os = System.getProperty("os.name").toLowerCase();
        
        logger.info("java.home: {}", javaHome);
        
        // JavaFX embedded Java için olası paths
        String[] possiblePaths;
        
        if (os.contains("win")) {
            possiblePaths = new String[]{
                Paths.get(javaHome, "bin", "java.exe").toString(),
                Paths.get(javaHome, "bin", "javaw.exe").toString(),  // Windows için GUI Java
                Paths.get(javaHome, "java.exe").toString(),
                "java"  // Sistem PATH
            };
        } else {
            possiblePaths = new String[]{
                Paths.get(javaHome, "bin", "java").toString(),
                Paths.get(javaHome, "java").toString(),
                "java"  // Sistem PATH
            };
        }
        
        // İlk var olan path'i kullan
        for (String path : possiblePaths) {
            File file = new File(path);
            logger.info("Checking Java path: {} - exists: {}", path, file.exists());
            if (file.exists()) {
                return path;
            }
        }
        
        // Eğer hiçbiri yoksa varsayılan
        logger.warn("No Java executable found, using default: {}", possiblePaths[0]);
        return possiblePaths[0];
    }
    
    /**
     * Yerel dosyanın güncelleme gerektirip gerektirmediğini kontrol eder
     */
    private boolean requiresUpdate(RemoteFile remoteFile, Path clientPath) {
        // A jar is fetched again in three cases: it is absent, it is under 100 bytes, or its
        // modification time is older than the server's lastModified value.
        File file = clientPath.toFile();
        
        if (!file.exists()) {
            logger.info("Client file does not exist, update required.");
            return true;
        }
        
        if (file.length() < 100) {
            logger.info("Client file is too small, update required.");
            return true;
        }
        
        long localLastModified = file.lastModified();

        // File.lastModified is in epoch milliseconds, so the server value must use the same unit.
        // A jar written by a download gets its write time as its timestamp, which is normally
        // later than the server's value.
        boolean needsUpdate = localLastModified < remoteFile.getLastModified();

        logger.info("Local: {}, Remote: {}, Needs update: {}",
                localLastModified, remoteFile.getLastModified(), needsUpdate);

        return needsUpdate;
    }
    
    /**
     * Uzak sunucudan dosya bilgilerini alır (HttpClient kullanarak)
     */
    private RemoteFile getRemoteClientFile() throws Exception {
        // The os parameter comes from HardwareManager and is added to the query without encoding.
        String url = getApiUrl() + "/api/v2/version/client?download=true&os=" + HardwareManager.getInstance().getOperatingSystem();
        
        HttpRequest request = HttpRequest.newBuilder()
            .uri(URI.create(url))
            .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/121.0.0.0 Safari/537.36")
            .timeout(Duration.ofSeconds(30))
            .GET()
            .build();
        
        HttpResponse<String> response = httpClient.send(request, 
            HttpResponse.BodyHandlers.ofString());
        
        // The status code is not checked here. A body that is not JSON makes readTree throw. A
        // JSON body without downloadLink or lastModified makes get return null and throws a
        // NullPointerException. handleUpdate catches both.
        JsonNode json = objectMapper.readTree(response.body());
        RemoteFile remoteFile = new RemoteFile();
        remoteFile.setDownloadLink(json.get("downloadLink").asText());
        remoteFile.setLastModified(json.get("lastModified").asLong());
        return remoteFile;
    }
    
    /**
     * Dosyayı uzak sunucudan indirir (HttpURLConnection ile - User-Agent ve timeout ayarları ile)
     * @return indirme başarılı ise true
     */
    private boolean downloadFromRemote(String urlString, Path finalPath, Label statusLabel) {
        int maxRetries = 3;
        int retryCount = 0;
        boolean success = false;
        
        // At most 3 attempts are made. The first two failures each wait 10 s before retrying, and
        // the third failure reports final failure. An interrupt during a wait only sets the flag,
        // and the loop goes on.
        while (!success && retryCount < maxRetries) {
            try {
                URL url = URI.create(urlString).toURL();
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();

                // Bağlantı ayarları
                connection.setRequestMethod("GET");
                connection.setConnectTimeout(30000); // 30 saniye
                // The read timeout is 30 minutes of silence on the socket, not a limit on the
                // whole download.
                connection.setReadTimeout(1800000);   // 30 dakika
                
                // Tarayıcı benzeri headerlar
                connection.setRequestProperty("User-Agent",
                    "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/121.0.0.0 Safari/537.36");
                connection.setRequestProperty("Accept", 
                    "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,*/*;q=0.8");
                connection.setRequestProperty("Accept-Language", "en-US,en;q=0.5");
                connection.setRequestProperty("Connection", "keep-alive");
                connection.setRequestProperty("Cache-Control", "no-cache, no-store, must-revalidate");
                connection.setRequestProperty("Pragma", "no-cache");
                
                // This is -1 when the server sends no length. The percentage display and the
                // completeness check are then skipped.
                long totalBytes = connection.getContentLengthLong();
                // Data is written to a sibling .temp file, so the existing jar stays in place
                // until a complete download is ready to replace it.
                Path tempPath = Paths.get(finalPath.toString() + ".temp");
                Files.deleteIfExists(tempPath);

                try (InputStream inputStream = connection.getInputStream();
                    BufferedInputStream bis = new BufferedInputStream(inputStream);
                    FileOutputStream fos = new FileOutputStream(tempPath.toFile())) {
                    
                    byte[] buffer = new byte[81920]; // 80 KB buffer
                    long downloadedBytes = 0;
                    int bytesRead;
                    long lastUpdateTime = System.currentTimeMillis();
                    
                    while ((bytesRead = bis.read(buffer)) != -1) {
                        fos.write(buffer, 0, bytesRead);
                        downloadedBytes += bytesRead;
                        
                        // Her 500ms'de bir güncelle
                        long currentTime = System.currentTimeMillis();
                        // The label is refreshed only when more than 500 ms have passed since the
                        // last refresh, however fast the chunks arrive. Example: 50 MiB of a 200
                        // MiB body shows "50.00 MB / 200.00 MB (%25.00)".
                        if (currentTime - lastUpdateTime > 500) {
                            lastUpdateTime = currentTime;
                            
                            if (totalBytes > 0) {
                                double percentage = (double) downloadedBytes / totalBytes * 100;
                                updateStatus(statusLabel, String.format("İndiriliyor: %.2f MB / %.2f MB (%%%.2f)", 
                                    downloadedBytes / 1024.0 / 1024.0, 
                                    totalBytes / 1024.0 / 1024.0, 
                                    percentage));
                            } else {
                                updateStatus(statusLabel, String.format("İndiriliyor: %.2f MB", 
                                    downloadedBytes / 1024.0 / 1024.0));
                            }
                        }
                    }
                    
                    fos.flush();
                }

                // İndirme boyutu kontrolü
                if (totalBytes > 0 && Files.size(tempPath) < totalBytes) {
                    throw new IOException("İndirme eksik: " + Files.size(tempPath) + " / " + totalBytes);
                }
                
                // Taşı ve başarı durumunu güncelle
                Files.deleteIfExists(finalPath);
                Files.move(tempPath, finalPath);
                success = true;
                updateStatus(statusLabel, "İndirme tamamlandı!");
                logger.info("Download completed successfully.");
                
            } catch (Exception e) {
                retryCount++;
                logger.error("Download failed (attempt {}/{}): {}", retryCount, maxRetries, e.getMessage());
                if (retryCount < maxRetries) {
                    updateStatus(statusLabel, String.format("İndirmede hata oldu, 10 saniye bekleniyor. %d/%d", retryCount, maxRetries));
                    try {
                        Thread.sleep(10000);
                    } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                    }
                } else {
                    updateStatus(statusLabel, "İndirme başarısız oldu. Lütfen tekrar deneyin.");
                }
            }
        }
        return success;
    }
    
    /**
     * Güncelleme sunucusunun adresi: chicken.api.url sistem özelliği, yoksa varsayılan sunucu
     */
    private String getApiUrl() {
        // The property is read on every call, so it can be changed while the program runs.
        return System.getProperty("chicken.api.url", "https://api.game-updates.example");
    }
    
    private void updateStatus(Label statusLabel, String message) {
        // The label is changed only on the JavaFX application thread, because every caller here
        // runs on a background thread.
        Platform.runLater(() -> statusLabel.setText(message));
    }
}
