/*
 * Runs the app once and prints what Home shows: the text of each visible TextView in Home's
 * container, then each menu label, and saves a PNG screenshot of the window. Native graphics mode
 * lets the decor view draw real pixels into the bitmap.
 */
package at.dratatia.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import at.dratatia.android.model.menu.INavigationDrawerItem;

import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import itpm.dratatia.me.kino.R;

/**
 * The README's start: the app against the portal stand-in, Home's texts and the menu printed, and
 * a screenshot in target/home.png. Run with mvn -B test -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws IOException {
        MainActivity activity = AppHost.startApp();

        System.out.println("== Home");
        printTexts(activity.findViewById(R.id.container));

        System.out.println("== Menu");
        ListView menu = activity.findViewById(android.R.id.list);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            INavigationDrawerItem item = (INavigationDrawerItem) menu.getAdapter().getItem(i);
            // Clickable entries print indented by two spaces; the others print flush left.
            System.out.println((item.isClickAble() ? "  " : "") + item.getLabel());
        }

        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; createBitmap refuses a zero width or
        // height, so the window must already be laid out.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/home.png")) {
            // PNG is lossless, so the quality value 100 has no effect; the relative path needs a
            // target directory under the working directory, or the stream cannot open.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== Screenshot: target/home.png");
    }

    private static void printTexts(View view) {
        // A view that is not VISIBLE ends the walk for its whole subtree, so hidden layouts print
        // nothing.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
