/*
 * Keeps the device's real screen size with the longer side first, plus interned ScreenSize width
 * and height pairs. updateScreenSize reads the full display size through reflective
 * Display.getRealSize and falls back to DisplayMetrics. It then swaps the sides so x is the longer
 * one and sets portrait when the aspect ratio is at most 16:9. of returns one shared instance for
 * each width and height.
 */
package com.pn.sdk.util;

import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ScreenSize {
    private static boolean portrait = true;
    private static volatile Point screenSize;
    private static Map<Point, ScreenSize> cache = new ConcurrentHashMap<>();
    /**
     * cache is declared above these constants, so of() finds a non-null map during static
     * initialization.
     */
    public static final ScreenSize size1920x1080 = of(1920, 1080);
    public static final ScreenSize size1080x720 = of(1080, 720);
    private int width;
    private int height;

    private ScreenSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public static void updateScreenSize(Context context) {
        Point point = new Point();
        try {
            WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
            Method getRealSize = Display.class.getMethod("getRealSize", Point.class);
            getRealSize.invoke(windowManager.getDefaultDisplay(), point);
        } catch (Exception e) {
            DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
            point.x = displayMetrics.widthPixels;
            point.y = displayMetrics.heightPixels;
        }

        int x = point.x;
        int y = point.y;
        if (x < y) {
            point.x = y;
            point.y = x;
        }

        float rate = point.x * 1.0F / point.y;
        // Example: 2340x1080 gives 2.17, so portrait is false; 1280x800 gives 1.6, so portrait is
        // true.
        portrait = !(rate > 1.7777778F);
        screenSize = point;
    }

    public static ScreenSize of(int width, int height) {
        Point point = new Point(width, height);

        // Checks, locks, then checks again, so concurrent first calls for the same size create one
        // instance. Point compares by x and y.
        if (!cache.containsKey(point)) {
            synchronized(ScreenSize.class) {
                if (!cache.containsKey(point)) {
                    cache.put(point, new ScreenSize(width, height));
                }
            }
        }

        return cache.get(point);
    }
}
