// Stand-in: Chicken Network güncelleme sunucusunun (api.game-updates.example) yerine geçen küçük yerel sunucu.
// Yalnızca UpdateManager'ın çağırdığı uçları sunar: selam, istemci sürümü ve istemci jar'ının indirilmesi.
// Kullanım: java stubs/UpdateServerStub.java <port> <chicken-client.jar>
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class UpdateServerStub {
    
    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), Path.of(args[1]));
        System.out.println("Update server stand-in listening on http://127.0.0.1:" + server.getAddress().getPort());
    }
    
    public static HttpServer start(int port, Path clientJar) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        String downloadPath = "/download/chicken-client.jar";
        
        // Selam: sunucu ayakta
        server.createContext("/api/v2/hello", exchange -> send(exchange, new byte[0]));
        
        // İstemci sürümü: indirme bağlantısı ve jar'ın son değişiklik zamanı (ms)
        server.createContext("/api/v2/version/client", exchange -> {
            String json = String.format("{\"downloadLink\": \"http://127.0.0.1:%d%s\", \"lastModified\": %d}",
                server.getAddress().getPort(), downloadPath, Files.getLastModifiedTime(clientJar).toMillis());
            send(exchange, json.getBytes(StandardCharsets.UTF_8));
        });
        
        // İndirme: jar'ın baytları, Content-Length ile
        server.createContext(downloadPath, exchange -> send(exchange, Files.readAllBytes(clientJar)));
        
        server.start();
        return server;
    }
    
    private static void send(HttpExchange exchange, byte[] body) throws IOException {
        exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
