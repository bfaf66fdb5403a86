package com.lornevik.aboutapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.gesture.GestureLibraries;
import android.gesture.GestureLibrary;
import android.gesture.GestureOverlayView;
import android.util.Log;

/**
 * Wraps a layout in a gesture overlay that opens an about dialog (app name and version) when one
 * of the given gestures is drawn.
 */
public final class AboutAppOverlay {
    private static final String TAG = AboutAppOverlay.class.getSimpleName();

    private AboutAppOverlay() {
    }

    /**
     * Inflate a layout inside a gesture overlay.
     *
     * @param activity Activity whose inflater and resources are used.
     * @param layoutId Layout to show inside the overlay.
     * @param packageName Package whose name and version the dialog shows.
     * @param gesturesRawId Raw resource holding the gestures that open the dialog.
     * @return The overlay holding the inflated layout.
     */
    public static GestureOverlayView getOverlayContentView(final Activity activity, final int layoutId,
            final String packageName, final int gesturesRawId) {
        final GestureOverlayView overlay = new GestureOverlayView(activity);
        // The gesture is drawn invisibly and every touch still reaches the content.
        overlay.setGestureVisible(false);
        overlay.setEventsInterceptionEnabled(false);
        activity.getLayoutInflater().inflate(layoutId, overlay);

        final GestureLibrary library = GestureLibraries.fromRawResource(activity, gesturesRawId);
        if (!library.load()) {
            Log.w(TAG, "could not load gestures");
        }
        overlay.addOnGesturePerformedListener(
                new GestureHandler(library, overlay, getAboutMessage(activity, packageName)));
        return overlay;
    }

    /**
     * The application label and version name of the package, or the package name if it is not
     * installed.
     */
    private static String getAboutMessage(final Context context, final String packageName) {
        final PackageManager packageManager = context.getPackageManager();
        try {
            final PackageInfo info = packageManager.getPackageInfo(packageName, 0);
            return packageManager.getApplicationLabel(info.applicationInfo) + " " + info.versionName;
        } catch (final PackageManager.NameNotFoundException e) {
            Log.w(TAG, "package not found: " + packageName);
            return packageName;
        }
    }

    /**
     * Show a dialog with the message and an OK button that closes it.
     *
     * @param context Context to show the dialog in.
     * @param message Message to display.
     */
    public static void showDialog(final Context context, final String message) {
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DismissClickListener())
                .show();
    }
}
