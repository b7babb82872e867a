// Stand-in for the game client that the launcher downloads and starts: it only shows that it ran,
// by writing a line to a file in its working folder.
public class Client {
    public static void main(String[] args) throws Exception {
        java.nio.file.Files.write(java.nio.file.Paths.get("client-ran.txt"), "client ran\n".getBytes());
    }
}
