// Stand-in: Chicken Network oyun istemcisinin (chicken-client.jar) yerine geçer.
// Güncelleyici onu başlattığında başladığını ve çalışma dizinini yazar.
package stubs;

import java.nio.file.Path;

public class GameClientStub {
    
    public static void main(String[] args) {
        System.out.println("Chicken Network client stand-in started in " + Path.of("").toAbsolutePath());
    }
}
