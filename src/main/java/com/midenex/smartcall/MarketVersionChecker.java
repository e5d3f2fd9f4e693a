package com.midenex.smartcall;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the version of a package that the app store's details page shows.
 */
public class MarketVersionChecker {

    /**
     * The store's details page; the package name is appended.
     */
    static String storeUrl = "https://play.google.com/store/apps/details?id=";

    /**
     * Takes the text after the softwareVersion tag up to the next '<' or whitespace; for example,
     * `itemprop="softwareVersion"> 1.2.3 </div>` gives "1.2.3".
     */
    private static final Pattern VERSION = Pattern.compile("itemprop=\"softwareVersion\">\\s*([^<\\s]+)");

    /**
     * Returns the version shown on the store's page, or null when the page cannot be read or shows
     * none.
     */
    public static String getMarketVersion(String packageName) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(storeUrl + packageName).openConnection();
            // Ten seconds each for connecting and for reading; a timeout ends in the catch below.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            StringBuilder page = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // Lines are joined with '\n' so that the pattern's \s* still matches a version
                    // on the next line.
                    page.append(line).append('\n');
                }
            }
            Matcher matcher = VERSION.matcher(page);
            return matcher.find() ? matcher.group(1) : null;
        } catch (Exception e) {
            // Bad URLs, HTTP errors and timeouts all give null, the same as a page that shows no
            // version.
            return null;
        }
    }
}
