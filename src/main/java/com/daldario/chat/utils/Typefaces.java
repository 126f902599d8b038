/*
 * Caches Typeface objects by asset path, so each font file is loaded from assets once and then
 * shared. A single instance is created lazily, and the cache itself is a static table.
 */
package com.daldario.chat.utils;

import android.content.Context;
import android.graphics.Typeface;

import java.util.Hashtable;

public class Typefaces {

  private static Typefaces INSTANCE;
  /**
   * Static, so the cache is shared by every caller for the life of the process.
   */
  private static final Hashtable<String, Typeface> cache = new Hashtable<>();

  private Typefaces() {
        super();
    }

    private static final synchronized void createInstance() {
        if (INSTANCE == null) {
            INSTANCE = new Typefaces();
        }
    }

    public static final Typefaces getInstance() {
        if (INSTANCE == null) {
            createInstance();
        }
        return INSTANCE;
    }

    /**
     * The first call for a path loads it with createFromAsset, and later calls return the same
     * object; synchronized keeps two threads from loading one path twice.
     */
    public synchronized Typeface getTypeface(Context context, String pathToAsset) {
        if (!cache.containsKey(pathToAsset)) {
            Typeface tf = Typeface.createFromAsset(context.getAssets(), pathToAsset);
            cache.put(pathToAsset, tf);
        }
        return cache.get(pathToAsset);
    }

}
