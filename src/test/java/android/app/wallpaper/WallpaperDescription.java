package android.app.wallpaper;

/**
 * An empty placeholder for this Android 16 class. Robolectric 4.18.1's WallpaperManager shadow names
 * it in its methods, and without it the shadow can't load on SDK 35, the one the tests run on.
 */
public final class WallpaperDescription {
}
