/*
 * Downloads, unpacks and starts a game client behind a small splash window. The constructor runs
 * every step in a fixed order. The cache archive is fetched and unzipped if absent, then the JDK
 * archive the same way, then the client jar is checked against the server and re-downloaded if it
 * differs. Finally the client is started in its own process. Downloads stream in 256000-byte
 * chunks and report through the shared progress bar and readBytes counter, so the steps must run
 * one at a time. Any exception ends in an error dialog and exit status 1.
 */
package main.java;

import com.google.common.base.Preconditions;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

import org.apache.commons.codec.digest.DigestUtils;

public class Main {

    /**
     * Splash window, also used as the parent of the error dialogs.
     */
    private JFrame frame;

    private JProgressBar progress;

    /**
     * Byte counter shared by every download and extraction loop. checkJava, updateClient, unZip
     * and extractEntry reset it before counting.
     */
    private long readBytes;

    /**
     * Blocks until the client has been launched or the program exits. launch expects a jdk-11
     * folder under the home path.
     */
    public Main() throws Exception {
        try {
            // Set before the bar is created so its UI picks up these colours for the percentage
            // text over the unfilled and filled parts.
            UIManager.put("ProgressBar.selectionBackground", Config.FOREGROUND);
            UIManager.put("ProgressBar.selectionForeground", Config.BACKGROUND);
            frame = new JFrame(Config.NAME);
            try {
                // A missing icon makes requireNonNull throw, and so does unreadable data that
                // leaves ImageIO returning null. Either way the catch below only prints a trace
                // and startup continues.
                BufferedImage bi = ImageIO.read(Objects.requireNonNull(getClass().getResourceAsStream("icon.png")));
                if (bi != null) {
                    frame.setIconImage(bi);
                }
            } catch (Exception iconException) {
                iconException.printStackTrace();
            }
            progress = new JProgressBar();
            progress.setForeground(Config.FOREGROUND);
            progress.setBackground(Config.BACKGROUND);

            // Unlike the icon, a missing logo is fatal: the exception reaches the outer catch,
            // which shows the error dialog and exits.
            ImageIcon icon = new ImageIcon(Objects.requireNonNull(Main.class.getResource("logo.png")));
            JLabel label = new JLabel(icon);
            label.setBackground(new Color(0, 0, 0, 0));
            frame.getContentPane().add(label, BorderLayout.NORTH);
            frame.add(progress, BorderLayout.CENTER);
            frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
            frame.setSize(Config.LOGO_WIDTH, Config.LOGO_HEIGHT);
            frame.setLocationRelativeTo(null);
            frame.setUndecorated(true);
            frame.setBackground(new Color(0, 0, 0, 0));
            // pack resizes the frame to the preferred sizes of the logo and the bar.
            frame.pack();
            frame.setVisible(true);
            progress.setStringPainted(true);
            progress.setString("Checking updates...");
            checkCache();
            checkJava();
            File file = updateClient();
            // Null means all ten download attempts failed.
            if (file == null) {
                JOptionPane.showMessageDialog(frame, "An error has occurred while downloading AvernicRSPS", "Error", JOptionPane.ERROR_MESSAGE);
                System.exit(1);
                return;
            }
            launch(file);
        } catch (Exception e) {
            e.printStackTrace();
            JOptionPane.showMessageDialog(frame, "An error has occurred while updating AvernicRSPS", "Error", JOptionPane.ERROR_MESSAGE);
            System.exit(1);
        }
    }


    public static void main(String[] args) throws Exception {
        new Main();
    }

    /**
     * The remote length is requested, and the bar's maximum set, even when the archive is already
     * present. The archive's presence is the only install marker, so an existing zip skips both
     * download and extraction.
     */
    private void checkJava() throws Exception {
        File existingFile = new File(Config.HOME_PATH + Config.JAVA_FILE_NAME);
        File newFile = null;
        URLConnection connection = new URL(Config.JDK11_URL).openConnection();
        connection.setUseCaches(false);
        // Used for the percentage: 128000 of 512000 bytes shows "25.00%".
        long contentLength = connection.getContentLength();
        progress.setMaximum((int) contentLength);
        if (existingFile.exists()) {
            return;
        }
        readBytes = 0;
        try {
            newFile = new File(Config.HOME_PATH + Config.JAVA_FILE_NAME);
            if (!newFile.exists()) {
                newFile.getParentFile().mkdirs();
            }
            try (BufferedInputStream in = new BufferedInputStream(connection.getInputStream()); FileOutputStream fos = new FileOutputStream(newFile); BufferedOutputStream bout = new BufferedOutputStream(fos, 256000)) {
                byte[] data = new byte[256000];
                int pos;
                while ((pos = in.read(data, 0, 256000)) >= 0) {
                    readBytes += pos;
                    // The lambda reads readBytes when it runs on the event thread, not when
                    // queued, so it may show a later count than this chunk's.
                    SwingUtilities.invokeLater(() -> {
                        progress.setString("Downloading JAVA - " + String.format("%.2f", ((double) readBytes / contentLength) * 100) + "%");
                        progress.setValue((int) readBytes);
                    });
                    bout.write(data, 0, pos);
                }
            }
        }  catch (Throwable error) {
            // Removing the partial archive keeps the next run's exists check from treating a
            // truncated download as complete.
            newFile.delete();
            throw error;
        }
        unZip("Java", newFile);
    }

    /**
     * Same flow as checkJava for the cache archive. It runs first, so readBytes still holds its
     * initial zero here.
     */
    private void checkCache() throws Exception {
        File existingFile = new File(Config.HOME_PATH + Config.CACHE_FILE_NAME);
        File newFile = null;
        URLConnection connection = new URL(Config.CACHE_URL).openConnection();
        connection.setUseCaches(false);
        long contentLength = connection.getContentLength();
        progress.setMaximum((int) contentLength);
        if (existingFile.exists()) {
            return;
        }
        try {
            newFile = new File(Config.HOME_PATH + Config.CACHE_FILE_NAME);
            if (!newFile.exists()) {
                newFile.getParentFile().mkdirs();
            }
            try (BufferedInputStream in = new BufferedInputStream(connection.getInputStream());
                 FileOutputStream fos = new FileOutputStream(newFile);
                 BufferedOutputStream bout = new BufferedOutputStream(fos, 256000)) {
                byte[] data = new byte[256000];
                int pos;
                while ((pos = in.read(data, 0, 256000)) >= 0) {
                    readBytes += pos;
                    SwingUtilities.invokeLater(() -> {
                        progress.setString("Downloading CACHE - " + String.format("%.2f", ((double) readBytes / contentLength) * 100) + "%");
                        progress.setValue((int) readBytes);
                    });
                    bout.write(data, 0, pos);
                }
            }
        }  catch (Throwable error) {
            newFile.delete();
            throw error;
        }
        unZip("Cache", newFile);
    }
    /**
     * Returns the local jar unchanged when its MD5 matches the remote one. Otherwise it downloads
     * the jar on a single worker thread, and the caller waits for the result.
     */
    private File updateClient() throws Exception {
        readBytes = 0;
        progress.setValue(0);
        URLConnection connection = new URL(Config.CLIENT_URL).openConnection();
        connection.setUseCaches(false);
        File clientFile = new File(Config.HOME_PATH + Config.CLIENT_FILE_NAME);
        long contentLength = connection.getContentLength();
        progress.setMaximum((int) contentLength);
        // Skip the download when the local client matches the remote one
        if (clientFile.exists() && DigestUtils.md5Hex(Files.newInputStream(clientFile.toPath()))
                .equalsIgnoreCase(DigestUtils.md5Hex(new URL(Config.CLIENT_URL).openStream()))) {
            return clientFile;
        }
        ExecutorService executor = Executors.newSingleThreadExecutor();
        // Returns the file after the first complete download. A failed attempt prints its trace
        // and retries, and null comes back after ten failures.
        Callable<File> task = () -> {
            int attempt = 0;
            while (attempt < 10) {
                try {
                    readBytes = 0;
                    // The first attempt reuses the connection whose length was already read. Later
                    // attempts open a fresh one.
                    URLConnection download = attempt == 0 ? connection : new URL(Config.CLIENT_URL).openConnection();
                    File newFile = new File(Config.HOME_PATH + Config.CLIENT_FILE_NAME);
                    if (!newFile.exists()) {
                        newFile.getParentFile().mkdirs();
                    }
                    try (BufferedInputStream in = new BufferedInputStream(download.getInputStream());
                         FileOutputStream fos = new FileOutputStream(newFile);
                         BufferedOutputStream bout = new BufferedOutputStream(fos, 256000)) {
                        byte[] data = new byte[256000];
                        int pos;
                        while ((pos = in.read(data, 0, 256000)) >= 0) {
                            readBytes += pos;
                            SwingUtilities.invokeLater(() -> {
                                progress.setString("Downloading client - " + String.format("%.2f", ((double) readBytes / contentLength) * 100) + "%");
                                progress.setValue((int) readBytes);
                            });

                            bout.write(data, 0, pos);
                        }
                    }
                    return newFile;
                } catch (Throwable error) {
                    error.printStackTrace();
                }
                attempt++;
            }
            return null;
        };
        Future<File> result = executor.submit(task);
        // get blocks the constructor. Errors are caught inside the task, so this yields either the
        // file or null.
        return result.get();
    }

    /**
     * A ZipFile pass counts the regular files for the entry percentage, then a ZipInputStream
     * extracts entries in stream order. The bar's maximum becomes the remote archive's length,
     * which each entry's byte count is divided by.
     */
    private void unZip(String name, File archive) throws IOException {
        readBytes = 0;
        progress.setValue(0);
        InputStream in = new BufferedInputStream(Files.newInputStream(archive.toPath()));
        ZipInputStream zin = new ZipInputStream(in);
        ZipFile zipFile = new ZipFile(archive);
        int totalFiles = countRegularFiles(zipFile);
        zipFile.close();
        int numWritten = 0;
        URLConnection connection = new URL(name.equals("Cache") ? Config.CACHE_URL : Config.JDK11_URL).openConnection();
        connection.setUseCaches(false);
        long contentLength = connection.getContentLength();
        progress.setMaximum((int) contentLength);
        for (ZipEntry entry; (entry = zin.getNextEntry()) != null; ) {
            String fileName = entry.getName();
            File newFile = new File(Config.HOME_PATH + File.separator + fileName);
            // Names such as ../x that resolve outside the home folder throw IOException and abort
            // the whole extraction.
            requireInsideHome(newFile);
            // Directory entries are only created, nothing is extracted for them
            if (entry.isDirectory()) {
                File dir = new File(Config.HOME_PATH + entry.getName());
                requireInsideHome(dir);
                dir.mkdir();
                continue;
            }
            // The count is taken before incrementing, so the first file shows 0%. With 4 files,
            // the third shows 2/4 = 50%.
            int percentage = (int) (((double) numWritten++ / totalFiles) * 100);
            progress.setString("Unzipping " + name + " " + percentage + "%");
            // When an entry's name equals the whole target path string, it is written there and no
            // further entries are read.
            if (entry.getName().equals(newFile.toString())) {
                extractEntry(name, zin, newFile.toString(), contentLength);
                break;
            }
            File parentDir = new File(newFile.getParent());
            if (!parentDir.exists()) {
                // A failed mkdirs throws IllegalStateException with this message.
                Preconditions.checkState(parentDir.mkdirs(), "Cannot create file.");
            }
            extractEntry(name, zin, newFile.getAbsolutePath(), contentLength);
        }
        in.close();
        zin.close();
    }

    /**
     * Canonical paths resolve .. and symbolic links before comparing. Path.startsWith matches
     * whole name elements, so /home/u/.avernicx is not inside /home/u/.avernic.
     */
    private static void requireInsideHome(File target) throws IOException {
        File base = new File(Config.HOME_PATH).getAbsoluteFile().getCanonicalFile();
        File resolved = target.getAbsoluteFile().getCanonicalFile();
        if (!resolved.toPath().startsWith(base.toPath())) {
            throw new IOException("Zip entry is outside of the target folder: " + target);
        }
    }

    /**
     * Directories are left out because unZip skips them when computing its percentage.
     */
    private static int countRegularFiles(ZipFile zipFile) {
        Enumeration<? extends ZipEntry> entries = zipFile.entries();
        int numRegularFiles = 0;
        while (entries.hasMoreElements()) {
            ZipEntry entry = entries.nextElement();
            if (!entry.isDirectory()) {
                numRegularFiles++;
            }
        }
        return numRegularFiles;
    }

    /**
     * read returns -1 at the end of the current entry, not the archive, so one call writes exactly
     * one entry. Resetting readBytes makes each entry's percentage start at zero against the whole
     * archive's length. Here the bar is updated on the calling thread, not through invokeLater.
     */
    private void extractEntry(String name, ZipInputStream zin, String outputPath, long contentLength) throws IOException {
        readBytes = 0;
        progress.setValue(0);
        try (FileOutputStream out = new FileOutputStream(outputPath)) {
            byte[] buffer = new byte[256000];
            int len = 0;
            while ((len = zin.read(buffer)) != -1) {
                readBytes += len;
                progress.setString("Installing " + name + " - " + String.format("%.2f", ((double) readBytes / contentLength) * 100) + "%");
                progress.setValue((int) readBytes);
                out.write(buffer, 0, len);
            }
        }
    }

    /**
     * The working directory is the jar's folder, so passing only the file name finds it. The
     * launcher exits right after start without waiting for the child process.
     */
    private void launch(File file) throws IOException {
        String javaLoc = Config.HOME_PATH + File.separator + "jdk-11" + File.separator + "bin" + File.separator + "java.exe";
        ProcessBuilder pb = new ProcessBuilder(javaLoc, "-jar", "-Xms512M", "-Xmx1024M", file.getName());
        pb.directory(file.getParentFile());
        pb.start();
        System.exit(0);
    }

}
