/*
 * Holds the app's fixed endpoint addresses, built by prefixing a single base URL, together with
 * access to the default shared preferences and a builder for the navigation drawer. getMenu
 * assembles drawer entries in display order: home, movies, cinemas, events, club, profile, about.
 * Some sections and entries are included only depending on login state, the number of cinemas
 * loaded in DataStore, and whether the device is online when the menu is built.
 */
package at.dratatia.android.Util;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import at.dratatia.android.BuildConfig;
import at.dratatia.android.Dratatia;
import at.dratatia.android.fragment.CinemaFragment;
import at.dratatia.android.fragment.EventFragment;
import at.dratatia.android.fragment.HomeFragment;
import at.dratatia.android.fragment.LoginFragment;
import at.dratatia.android.fragment.MovieFilterableFragment;
import at.dratatia.android.fragment.MovieFragment;
import at.dratatia.android.fragment.MyBookmarksFragment;
import at.dratatia.android.fragment.MyCardsFragment;
import at.dratatia.android.fragment.MyTicketFragment;
import at.dratatia.android.fragment.RegisterFragment;
import at.dratatia.android.fragment.SettingFragment;
import at.dratatia.android.fragment.TrailerFragment;
import at.dratatia.android.fragment.WebClubFragment;
import at.dratatia.android.fragment.WebViewFragments.AgbFragment;
import at.dratatia.android.fragment.WebViewFragments.CbcAgbFragment;
import at.dratatia.android.fragment.WebViewFragments.DataPrivacyFragment;
import at.dratatia.android.fragment.WebViewFragments.ImpressumFragment;
import at.dratatia.android.model.DataStore;
import at.dratatia.android.model.menu.INavigationDrawerItem;
import at.dratatia.android.model.menu.NavigationMenuItem;
import at.dratatia.android.model.menu.NavigationMenuSection;

import itpm.dratatia.me.kino.R;

import java.util.ArrayList;

/**
 * All members are static, so this class is used without creating an instance.
 */
public class Config {

    /**
     * Every URL below is this value followed by a path, so changing the build's base URL moves all
     * endpoints together.
     */
    public static final String BASE_URL = BuildConfig.BASE_URL;
    public static final String URL_TICKET = BASE_URL + "/mobile/ticketing/";
    /**
     * The five %s placeholders are filled positionally with String.format and must follow the
     * labels in the path: SID, center, movie, date, program.
     */
    public static final String URL_TICKET_VISTA = BASE_URL + "/tickets/?forceapp=1&SID=%s#/center/%s/movie/%s/date/%s/program/%s/select";
    public static final String URL_CLUB = BASE_URL + "/bonuscard/";
    public static final String URL_MY_CARDS =  BASE_URL + "/moj-dratatia/bonuscards/";
    public static final String AGB_URL = BASE_URL + "/media/me/services/uslovi-poslovanja/Op_ti_uslovi_poslovanja.pdf";
    public static final String CBC_AGB_URL = BASE_URL + "/Content.Node/me/clanstvo/bonus-kartica/uslovi_koriscenja_bonuscard.sr-ME.php";
    public static final String IMPRESSUM_URL = BASE_URL + "/services/impressum/";
    public static final String DATA_PRIVACY_URL = BASE_URL + "/media/at/services/datenschutz/Dratatia_Datenschutzerklaerung.pdf";
    public static final String URL_USER_INFORMATION = BASE_URL + "/user/show/";
    public static final String URL_LOGIN_REGISTER = BASE_URL + "/user/register/";
    public static final String URL_LOGIN_FORGOT_PW = BASE_URL + "/user/forgot-password/";
    public static final String URL_ADD_REVIEW = BASE_URL + "/rest/review/addReview";
    public static final String URL_GET_MOVIEREVIEW = BASE_URL + "/rest/review/getReviewsForMovie";
    /**
     * Concatenating the empty string makes this value equal to BASE_URL itself.
     */
    public static final String URL_VOD ="" + BASE_URL;
    public static final String URL_WATCHLIST_REMOVE =  BASE_URL + "/rest/user/deleteFromWatchList";
    public static final String URL_WATCHLIST_ADD =  BASE_URL + "/rest/user/addToWatchList";
    public static final String URL_DELETE_RESERVATION =  BASE_URL + "/rest/cinema/deleteReservation";
    /**
     * The two %s values are filled in order, cinema first and booking second, so "7" and "X1" give
     * BASE_URL + "/restV/cinemas/7/booking/X1/cancel".
     */
    public static final String URL_DELETE_RESERVATION_VISTA =  BASE_URL + "/restV/cinemas/%s/booking/%s/cancel";
    public static final String URL_TICKETS_AND_RESERVATION =  BASE_URL + "/rest/user/ticketAndReservation";
    public static final String URL_ABO_BUY =  BASE_URL + "/ticketing/";
    /**
     * Takes two positional values: the center, then the abo identifier.
     */
    public static final String URL_ABO_BUY_VISTA =  BASE_URL + "/mobile/tickets/#/center/%s/abo/%s/select";
    public static final String URL_TICKET_BUY =  BASE_URL + "/user/buy-reservation/";
    /**
     * Takes five positional values, ending with the booking value that goes into the bid query
     * parameter after the fragment path.
     */
    public static final String URL_TICKET_BUY_VISTA =  BASE_URL + "/tickets/?forceapp=1#center/%s/movie/%s/date/%s/program/%s/pay?bid=%s&payFromMyTickets=true";
    public static final String URL_WATCHLIST =  BASE_URL + "/rest/user/getWatchList";
    /**
     * Two values are joined by an underscore, so "a" and "b" give BASE_URL +
     * "/be/status/a_b.json".
     */
    public static final String URL_STATUS =  BASE_URL + "/be/status/%s_%s.json";
    public static final String URL_TEASER =  BASE_URL + "/appimage";
    public static final String URL_UPDATE_USER =  BASE_URL + "/rest/user/updateUser";
    public static final String URL_USER =  BASE_URL + "/rest/user/user";
    public static final String URL_LOGOUT =  BASE_URL + "/service/logout.php";
    public static final String URL_LOGIN =  BASE_URL + "/service/login.php";
    /**
     * A single value is placed after "all_", so "x" gives BASE_URL + "/be/prg/all_x.json".
     */
    public static final String URL_PROGRAM =  BASE_URL + "/be/prg/all_%s.json";
    public static final String URL_TOP =  BASE_URL + "/rest/app/top";
    public static final String URL_EVENTS =  BASE_URL + "/rest/app/events";
    public static final String URL_CENTERS =  BASE_URL + "/rest/app/centers";
    public static final String URL_MOVIES =  BASE_URL + "/rest/app/movies";
    public static final String URL_META =  BASE_URL + "/rest/app/meta";
    public static final String URL_QR_CODE =  BASE_URL + "/rest/cinema/qrCode";
    /**
     * The query parameters are written as literal text in this constant and are not placeholders
     * that String.format would fill.
     */
    public static final String URL_SERVICE_LOGIN =  BASE_URL + "/service/externalLogin.php?username=SERVICE_USER&password=SERVICE_PASSWORD";
    public static final String URL_CINEMA_ALERT = BASE_URL + "/service/alert.php";
    public static final String URL_REPORT_SESSIONID =  BASE_URL + "/rest/user/reportSessionId";

    public static final String URL_PROGRAM_ALERT = BASE_URL + "/service/centerInfoText.php";
    public static final String URL_SAFEMODE = BASE_URL + "/service/safemodeStatus.php";
    public static final String URL_TICKETING_SESSION_VISTA = BASE_URL + "/service/ticketingSession.php";




    /**
     * Not final, so any code can switch this flag at runtime; every reader sees the current static
     * value.
     */
    public static boolean USE_DEMODATA = false;
    /**
     * Not final, unlike the URLs, so this name can be reassigned at runtime.
     */
    public static String FIRST_START = "first_start";



    /**
     * Resolves the preferences through the application context, so the result is not tied to an
     * activity's lifecycle; each call performs the lookup again.
     */
    public static SharedPreferences getConfig() {
        return PreferenceManager.getDefaultSharedPreferences(Dratatia.getAppContext());
    }




    /**
     * Builds a new array on every call from the current state, so the drawer must be rebuilt after
     * login or a connectivity change to reflect it. For example, logged out, offline, with one
     * cinema, the result has 18 entries: 1 home, 5 movies, 2 cinemas, 2 events, 3 profile and 5
     * about.
     */
    public static final INavigationDrawerItem[] getMenu(boolean isLoggedIn) {
        // prepare menu items
        ArrayList<INavigationDrawerItem> list = new ArrayList<>();

        // menu = home
        list.add(NavigationMenuItem.create(101, Dratatia.getAppContext().getString(R.string.menu_home), true, HomeFragment.class.getName(), null, false));

        // menu = movies
        list.add(NavigationMenuSection.create(100, Dratatia.getAppContext().getString(R.string.menu_movies), false));
        // This overload takes a MENUTYPE and an extra null argument; MovieFragment below serves
        // both top and coming-soon, and only the MENUTYPE tells them apart.
        list.add(NavigationMenuItem.create(101, Dratatia.getAppContext().getString(R.string.menu_movies_now), true, MovieFilterableFragment.class.getName(), NavigationMenuItem.MENUTYPE.MOVIE_NOW, null, false));
        list.add(NavigationMenuItem.create(103, Dratatia.getAppContext().getString(R.string.menu_movies_top), true, MovieFragment.class.getName(), NavigationMenuItem.MENUTYPE.MOVIE_TOP, null, false));
        list.add(NavigationMenuItem.create(103, Dratatia.getAppContext().getString(R.string.menu_movies_soon), true, MovieFragment.class.getName(), NavigationMenuItem.MENUTYPE.MOVIE_COMING_SOON, null, false));
        list.add(NavigationMenuItem.create(104, Dratatia.getAppContext().getString(R.string.menu_movies_newest_trailers), true, TrailerFragment.class.getName(), null, false));


        // menu = cinemas
        list.add(NavigationMenuSection.create(200, Dratatia.getAppContext().getString(R.string.menu_cinemas), false));
        // get(0) is reached only when exactly one cinema is loaded. That case shows a single entry
        // labelled with the cinema's name, while zero or several cinemas fall to the else branch.
        if (DataStore.getInstance().getCinemas().size() == 1) {
            list.add(NavigationMenuItem.create(201, DataStore.getInstance().getCinemas().get(0).getName(), true, CinemaFragment.class.getName(), NavigationMenuItem.MENUTYPE.CINEMA_ALL, null, false));
        }
        else {
            // With zero or several cinemas, two entries share CinemaFragment and differ only by
            // CINEMA_ALL versus CINEMA_NEAR.
            list.add(NavigationMenuItem.create(201, Dratatia.getAppContext().getString(R.string.menu_cinemas_all), true, CinemaFragment.class.getName(), NavigationMenuItem.MENUTYPE.CINEMA_ALL, null, false));
            list.add(NavigationMenuItem.create(202, Dratatia.getAppContext().getString(R.string.menu_cinemas_near), true, CinemaFragment.class.getName(), NavigationMenuItem.MENUTYPE.CINEMA_NEAR, null, false));
        }

        // menu = events
        if (!("mne_sr-ME".toLowerCase().contains("gre"))) {
            // The guard tests a fixed literal that lowercases to "mne_sr-me" and contains no
            // "gre", so these two entries are added on every call.
            list.add(NavigationMenuSection.create(300, Dratatia.getAppContext().getString(R.string.menu_events), false));
            list.add(NavigationMenuItem.create(301, Dratatia.getAppContext().getString(R.string.menu_events_current), true, EventFragment.class.getName(), null, false));
        }

        // menu = club
        if (CommonUtils.isOnline()) {
            // Connectivity is read when the menu is built, so the club section appears or
            // disappears only on the next rebuild.
            list.add(NavigationMenuSection.create(500, Dratatia.getAppContext().getString(R.string.menu_club), false));
            list.add(NavigationMenuItem.create(301, Dratatia.getAppContext().getString(R.string.menu_club_my), true, WebClubFragment.class.getName(), null, false));
        }

        // menu = profile
        list.add(NavigationMenuSection.create(400, Dratatia.getAppContext().getString(R.string.menu_profile), false));
        // Logged in and online, the profile section grows from 3 entries to 7, because settings,
        // tickets, bookmarks and cards are inserted before login and register.
        if (isLoggedIn) {
            // These logged-in entries are the only ones that pass true as the last argument; every
            // other entry passes false.
            list.add(NavigationMenuItem.create(401, Dratatia.getAppContext().getString(R.string.menu_profile_settings), true, SettingFragment.class.getName(), null, true));
            list.add(NavigationMenuItem.create(402, Dratatia.getAppContext().getString(R.string.menu_profile_tickets), true, MyTicketFragment.class.getName(), null, true));
            list.add(NavigationMenuItem.create(403, Dratatia.getAppContext().getString(R.string.menu_profile_remember), true, MyBookmarksFragment.class.getName(), null, true));
            // Cards needs both a login and a connection, so a logged-in offline user sees 6
            // profile entries.
            if (CommonUtils.isOnline()) {
                list.add(NavigationMenuItem.create(404, Dratatia.getAppContext().getString(R.string.menu_profile_cards), true, MyCardsFragment.class.getName(), null, true));
            }
        }
        // Login and register are appended whether or not isLoggedIn is true.
        list.add(NavigationMenuItem.create(405, Dratatia.getAppContext().getString(R.string.menu_profile_login), true, LoginFragment.class.getName(), null, false));
        list.add(NavigationMenuItem.create(406, Dratatia.getAppContext().getString(R.string.menu_profile_register), true, RegisterFragment.class.getName(), null, false));

        // menu = about
        list.add(NavigationMenuSection.create(407, Dratatia.getAppContext().getString(R.string.MenuSectionHeaderAbout), false));
        // The four about entries each open their own fragment class, in this fixed order after the
        // section header.
        list.add(NavigationMenuItem.create(408, Dratatia.getAppContext().getString(R.string.MenuEntryAGB), true, AgbFragment.class.getName(), null, false));
        list.add(NavigationMenuItem.create(409, Dratatia.getAppContext().getString(R.string.MenuEntryBonusCardAGB), true, CbcAgbFragment.class.getName(), null, false));
        list.add(NavigationMenuItem.create(410, Dratatia.getAppContext().getString(R.string.MenuEntryImpressum), true, ImpressumFragment.class.getName(), null, false));
        list.add(NavigationMenuItem.create(411, Dratatia.getAppContext().getString(R.string.MenuEntryDataPrivacy), true, DataPrivacyFragment.class.getName(), null, false));

        // cast and return
        INavigationDrawerItem[] items = new INavigationDrawerItem[list.size()];
        // Because the array is presized to list.size(), toArray fills it and returns the same
        // array, keeping list order.
        items = list.toArray(items);

        // The returned array's order is the order in which entries were added above.
        return items;
    }

}
