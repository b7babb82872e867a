/*
 * Tests the launcher end to end by running Main in a child JVM whose user.home is a temporary
 * folder and whose download.url points at an HttpServer on a free loopback port. The server serves
 * the bytes in served under /download/, keyed by file name. A name put in cut makes its next
 * download send half its bytes and then break off. Tests check what lands under
 * home/Config.PATH_NAME, and the line the served java.exe script writes to launched.txt. Error
 * paths are detected by finding JOptionPane.showMessageDialog in a jcmd thread dump of the child.
 */
package main.java;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the launcher as a user does, in a child JVM with its own home, against a download server on 127.0.0.1.
 * The served java.exe is a script that records its working folder and arguments.
 */
class MainTest {

    /**
     * Relative name, so the file is created in whatever folder java.exe was started in.
     */
    private static final String LAUNCHED = "launched.txt";

    /**
     * pwd -P prints the folder with symlinks resolved, which matches toRealPath in the first test;
     * the trailing newline from echo tells launch() the line is complete.
     */
    private static final String RECORDER = "#!/bin/sh\necho \"$(pwd -P) $*\" > " + LAUNCHED + "\n";

    /**
     * Keyed by the last URL segment, and concurrent because the server's thread reads it while the
     * test thread writes it.
     */
    private final Map<String, byte[]> served = new ConcurrentHashMap<>();

    /** Files whose next download breaks off midway. */
    private final Set<String> cut = ConcurrentHashMap.newKeySet();

    /**
     * Last launcher started; stop() kills it so no test leaves a JVM running.
     */
    private HttpServer server;

    private Process child;

    /**
     * A fresh folder per test, used as the child's user.home and as the place for launcher.log.
     */
    @TempDir
    Path home;

    @BeforeEach
    void serve() throws IOException {
        // Port 0 lets the system pick a free port, which start() reads back for download.url.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/download/", exchange -> {
            String name = name(exchange.getRequestURI().getPath());
            byte[] body = served.get(name);
            // remove returns true only if the name was marked, so each mark breaks exactly one
            // download and the retry gets the full body.
            if (body != null && cut.remove(name)) {
                // Length 0 selects a chunked body; throwing instead of closing leaves it
                // unterminated, so the reader sees the transfer stop partway.
                exchange.sendResponseHeaders(200, 0);
                exchange.getResponseBody().write(body, 0, body.length / 2);
                exchange.getResponseBody().flush();
                throw new IOException("connection lost");
            }
            // -1 sends a 404 with no body for names nothing serves.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
    }

    @AfterEach
    void stop() {
        if (child != null) {
            child.destroyForcibly();
        }
        server.stop(0);
    }

    @Test
    void firstStartInstallsCacheAndJavaThenDownloadsAndLaunchesTheClient() throws Exception {
        serveAll("client 1");
        // With home /tmp/h, the expected line is the real launcher folder, then the arguments,
        // e.g. "/tmp/h/<folder> -jar -Xms512M -Xmx1024M <client>".
        assertEquals(folder().toRealPath() + " -jar -Xms512M -Xmx1024M " + Config.CLIENT_FILE_NAME + "\n", launch());
        assertEquals("cache data", read(folder().resolve("cache/data.dat")));
        assertEquals("client 1", read(folder().resolve(Config.CLIENT_FILE_NAME)));
    }

    @Test
    void laterStartsKeepInstalledZipsAndDownloadOnlyAChangedClient() throws Exception {
        serveAll("client 1");
        launch();
        Path client = folder().resolve(Config.CLIENT_FILE_NAME);
        // A fixed old time that any rewrite would change, so an unchanged time proves the client
        // was not downloaded again.
        FileTime old = FileTime.fromMillis(1_000_000_000_000L);
        Files.setLastModifiedTime(client, old);
        // Changing the unzipped cache and java.exe shows whether the zips are extracted again:
        // they must not be.
        Files.write(folder().resolve("cache/data.dat"), "changed".getBytes(UTF_8));
        writeJava("#!/bin/sh\necho local > " + LAUNCHED + "\n");

        assertEquals("local\n", launch());
        assertEquals("changed", read(folder().resolve("cache/data.dat")));
        assertEquals(old, Files.getLastModifiedTime(client));

        // New content under the same name, so this start must replace the client.
        served.put(name(Config.CLIENT_URL), "client 2".getBytes(UTF_8));
        cut.add(name(Config.CLIENT_URL)); // the first try breaks off and is retried
        launch();
        assertEquals("client 2", read(client));
    }

    @Test
    void brokenOffCacheOrJavaDownloadShowsTheErrorAndIsDownloadedAgainAtTheNextStart() throws Exception {
        serveAll("client 1");
        // Only the cache download breaks; the broken zip must not be kept, so the next start
        // fetches it again.
        cut.add(name(Config.CACHE_URL));
        start();
        awaitErrorDialog();
        assertFalse(Files.exists(folder().resolve(Config.CACHE_FILE_NAME)));

        // Second start: the cache now downloads whole, and the java download breaks instead.
        cut.add(name(Config.JDK11_URL));
        start();
        awaitErrorDialog();
        assertEquals("cache data", read(folder().resolve("cache/data.dat")));
        assertFalse(Files.exists(folder().resolve(Config.JAVA_FILE_NAME)));

        launch();
        assertEquals("client 1", read(folder().resolve(Config.CLIENT_FILE_NAME)));
    }

    @Test
    void zipEntryOutsideTheLauncherFolderIsRefused() throws Exception {
        // A zip whose entry climbs out of the folder; resolved from the launcher folder it would
        // land at home/outside.txt.
        served.put(name(Config.CACHE_URL), zip("../outside.txt", "outside"));
        start();
        await(() -> log().contains("outside of the target folder"));
        assertTrue(log().contains("../outside.txt"), log());
        assertFalse(Files.exists(home.resolve("outside.txt")));
    }

    @Test
    void failedClientDownloadShowsTheErrorAndLaunchesNothing() throws Exception {
        // Empty zip files are expected to count as installed, so only the client download is
        // tried, and nothing serves it.
        Files.createDirectories(folder());
        Files.write(folder().resolve(Config.CACHE_FILE_NAME), new byte[0]);
        Files.write(folder().resolve(Config.JAVA_FILE_NAME), new byte[0]);
        writeJava(RECORDER);
        start();
        awaitErrorDialog();
        // A 404 on an HTTP URL connection surfaces as FileNotFoundException carrying the URL.
        assertTrue(log().contains("FileNotFoundException: http://127.0.0.1:" + server.getAddress().getPort()
                + "/download/" + name(Config.CLIENT_URL)), log());
        assertFalse(Files.exists(folder().resolve(Config.CLIENT_FILE_NAME)));
        assertFalse(Files.exists(folder().resolve(LAUNCHED)));
    }

    private void serveAll(String client) throws IOException {
        served.put(name(Config.CACHE_URL), zip("cache/data.dat", "cache data"));
        served.put(name(Config.JDK11_URL), zip("jdk-11/bin/java.exe", RECORDER));
        served.put(name(Config.CLIENT_URL), client.getBytes(UTF_8));
        // On Linux the unzipped java.exe needs a run bit: unzipping over an executable file keeps it
        writeJava("");
    }

    private void start() throws IOException {
        // Same JDK and classpath as the tests; output is appended to launcher.log so log() can
        // read it while the child runs.
        child = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "-Duser.home=" + home,
                "-Ddownload.url=http://127.0.0.1:" + server.getAddress().getPort() + "/download/", Main.class.getName())
                .redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(home.resolve("launcher.log").toFile()))
                .start();
    }

    /** Starts the launcher, waits for it to exit and returns what java.exe recorded. */
    private String launch() throws Exception {
        start();
        assertTrue(child.waitFor(60, SECONDS), "the launcher did not exit");
        Path record = folder().resolve(LAUNCHED);
        // The script runs in its own process and may finish after the launcher exits, so this
        // waits for the whole line.
        await(() -> Files.exists(record) && read(record).endsWith("\n"));
        String launched = read(record);
        // Deleted so the next launch() waits for a fresh record rather than reading this one.
        Files.delete(record);
        return launched;
    }

    /** Waits until the launcher shows its error dialog, then ends it. */
    private void awaitErrorDialog() throws Exception {
        String jcmd = Paths.get(System.getProperty("java.home"), "bin", "jcmd").toString();
        // Polls the child's thread dump until a thread is inside the dialog call, since the dialog
        // blocks the launcher from exiting.
        await(() -> new String(new ProcessBuilder(jcmd, String.valueOf(child.pid()), "Thread.print").start()
                .getInputStream().readAllBytes(), UTF_8).contains("JOptionPane.showMessageDialog"));
        // Waits for the kill so the next start() does not overlap this child.
        child.destroyForcibly().waitFor();
    }

    private void writeJava(String script) throws IOException {
        Path java = folder().resolve("jdk-11/bin/java.exe");
        Files.createDirectories(java.getParent());
        Files.write(java, script.getBytes(UTF_8));
        // Fails the test if the run bit cannot be set, since the launcher could then not run the
        // script.
        assertTrue(java.toFile().setExecutable(true));
    }

    private Path folder() {
        return home.resolve(Config.PATH_NAME);
    }

    private String log() throws IOException {
        Path log = home.resolve("launcher.log");
        // Empty until the child first writes output.
        return Files.exists(log) ? read(log) : "";
    }

    private static String read(Path file) throws IOException {
        return new String(Files.readAllBytes(file), UTF_8);
    }

    private static String name(String url) {
        return url.substring(url.lastIndexOf('/') + 1);
    }

    private static byte[] zip(String name, String content) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the stream writes the zip's central directory, which must happen before
        // toByteArray.
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            out.putNextEntry(new ZipEntry(name));
            out.write(content.getBytes(UTF_8));
        }
        return bytes.toByteArray();
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        long end = System.nanoTime() + SECONDS.toNanos(60);
        while (!condition.call()) {
            // The condition is checked before the deadline, so a condition met at the last poll
            // still passes.
            assertTrue(System.nanoTime() < end, "timed out waiting");
            Thread.sleep(100);
        }
    }
}
