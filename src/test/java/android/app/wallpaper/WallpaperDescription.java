package android.app.wallpaper;

/**
 * Host fix: Robolectric 4.18.1's ShadowWallpaperManager names this SDK 36 class in a method
 * signature, so on SDK 35 WallpaperManager fails to load without it. Never used.
 */
public final class WallpaperDescription {
}
