/*
 * Tests the update manager against a local HTTP server serving a jar built from GameClientStub,
 * with each test's home directory redirected to a fresh temporary folder. The server starts once
 * for the class and stops after all tests. Before each test user.home and chicken.api.url are
 * reset, so the manager reaches the server and writes under the temporary home. Status text is
 * read back on the FX thread after handleUpdate returns, and startGame runs in a child JVM.
 */
package com.obnevel.chickenupdater.managers;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.spi.ToolProvider;

import javafx.application.Platform;
import javafx.scene.control.Label;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.GameClientStub;
import stubs.UpdateServerStub;

class UpdateManagerTest {
    
    /**
     * One shared instance serves every test; tests steer it only through the system properties
     * they set.
     */
    private static final UpdateManager updateManager = UpdateManager.getInstance();
    
    /**
     * Shared by the whole class and holds the jar the server hands out.
     */
    @TempDir
    static Path serverDir;
    private static Path servedJar;
    private static HttpServer server;
    private static String serverUrl;
    
    /**
     * New for each test, so the client jar is absent at the start of every test.
     */
    @TempDir
    Path home;
    
    @BeforeAll
    static void startServer() throws Exception {
        // Durum etiketleri Platform.runLater ile güncellenir
        Platform.startup(() -> { });
        servedJar = serverDir.resolve("chicken-client.jar");
        Path classes = Path.of(GameClientStub.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        // The "cfe" options create the jar with GameClientStub as its entry point, holding only
        // that class file taken from the test classes location.
        ToolProvider.findFirst("jar").orElseThrow().run(System.out, System.err, "cfe", servedJar.toString(),
            GameClientStub.class.getName(), "-C", classes.toString(), "stubs/GameClientStub.class");
        // Port 0 lets the system pick a free port, which the next line reads back.
        server = UpdateServerStub.start(0, servedJar);
        serverUrl = "http://127.0.0.1:" + server.getAddress().getPort();
    }
    
    @AfterAll
    static void stopServer() {
        server.stop(0);
    }
    
    @BeforeEach
    void pointAtServer() {
        System.setProperty("user.home", home.toString());
        System.setProperty("chicken.api.url", serverUrl);
    }
    
    @Test
    void helloIsTrueOnlyWhileServerAnswers() throws Exception {
        assertTrue(updateManager.helloRequest().get());
        
        System.setProperty("chicken.api.url", "http://localhost:1");
        // Port 1 on localhost is expected to have no listener, so the hello check must report
        // false.
        assertFalse(updateManager.helloRequest().get());
    }
    
    @Test
    void handleUpdateDownloadsMissingClient() throws Exception {
        assertEquals("İndirme tamamlandı!", handleUpdate(true));
        assertArrayEquals(Files.readAllBytes(servedJar), Files.readAllBytes(clientJar()));
    }
    
    @Test
    void handleUpdateSkipsCurrentClientAndDownloadsOlderOrTooSmallOne() throws Exception {
        long now = System.currentTimeMillis();
        Files.createDirectories(clientJar().getParent());
        // Files.copy does not keep the source's modified time, so the local jar is stamped about
        // now.
        Files.copy(servedJar, clientJar());
        // The server reports this jar's modified time, so the remote copy is now 60 seconds older
        // than the local one and no download is expected.
        Files.setLastModifiedTime(servedJar, FileTime.fromMillis(now - 60_000));
        assertEquals("Güncel sürüm zaten yüklü.", handleUpdate(true));
        
        // Local is now 120 seconds old against the remote 60, so the older local file must be
        // replaced.
        Files.setLastModifiedTime(clientJar(), FileTime.fromMillis(now - 120_000));
        assertEquals("İndirme tamamlandı!", handleUpdate(true));
        
        // Ten bytes with a fresh modified time are newer than the remote copy, yet a download is
        // still expected, so size is checked too.
        Files.write(clientJar(), new byte[10]);
        assertEquals("İndirme tamamlandı!", handleUpdate(true));
        assertArrayEquals(Files.readAllBytes(servedJar), Files.readAllBytes(clientJar()));
    }
    
    @Test
    void handleUpdateReportsUnreadableVersionAnswerAndFailedDownload() throws Exception {
        // Bu adreste sürüm ucu yok: sunucu JSON olmayan bir 404 yanıtı verir
        System.setProperty("chicken.api.url", serverUrl + "/missing");
        assertTrue(handleUpdate(false).startsWith("Güncelleme kontrolü başarısız: "));
        
        // Jar yerine klasör sunan sunucu: indirme üç denemede de yarıda kesilir
        HttpServer brokenServer = UpdateServerStub.start(0, serverDir);
        try {
            System.setProperty("chicken.api.url", "http://127.0.0.1:" + brokenServer.getAddress().getPort());
            assertEquals("İndirme başarısız oldu. Lütfen tekrar deneyin.", handleUpdate(false));
        } finally {
            brokenServer.stop(0);
        }
        // After three failed attempts the test expects no partial client jar left behind.
        assertFalse(Files.exists(clientJar()));
    }
    
    @Test
    void startGameRunsClientInGameVersionFolderAndExits() throws Exception {
        Files.createDirectories(clientJar().getParent());
        Files.copy(servedJar, clientJar());
        // Runs this class's main in a child JVM with the same class path and the temporary home;
        // merging stderr keeps all output in one stream.
        Process updater = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            "-cp", System.getProperty("java.class.path"), "-Duser.home=" + home, UpdateManagerTest.class.getName())
            .redirectErrorStream(true)
            .start();
        
        // Reading all output before waitFor keeps a full pipe from blocking the child.
        String output = new String(updater.getInputStream().readAllBytes());
        assertEquals(0, updater.waitFor(), output);
        // The client prints its working directory, which shows it was launched inside the
        // game_version folder.
        assertTrue(output.contains("client stand-in started in " + clientJar().getParent()), output);
    }
    
    /**
     * startGame'i ayrı bir JVM'de çalıştırır, çünkü startGame kendi JVM'ini kapatır
     */
    public static void main(String[] args) throws Exception {
        UpdateManager.getInstance().startGame();
    }
    
    private Path clientJar() {
        // Client location under the home directory:
        // .chickennetwork/game_version/chicken-client.jar.
        return home.resolve(".chickennetwork").resolve("game_version").resolve("chicken-client.jar");
    }
    
    private String handleUpdate(boolean succeeds) throws Exception {
        Label statusLabel = new Label();
        assertEquals(succeeds, updateManager.handleUpdate(statusLabel));
        CompletableFuture<String> status = new CompletableFuture<>();
        // Queued on the FX thread behind any status updates already posted, so the read sees the
        // last text; the wait is bounded at 10 seconds.
        Platform.runLater(() -> status.complete(statusLabel.getText()));
        return status.get(10, TimeUnit.SECONDS);
    }
}
