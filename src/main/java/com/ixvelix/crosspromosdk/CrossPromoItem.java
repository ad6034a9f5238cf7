package com.ixvelix.crosspromosdk;

import android.net.Uri;

/**
 * One promoted target app as parsed from the fetch response.
 */
public class CrossPromoItem {

    private String name;
    private String teaser;
    private Uri iconUri;
    private String pkg;
    private int badgeValue = 0;

    /*  *******************************************************
     *  Construction
     * **/

    /**
     * Create a new CrossPromoItem
     * @param name The items name (it's displayed name)
     * @param teaser A small description, null if empty
     * @param iconUri The URI off the items icon
     * @param pkg The items package identifier
     * @param badgeValue The badge the app earned
     */
    public CrossPromoItem(String name, String teaser, Uri iconUri, String pkg, int badgeValue) {
        this.name = name;
        // Both a null and an empty teaser are stored as null, so callers need only one check.
        this.teaser = teaser == null || teaser.length() <= 0 ? null : teaser;
        this.iconUri = iconUri;
        this.pkg = pkg;
        this.badgeValue = badgeValue;
    }

    /*  *******************************************************
     *  Accessors
     * **/

    /**
     * Get the value of the badge
     * @return The value the user earned
     */
    public int getBadgeValue() {
        return badgeValue;
    }

    /**
     * Get the CrossPromoItems icon path
     * @return The path to the icon
     */
    public Uri getIconUri() {
        return iconUri;
    }

    /**
     * Get the CrossPromoItems market url
     * @return The url to the market link for specific application data
     */
    public Uri getMarketURL() {
        // Built on every call from the package name, so a null package gives "id=null".
        return Uri.parse("market://details?id=" + getPackage());
    }

    /**
     * Get the CrossPromoItems name
     * @return The full name of the item
     */
    public String getName() {
        return name;
    }

    /**
     * Get the CrossPromoItems package identifier
     * @return The package identifier
     */
    public String getPackage() {
        return pkg;
    }

    /**
     * Get the CrossPromoItems Target App Teaser
     * @return The target app teaser for the item
     */
    public String getTeaser() {
        return teaser;
    }

    /**
     * Get the CrossPromoItems web url
     * @return The url to the web link for specific application data
     */
    public Uri getWebURL() {
        // Browser fallback used when no app can handle the market URI.
        return Uri.parse("https://play.google.com/store/apps/details?id=" + getPackage());
    }

}
