/*
 * Builds the home screen. onCreateView inflates the layout and bindView fills the view fields,
 * chooses the teaser content and shows the user's cinema and the tickets button. onViewCreated
 * then attaches click listeners. Detail pages are opened by replacing the fragment in
 * R.id.container and adding the transaction to the back stack. Menu-style buttons instead hand a
 * NavigationMenuItem to the host activity through the callbacks captured in onAttach. The host
 * must implement MenuFragment.NavigationDrawerCallbacks, and the login state is read once per
 * instance.
 */
package at.dratatia.android.fragment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import at.dratatia.android.Dratatia;
import at.dratatia.android.MainActivity;
import at.dratatia.android.Util.CommonUtils;
import at.dratatia.android.model.AppAlertListener;
import at.dratatia.android.model.Cinema;
import at.dratatia.android.model.DataStore;
import at.dratatia.android.model.Movie;
import at.dratatia.android.model.NewAppAlert;
import at.dratatia.android.model.NewAppAlertManager;
import at.dratatia.android.model.UserManager;
import at.dratatia.android.model.menu.INavigationDrawerItem;
import at.dratatia.android.model.menu.NavigationMenuItem;

import com.nostra13.universalimageloader.core.ImageLoader;

import itpm.dratatia.me.kino.R;

/**
 * Keeps view references between onCreateView and the click handlers, so the handlers assume
 * bindView has already run for the current view.
 */
public class HomeFragment extends Fragment {
    private static final String TAG = HomeFragment.class.getSimpleName();

    /**
     * Set from the host activity in onAttach and cleared in onDetach; onClickEvent calls through
     * it, so the menu buttons only navigate while the fragment is attached.
     */
    private MenuFragment.NavigationDrawerCallbacks mCallbacks;

    private View homeContainer;
    private LinearLayout containerCinema;
    private ImageView teaserImage;
    /**
     * Filled from DataStore only in the bindView branch that loads a movie teaser image;
     * onClickTeaser opens its detail page and returns false while it is null.
     */
    private Movie teaserMovie;
    private TextView textCinemaTitle;
    private TextView textUserCinema;
    private Button textMyTickets, textMovieList, textTopMovieList, textTrailerList, textEvents;

    /**
     * Evaluated once when the fragment object is constructed, not each time the view is created,
     * so a later login or logout is not seen by this instance; bindView and onClickCinema both
     * read this cached value.
     */
    private boolean isLoggedIn = UserManager.getInstance().isLoggedIn();

    /**
     * Inflates the home layout
     *
     * @return the home view
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout
        homeContainer = inflater.inflate(R.layout.fragment_home, null);

        // binding the views
        bindView();

        return homeContainer;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Listeners are attached here, after onCreateView has run bindView, because
        // registerListener uses the view fields without null checks.
        super.onViewCreated(view, savedInstanceState);
        // registering the listeners
        registerListener();
    }

    /**
     * binding the view to java code
     */
    private void bindView() {
        // Each lookup assumes fragment_home has that id with the matching widget type; a missing
        // id leaves the field null and a wrong type throws ClassCastException.
        containerCinema = (LinearLayout) homeContainer.findViewById(R.id.home_user_cinema_container);
        textCinemaTitle = (TextView) homeContainer.findViewById(R.id.home_user_cinema_title);
        textUserCinema = (TextView) homeContainer.findViewById(R.id.home_user_cinema);
        textMovieList = (Button) homeContainer.findViewById(R.id.home_movies);
        textTopMovieList = (Button) homeContainer.findViewById(R.id.home_top_movies);
        textTrailerList = (Button) homeContainer.findViewById(R.id.home_top_trailer);
        textEvents = (Button) homeContainer.findViewById(R.id.home_events);
        textMyTickets = (Button) homeContainer.findViewById(R.id.home_user_tickets);
        teaserImage = (ImageView) homeContainer.findViewById(R.id.home_image);
        // Lower-cases the constant and checks it for any of the listed substrings. On a match the
        // teaser shows the new_app drawable and the menu buttons depend on the app alert;
        // otherwise the buttons are shown and a movie teaser is loaded.
        if ("mne_sr-ME".toLowerCase().contains("aut")
                || "mne_sr-ME".toLowerCase().contains("hrv")
                || "mne_sr-ME".toLowerCase().contains("svn")
                || "mne_sr-ME".toLowerCase().contains("srb")
                || "mne_sr-ME".toLowerCase().contains("gre")
                || "mne_sr-ME".toLowerCase().contains("alb")
                || "mne_sr-ME".toLowerCase().contains("rks")
                || "mne_sr-ME".toLowerCase().contains("mkd")) {
            // these countries get the "new app" teaser
            teaserImage.setImageDrawable(getResources().getDrawable(R.drawable.new_app));
            NewAppAlertManager.getInstance().getNewAppAlert(new AppAlertListener() {
                @Override
                public void onAppAlertReceived(NewAppAlert appAlert) {
                    // Only an alert whose isShowMenu is false changes anything: the movies, top
                    // movies, trailers and events buttons become GONE. The tickets button is not
                    // touched.
                    if (!appAlert.isShowMenu()) {
                        textMovieList.setVisibility(View.GONE);
                        textTopMovieList.setVisibility(View.GONE);
                        textTrailerList.setVisibility(View.GONE);
                        textEvents.setVisibility(View.GONE);
                    }
                }
            });
        } else {
            // Sets VISIBLE explicitly, so the buttons show whatever the layout's default
            // visibility is.
            textMovieList.setVisibility(View.VISIBLE);
            textTopMovieList.setVisibility(View.VISIBLE);
            textTrailerList.setVisibility(View.VISIBLE);
            textEvents.setVisibility(View.VISIBLE);
            // Overrides the VISIBLE set just above and hides only the events button when the
            // constant contains gre.
            if ("mne_sr-ME".toLowerCase().contains("gre")) {
                textEvents.setVisibility(View.GONE);
            } else {
                textEvents.setVisibility(View.VISIBLE);
            }
            // Prefers the big landscape image, then the normal landscape one. With neither, only
            // an info log is written and the ImageView keeps its layout image.
            teaserMovie = DataStore.getInstance().getTeaserMovie();
            if (teaserMovie != null) {
                if (teaserMovie.getImageLandscapeBig() != null) {
                    ImageLoader.getInstance().displayImage(teaserMovie.getImageLandscapeBig(), teaserImage, CommonUtils.getBigImageOptions());
                } else if (teaserMovie.getImageLandscape() != null) {
                    ImageLoader.getInstance().displayImage(teaserMovie.getImageLandscape(), teaserImage, CommonUtils.getBigImageOptions());
                } else {
                    Log.i(TAG, "could not find teaser image");
                }
            }
        }

        // if user is logged in
        if (isLoggedIn) {
            // user has a cinema registered?
            if (UserManager.getInstance().getUser().getCenterId() > 0) {
                // A centerId above zero counts as a registered cinema. The name is set only when
                // DataStore finds that id, but the tickets button and its divider line are shown
                // in either case.
                Cinema userCinema = DataStore.getInstance().getCinemaWithId(UserManager.getInstance().getUser().getCenterId());
                if (userCinema != null) {
                    textUserCinema.setText(userCinema.getName());
                }
                textMyTickets.setVisibility(View.VISIBLE);
                homeContainer.findViewById(R.id.home_user_tickets_line).setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Click on teaser
     * - opens the store page of the new app in some countries
     * - user can open the movie
     */
    public boolean onClickTeaser() {
        // Uses the same substring test as bindView, so the store link goes with the new_app teaser
        // image.
        if ("mne_sr-ME".toLowerCase().contains("aut")
                || "mne_sr-ME".toLowerCase().contains("hrv")
                || "mne_sr-ME".toLowerCase().contains("svn")
                || "mne_sr-ME".toLowerCase().contains("srb")
                || "mne_sr-ME".toLowerCase().contains("gre")
                || "mne_sr-ME".toLowerCase().contains("alb")
                || "mne_sr-ME".toLowerCase().contains("rks")
                || "mne_sr-ME".toLowerCase().contains("mkd")) {
            Log.i(TAG, "click on image");
            try {
                // Tries the market scheme first. If no installed app handles it,
                // ActivityNotFoundException sends the user to the https store page instead. No
                // return follows, so the movie check below still runs.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=at.dratatia.app")));
            } catch (ActivityNotFoundException ex) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=at.dratatia.app")));
            }
        }
        // With no teaser movie loaded, nothing is opened and false is returned.
        if (teaserMovie == null) {
            return false;
        }else {
            long movieID = teaserMovie.getMainId();
            // Replaces the current content of R.id.container with the movie detail page and puts
            // the transaction on the back stack, so Back returns to this home screen.
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.replace(R.id.container, MovieDetailFragment.newInstance(movieID));
            ft.addToBackStack(null);
            ft.commit();
            return true;
        }
    }

    /**
     * Click on user cinema
     */
    public boolean onClickCinema() {
        // if user is logged in
        if (isLoggedIn) {

            // and user has cinema registered
            if (UserManager.getInstance().getUser().getCenterId() > 0) {
                // Reads centerId again instead of reusing the earlier check; it is known to be
                // positive here when passed to CinemaDetailFragment.
                long cinemaID = UserManager.getInstance().getUser().getCenterId();

                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.replace(R.id.container, CinemaDetailFragment.newInstance(cinemaID));
                ft.addToBackStack(null);
                ft.commit();
                return true;
            }

            // A logged-in user without a cinema gets the same result as a logged-out user: nothing
            // opens and false is returned.
            return false;
        }

        return false;
    }

    /**
     * Register the click listeners
     */
    private void registerListener() {
        // home_user_cinema_container
        containerCinema.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The boolean result is discarded, so a click without a registered cinema simply
                // does nothing.
                onClickCinema();
            }
        });

        // home_image
        teaserImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The result is ignored here as well; any store link or movie page is opened
                // inside onClickTeaser itself.
                onClickTeaser();
            }
        });

        // home_movies
        textMovieList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds a NavigationMenuItem on the fly, with its own id, the localized title and
                // the target fragment's class name. It passes the item to onClickEvent rather than
                // opening the fragment directly, so the activity performs the navigation.
                NavigationMenuItem menuItem = NavigationMenuItem.create(101,
                        Dratatia.getAppContext().getString(R.string.menu_movies_now), true, MovieFilterableFragment.class.getName(), NavigationMenuItem.MENUTYPE.MOVIE_NOW, null, false);
                onClickEvent(menuItem);

            }
        });
        // home_top_movies
        textTopMovieList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NavigationMenuItem menuItem = NavigationMenuItem.create(103,
                        Dratatia.getAppContext().getString(R.string.menu_movies_top), true, MovieFragment.class.getName(), NavigationMenuItem.MENUTYPE.MOVIE_TOP, null, false);
                onClickEvent(menuItem);

            }
        });
        // home_top_trailer
        textTrailerList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the two movie buttons, this item is created without a MENUTYPE argument.
                NavigationMenuItem menuItem = NavigationMenuItem.create(104,
                        Dratatia.getAppContext().getString(R.string.menu_movies_newest_trailers), true, TrailerFragment.class.getName(), null, false);
                onClickEvent(menuItem);

            }
        });
        // home_events
        textEvents.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NavigationMenuItem menuItem = NavigationMenuItem.create(301,
                        Dratatia.getAppContext().getString(R.string.menu_events_current), true, EventFragment.class.getName(), null, false);
                onClickEvent(menuItem);

            }
        });
        // home_user_tickets
        textMyTickets.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This is the only item here built with a final argument of true. The tickets
                // button is visible only for a logged-in user with a cinema.
                NavigationMenuItem menuItem = NavigationMenuItem.create(402,
                        Dratatia.getAppContext().getString(R.string.menu_profile_tickets), true, MyTicketFragment.class.getName(), null, true);
                onClickEvent(menuItem);

            }
        });
    }

    /**
     * On navigation item click
     * - Overrides menu
     *
     * @param menuItem Clicked menu item
     */
    private void onClickEvent(INavigationDrawerItem menuItem) {
        // navigate
        mCallbacks.onNavigationDrawerItemSelected(-1, menuItem, true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Checks the host when the fragment is attached, so a missing
            // NavigationDrawerCallbacks implementation fails immediately with a clear message
            // rather than at the first menu click.
            mCallbacks = (MenuFragment.NavigationDrawerCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    @Override
    public void onDetach() {
        // Drops the activity reference so the detached fragment no longer holds it.
        mCallbacks = null;
        super.onDetach();
    }

    @Override
    public void onResume() {
        // Records the screen name. The action bar is set up for home only when the host is a
        // MainActivity; any other host's action bar is left as it is.
        Dratatia.trackScreen("Home");
        if(getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).setupActionbarForHomeFragment();
        }
        super.onResume();
    }
}
