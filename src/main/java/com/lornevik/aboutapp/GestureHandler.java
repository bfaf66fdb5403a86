package com.lornevik.aboutapp;

import android.gesture.Gesture;
import android.gesture.GestureLibrary;
import android.gesture.GestureOverlayView;
import android.gesture.Prediction;
import android.view.View;

import java.util.ArrayList;

/**
 * Gesture handler.
 */
final class GestureHandler implements GestureOverlayView.OnGesturePerformedListener {
    final GestureLibrary library;
    final View view;
    final String message;

    /**
     * Create a new gesture handler.
     *
     * @param library Gesture library to use for analyzing gestures.
     * @param view View whose context is used to show the dialog.
     * @param message Message to display in the dialog.
     */
    GestureHandler(final GestureLibrary library, final View view, final String message) {
        super();
        this.library = library;
        this.view = view;
        this.message = message;
    }

    /**
     * Called when somebody draws a gesture.
     *
     * @param overlay The overlay the gesture was drawn on.
     * @param gesture The gesture that was drawn.
     */
    @Override
    public void onGesturePerformed(final GestureOverlayView overlay, final Gesture gesture) {
        // Predictions come from the supplied library, so which gestures count depends entirely on
        // what it contains.
        final ArrayList<Prediction> predictions = this.library.recognize(gesture);
        for (final Prediction prediction : predictions) {
            // Only the score is checked, not the prediction's name. Any library gesture scoring
            // above 1.0 opens the dialog, once per matching prediction.
            if (prediction.score > 1.0) {
                AboutAppOverlay.showDialog(this.view.getContext(), this.message);
            }
        }
    }
}
