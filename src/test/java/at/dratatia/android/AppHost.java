package at.dratatia.android;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import at.dratatia.android.fragment.HomeFragment;
import at.dratatia.android.model.DataStore;
import at.dratatia.android.model.NewAppAlertManager;
import at.dratatia.android.model.SafeModeManager;
import at.dratatia.android.model.User;
import at.dratatia.android.model.UserManager;
import at.dratatia.android.model.WatchlistManager;
import at.dratatia.android.model.menu.INavigationDrawerItem;
import at.dratatia.android.network.CookieManager;
import at.dratatia.android.network.JsonSpiceService;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import itpm.dratatia.me.kino.R;
import portal.PortalServer;

/**
 * The host's part under Robolectric: the portal stand-in that the app's addresses point at, the
 * JsonSpiceService binding that Robolectric doesn't make by itself, and idling the main looper
 * until the answers arrive.
 */
public final class AppHost {

    public static final PortalServer PORTAL = startPortal();

    private AppHost() {
    }

    private static PortalServer startPortal() {
        PortalServer server;
        try {
            server = PortalServer.start(0);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        System.setProperty("dratatia.baseUrl", server.getBaseUrl());
        System.setProperty("dratatia.appStatusUrl", server.getBaseUrl() + "/appstatus_me.json");
        return server;
    }

    /**
     * A fresh app state against a fresh portal: the singletons of the last run are dropped and
     * the spice service is bound anew.
     */
    public static void prepare() {
        PORTAL.reset();
        try {
            for (Class<?> singleton : new Class<?>[]{DataStore.class, UserManager.class, SafeModeManager.class,
                    WatchlistManager.class, NewAppAlertManager.class}) {
                Field instance = singleton.getDeclaredField("instance");
                instance.setAccessible(true);
                instance.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        CookieManager.getInstance().clearCookies();

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        bindSpiceService();
    }

    /** A new spice service, that each bind to it gets from now on. */
    static void bindSpiceService() {
        Application app = RuntimeEnvironment.getApplication();
        JsonSpiceService service = Robolectric.setupService(JsonSpiceService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, JsonSpiceService.class), service.onBind(null));
    }

    /**
     * Launches MainActivity and waits until Home shows.
     */
    public static MainActivity startApp() {
        prepare();
        return launchMain(null);
    }

    /**
     * Starts the app, logs the member in through LoginActivity and waits until the MainActivity
     * that the login opens shows Home with the member logged in to its new session, the answer to
     * that second login taken in (a logout before it would be undone by it).
     */
    public static MainActivity startLoggedIn() {
        startApp();
        LoginActivity login = logIn();
        User firstLogin = UserManager.getInstance().getUser();
        MainActivity activity = launchMain(shadowOf(login).getNextStartedActivity());
        waitUntil(() -> "501".equals(PORTAL.getSessions().get(DataStore.getInstance().getSessionId()))
                && UserManager.getInstance().getUser() != firstLogin);
        return activity;
    }

    /** Logs the member in through LoginActivity and waits until it finishes. */
    public static LoginActivity logIn() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_email)).setText(PortalServer.EMAIL);
        ((EditText) login.findViewById(R.id.login_password)).setText(PortalServer.PASSWORD);
        login.findViewById(R.id.login_button).performClick();
        waitUntil(login::isFinishing);
        return login;
    }

    private static MainActivity launchMain(Intent intent) {
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof HomeFragment);
        return activity;
    }

    /**
     * Runs the main looper until the condition holds; fails after 20 seconds.
     */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the app");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static Fragment shown(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * Taps the menu entry with that label.
     */
    public static void chooseInMenu(MainActivity activity, int label) {
        ListView menu = activity.findViewById(android.R.id.list);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (((INavigationDrawerItem) menu.getAdapter().getItem(i)).getLabel().equals(activity.getString(label))) {
                shadowOf(menu).performItemClick(i);
                waitUntil(() -> true);
                return;
            }
        }
        throw new AssertionError("no menu entry " + activity.getString(label));
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The texts in the TextView id of every item that the list or grid's adapter holds. */
    public static List<String> texts(AbsListView list, int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View item = list.getAdapter().getView(i, null, list);
            if (item.findViewById(id) != null) {
                texts.add(text(item, id));
            }
        }
        return texts;
    }

    /** The label that the spinner shows as chosen. */
    public static String selected(Spinner spinner) {
        return ((TextView) spinner.getSelectedView()).getText().toString();
    }

    /** The labels that the spinner offers. */
    public static List<String> offered(Spinner spinner) {
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            labels.add(((TextView) spinner.getAdapter().getView(i, null, spinner)).getText().toString());
        }
        return labels;
    }

    /** Picks the first entry whose label starts with the text, as a user does, and waits until the app took it in. */
    public static void select(Spinner spinner, String label, BooleanSupplier done) {
        List<String> labels = offered(spinner);
        for (int i = 0; i < labels.size(); i++) {
            if (labels.get(i).startsWith(label)) {
                spinner.setSelection(i);
                waitUntil(done);
                return;
            }
        }
        throw new AssertionError("no entry " + label + " in " + labels);
    }

    public static WebView webView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = webView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Waits until the shown screen's web view loaded an address and returns it.
     */
    public static String loadedUrl(MainActivity activity) {
        waitUntil(() -> shown(activity).getView() != null && webView(shown(activity).getView()) != null
                && shadowOf(webView(shown(activity).getView())).getLastLoadedUrl() != null);
        return shadowOf(webView(shown(activity).getView())).getLastLoadedUrl();
    }
}
