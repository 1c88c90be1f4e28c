/*
 * Static values shared by the app and the tests: the id names the preferences file and the preload
 * folder, and getFileDirByUrl turns a game URL into the relative folder its files are written to.
 */
package com.melveren.mafialife;

/**
 * The game's id and version defaults, and the URL and folder that the last hot update ran with.
 */
public class AppUtils {

    public static final String appGameID = "mafialife2";
    /** The version of the game files the app ships with, before any patch. */
    public static final String defaultVersionCode = "1";
    /**
     * Starts empty and is reassigned as a plain static, with no synchronisation.
     */
    public static String appUpdateUrl = "";
    public static String appPreloadPath = "";

    /**
     * The folder under the preload path where the engine looks for a URL's files: the URL up to
     * its last '/', with "://" turned into "/" and each ':' into "#0A". For example,
     * "http://game.com:80/game/index.html" gives "http/game.com#0A80/game/".
     */
    public static String getFileDirByUrl(String url) {
        // lastIndexOf returns -1 when the URL has no '/', so dir is then the empty string.
        String dir = url.substring(0, url.lastIndexOf('/') + 1);
        // Only the first "://" changes, so every later ':', such as a port's, becomes "#0A".
        return dir.replaceFirst("://", "/").replace(":", "#0A");
    }
}
