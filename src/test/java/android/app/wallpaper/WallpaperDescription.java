package android.app.wallpaper;

/**
 * Test class path only: Robolectric 4.18.1's ShadowWallpaperManager names this API 36 class in
 * its method signatures, which the SDK 35 runtime jar lacks; without it WallpaperManager cannot load.
 */
public final class WallpaperDescription {
}
