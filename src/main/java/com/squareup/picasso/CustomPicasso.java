/*
 * Clears the memory cache of Picasso's shared instance from inside Picasso's package, where the
 * package-private singleton and cache fields can be read directly.
 */
package com.squareup.picasso;

import android.content.Context;

/**
 * The app's own helper, placed in Picasso's package to reach the singleton's package-private
 * memory cache, which Picasso 2.71828 does not expose.
 */
public class CustomPicasso {

    /**
     * Empties the memory cache of the Picasso instance that {@link Picasso#get()} hands out.
     * Nothing is cached before that instance exists, so none is made here just to be emptied.
     */
    public static void clearCache(Context context) {
        Picasso picasso = Picasso.singleton;
        if (picasso != null) {
            picasso.cache.clear();
        }
    }
}
