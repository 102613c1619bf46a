/*
 * Prints localized command-line error messages from the resource.help bundle to standard error.
 * Each report method prints its own message and then calls printHelpAndExit, which prints the help
 * text and ends the process, so none of them returns to its caller.
 */
package com.qihoo.utils;

import java.io.UnsupportedEncodingException;
import java.util.Locale;
import java.util.ResourceBundle;

public final class ErrorMessages {

    /**
     * Loaded once when the class initializes, for the JVM default locale; a missing bundle makes
     * class initialization fail.
     */
    private static ResourceBundle bundle = ResourceBundle.getBundle(
            "resource.help", Locale.getDefault());

    public static void printHelpAndExit() {
        String str = bundle.getString("helpstring");
        String res = null;
        try {
            // Encodes the help text with the platform default charset and decodes those bytes as
            // UTF-8.
            res = new String(str.getBytes(), "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        System.err.println(res);
        // Exits with status 0, even when reached from an error report.
        System.exit(0);
    }

    public static void reportSaveDirNull() {
        System.err.println(bundle.getString("reportsavedir_null"));
        printHelpAndExit();
    }

    public static void reportSaveDirNotExists() {
        System.err.println(bundle.getString("reportsavedir_notexits"));
        printHelpAndExit();
    }

    public static void scanSrcDirNull() {
        System.err.println(bundle.getString("scansrcdir_null"));
        printHelpAndExit();
    }

    public static void scanSrcDirNotExists() {
        System.err.println(bundle.getString("scansrcdir_notexits"));
        printHelpAndExit();
    }

    public static void configNotExists() {
        System.err.println(bundle.getString("config_notexits"));
        printHelpAndExit();
    }
}
