/*
 * Holds the launcher's constants: one download base URL, overridable with the download.url system
 * property, from which the client, cache and JDK archive URLs are built; the local file names; the
 * per-user install folder; and the splash window's size and colours.
 */
package main.java;

import java.awt.Color;
import java.io.File;

public class Config {

    public static final String NAME = "AvernicRSPS";

    public static final String PATH_NAME = ".avernic";

    public static final String DOWNLOAD_URL = System.getProperty("download.url", "https://www.downloads.example/download/");

    public static final String CLIENT_URL = DOWNLOAD_URL + "Avernic-Client.jar";

    public static final String CACHE_URL = DOWNLOAD_URL + "avernic-cache.zip";

    public static final String JDK11_URL = DOWNLOAD_URL + "jdk11.zip";

    public static final String CLIENT_FILE_NAME = "AvernicRSPS.jar";
    public static final String CACHE_FILE_NAME = "AvernicRSPS.zip";
    public static final String JAVA_FILE_NAME = "jdk11.zip";
    /**
     * Ends with a separator, so file names are appended straight onto it.
     */
    public static String HOME_PATH = System.getProperty("user.home") + File.separator + PATH_NAME + File.separator;

    public static final int LOGO_WIDTH = 650;

    public static final int LOGO_HEIGHT = 150;

    public static final Color FOREGROUND = Color.RED;

    public static final Color BACKGROUND = Color.DARK_GRAY;


}
