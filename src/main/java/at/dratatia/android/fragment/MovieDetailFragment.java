/*
 * Shows one movie's details from the shared DataStore, including a data table, images, ratings, an
 * age rating, a trailer button, a ticket button and, for logged-in users, a watchlist toggle and a
 * rating form. onCreate resolves the movie from the id argument, onCreateView inflates the layout
 * and binds views, and onViewCreated fills the data before attaching listeners, so the watchlist
 * state set while filling triggers no server call. The SafeMode from SafeModeManager arrives later
 * through onDataReceived, and the watchlist and rating actions read it. Server calls go through
 * RoboSpice RequestListener callbacks, and their failures are only logged.
 */
package at.dratatia.android.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.TextView;

import at.dratatia.android.Dratatia;
import at.dratatia.android.MainActivity;
import at.dratatia.android.TrailerActivity;
import at.dratatia.android.Util.CommonUtils;
import at.dratatia.android.model.Cinema;
import at.dratatia.android.model.DataStore;
import at.dratatia.android.model.Movie;
import at.dratatia.android.model.SafeMode;
import at.dratatia.android.model.SafeModeManager;
import at.dratatia.android.model.SafeModeTicketingListener;
import at.dratatia.android.model.Trailer;
import at.dratatia.android.model.User;
import at.dratatia.android.model.UserManager;
import at.dratatia.android.model.WatchlistManager;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import itpm.dratatia.me.kino.R;

import java.util.HashSet;
import java.util.Map;

public class MovieDetailFragment extends Fragment implements SafeModeTicketingListener {
    private static final String TAG = MovieDetailFragment.class.getSimpleName();

    /**
     * Resolved in onCreate and may be null; onViewCreated then skips filling the data and
     * attaching listeners.
     */
    private Movie mMovie;

    /**
     * Null until onDataReceived runs, and while it is null the safe-mode checks in the watchlist
     * and rating handlers let every action through.
     */
    private SafeMode mSafeMode;
    private MainActivity mMainActivity;

    private Button buttonTicket;
    private Button buttonTrailer;
    private ImageView imageMovie;
    private CompoundButton toggleMarker;

    /**
     * Root of the inflated layout, and every view lookup in this fragment goes through it.
     */
    private View moviedetailContainer;

    private TextView movieTitle;

    //table fill
    private TextView originalTitle;
    private TextView movieStart;
    private TextView movieDuration;
    private TextView movieGenre;
    private TextView movieAge;
    private TextView movieVersion;
    private TextView movieTechnology;
    private TextView movieActors;
    private TextView movieDesc;
    private TextView movieDescShort;
    private ImageView movieAgeImage;
    private ImageView movieAgeImageCro;
    private RatingBar ratingbarMovieGeneral;
    private TextView textRating;

    private RatingBar ratingBarMovieUser;
    private Button buttonSubmitRating;
    private LinearLayout ratingContainer;
    private TextView ratingTextBottom;


    /**
     * Puts the movie id in the arguments under "mid" so a fragment the framework recreates can
     * read it again in onCreate.
     */
    public static MovieDetailFragment newInstance(long movieId) {
        MovieDetailFragment fragment = new MovieDetailFragment();

        Bundle args = new Bundle();
        args.putLong("mid", movieId);

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reads 0 when the argument is missing, and the DataStore lookup then decides whether
        // mMovie ends up null.
        long movieId = getArguments().getLong("mid", 0);

        mMovie = DataStore.getInstance().getMovieWithId(movieId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflating with a null parent means the layout's root layout params are not applied
        // against any container.
        moviedetailContainer = inflater.inflate(R.layout.fragment_movie_detail, null);

        bind();

        // Runs after bind, which already hid the user rating container, so logged-out users lose
        // the mark and rating sections as well.
        if (!UserManager.getInstance().isLoggedIn()) {
            hideUserContent();
        }

        return moviedetailContainer;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // fillData must run before registerListener, because fillData calls
        // toggleMarker.setChecked, and with the change listener already attached that would send a
        // watchlist request.
        if (mMovie != null) {
            fillData();

            registerListener();
        }

        // Registers this fragment for the SafeMode lookup, whose result comes back through
        // onDataReceived.
        SafeModeManager.getInstance().getSafeModeNoTicketing(this);

        super.onViewCreated(view, savedInstanceState);
    }

    public void onAttach(Activity activity) {
        // Keeps the host only when it is a MainActivity or a subclass of it, and stores null
        // otherwise.
        mMainActivity = MainActivity.class.isAssignableFrom(activity.getClass()) ? (MainActivity) activity : null;
        super.onAttach(activity);
    }

    public void onDetach() {
        mMainActivity = null;
        super.onDetach();
    }

    /**
     * Looks up every view once so later code can use the fields, which the calling order makes
     * safe: bind runs in onCreateView before fillData and registerListener.
     */
    private void bind() {
        buttonTicket = (Button) moviedetailContainer.findViewById(R.id.buttonMDTicket);
        buttonTrailer = (Button) moviedetailContainer.findViewById(R.id.buttonMDTrailer);

        imageMovie = (ImageView) moviedetailContainer.findViewById(R.id.imageMovieDetail);

        toggleMarker = (CompoundButton) moviedetailContainer.findViewById(R.id.toggleMovieDetail_mark);

        ratingContainer = (LinearLayout) moviedetailContainer.findViewById(R.id.linearLayoutMovieDetail_RatingContainer);


        originalTitle = (TextView) moviedetailContainer.findViewById(R.id.textMDOrginalTitle);
        movieTitle = (TextView) moviedetailContainer.findViewById(R.id.textMovieDetail_MovieTitle);
        movieStart = (TextView) moviedetailContainer.findViewById(R.id.textMDStart);
        movieDuration = (TextView) moviedetailContainer.findViewById(R.id.textMDDuration);
        movieGenre = (TextView) moviedetailContainer.findViewById(R.id.textMDGenre);
        movieAge = (TextView) moviedetailContainer.findViewById(R.id.textMDAge);
        movieAgeImage = (ImageView) moviedetailContainer.findViewById(R.id.imageHelp);
        movieAgeImageCro = (ImageView) moviedetailContainer.findViewById(R.id.imageCro);
        movieVersion = (TextView) moviedetailContainer.findViewById(R.id.textMDVersion);
        movieTechnology = (TextView) moviedetailContainer.findViewById(R.id.textMDTechnology);
        movieActors = (TextView) moviedetailContainer.findViewById(R.id.textMDActors);
        movieDesc = (TextView) moviedetailContainer.findViewById(R.id.textMDDescs);

        movieDescShort = (TextView) moviedetailContainer.findViewById(R.id.textMDDescShort);

        ratingbarMovieGeneral = (RatingBar) moviedetailContainer.findViewById(R.id.ratingBarMD);
        ratingBarMovieUser = (RatingBar) moviedetailContainer.findViewById(R.id.ratingBarMovieDetail_Rater);
        buttonSubmitRating = (Button) moviedetailContainer.findViewById(R.id.buttonMovieDetail_SubmitRating);
        ratingTextBottom= (TextView) moviedetailContainer.findViewById(R.id.textMovieDetail_Rating_Text);
        textRating = (TextView) moviedetailContainer.findViewById(R.id.textMovieDetail_Rating);

        moviedetailContainer.findViewById(R.id.movieMDUserRatingContainer).setVisibility(View.GONE); //hide user rating to check if the user has already rated the movie
    }

    /**
     * Hides watchlist and user-rating sections for a logged-out user; the rating title view is
     * optional and only hidden when this layout variant contains it.
     */
    private void hideUserContent() {
        moviedetailContainer.findViewById(R.id.movieMDMarkContainer).setVisibility(View.GONE);
        moviedetailContainer.findViewById(R.id.movieMDUserRatingContainer).setVisibility(View.GONE);

        if (moviedetailContainer.findViewById(R.id.textMovieDetail_Rating_Title) != null) {
            moviedetailContainer.findViewById(R.id.textMovieDetail_Rating_Title).setVisibility(View.GONE);
        }

    }

    /**
     * Fills each table row from mMovie and hides a row whose value is missing, for example an
     * empty original title or a length of 0 minutes.
     */
    private void fillData() {
        DataStore datastore = DataStore.getInstance();

        movieTitle.setText(mMovie.getTitle().toUpperCase());

        // Uses the optional rating title view to tell the layout variants apart: without it the
        // large image is shown, and with it the landscape image is preferred.
        if (moviedetailContainer.findViewById(R.id.textMovieDetail_Rating_Title) == null) {
            ImageLoader.getInstance().displayImage(mMovie.getImageLarge(), imageMovie, CommonUtils.getListImageOptions());
        } else {
            if (mMovie.getImageLandscape() == null) {
                // With no landscape image, the large image is shown instead and the view gets the
                // fixed height from the image_movie_detail_height dimension.
                imageMovie.getLayoutParams().height = (int) getResources().getDimension(R.dimen.image_movie_detail_height);

                ImageLoader.getInstance().displayImage(mMovie.getImageLarge(), imageMovie, CommonUtils.getListImageOptions());

            } else {
                ImageLoader.getInstance().displayImage(mMovie.getImageLandscape(), imageMovie, CommonUtils.getListImageOptions());
            }
        }

        ratingbarMovieGeneral.setRating(mMovie.getRating());
        String ratingText=getResources().getString(R.string.moviedetail_rating);
        // Label text is the formatted rating followed by a space and the moviedetail_rating
        // string.
        textRating.setText(CommonUtils.getRatingForUI(mMovie.getRating())+" "+ratingText);

        if (mMovie.getOriginalTitle() != null && !mMovie.getOriginalTitle().isEmpty()) {
            originalTitle.setText(mMovie.getOriginalTitle());
        } else {
            moviedetailContainer.findViewById(R.id.tablerow_original).setVisibility(View.GONE);
        }

        if (mMovie.getStartDate() != null) {
            movieStart.setText(CommonUtils.getDateStringForUI(mMovie.getStartDate()));
        } else {
            moviedetailContainer.findViewById(R.id.tablerow_start).setVisibility(View.GONE);
        }

        if (mMovie.getLength() > 0) {
            movieDuration.setText(mMovie.getLength() + " " + getResources().getString(R.string.minutes));
        } else {
            moviedetailContainer.findViewById(R.id.tablerow_length).setVisibility(View.GONE);
        }

        if (mMovie.getMainGenre() != null && !mMovie.getMainGenre().isEmpty()) {
            movieGenre.setText(mMovie.getMainGenre());
        } else {
            moviedetailContainer.findViewById(R.id.tablerow_genre).setVisibility(View.GONE);

        }



        // Chooses the age rating to show: a user with a favourite center (centerId > 0) gets that
        // center's state rating, and anyone else gets either a per-state list in a dialog or the
        // country rating.
        if (mMovie.getCountryFSK() != null && !mMovie.getCountryFSK().isEmpty()) {
            User user = UserManager.getInstance().getUser();

            if (user != null && user.getCenterId() > 0) {

				 // cinema with fsk
                Cinema favCinema = datastore.getCinemaWithId(user.getCenterId());

                // Looks up the movie's per-state rating id by the favourite cinema's state id; a
                // missing entry gives null and falls back to the country rating below.
                Long fskId = mMovie.getStateFsks().get(favCinema.getStateId());

                String fsk_textForLocation;

                if (fskId == null) {
                    fsk_textForLocation = mMovie.getCountryFSK();
                } else {
                    fsk_textForLocation=datastore.getFSKForId(fskId);
                }

                // A null text from getFSKForId hides the age text instead of showing an empty
                // value.
                if (fsk_textForLocation != null) {
                    showFSK(fsk_textForLocation);
                    movieAgeImage.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						InfoDialogFragment newFragment = new InfoDialogFragment();
						newFragment.show(getFragmentManager(), "dialog");
					}

				});
                } else {
                    movieAge.setVisibility(View.GONE);
                }

            } else {

                // Without a favourite center and with per-state ratings present, the age text is
                // hidden and the ratings are shown only in a dialog opened from the age image.
                if(mMovie.getStateFsks() != null && !mMovie.getStateFsks().isEmpty()){

                    movieAge.setVisibility(View.GONE);
                    // Builds the dialog text as the general info line, then one line "State:
                    // rating" for each map entry, with a blank line after the header, e.g.
                    // "info\n\nStateA: 12".
                    String tmpText=getString(R.string.moviedetail_fsk_general_info)+"\n";

                    for(Map.Entry<String, Long> e : mMovie.getStateFsks().entrySet()){
                        tmpText+="\n"+datastore.getStateForId(e.getKey())+": "+datastore.getFSKForId(e.getValue());

                    }
                    // Final copy so the anonymous click listener can capture the text built in the
                    // loop.
                    final String fskText=tmpText;

                    movieAgeImage.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // Passes the text through the dialog's constructor, which stores it in
                            // the fragment arguments.
                            FSKDialogFragment newFragment = new FSKDialogFragment(fskText);
                            newFragment.show(getFragmentManager(), "dialog");
                        }

                    });

            }else{
                    // With no per-state data the country rating is shown as text and the age
                    // image, which would open the dialog, is hidden.
                    showFSK(mMovie.getCountryFSK());

                    movieAgeImage.setVisibility(View.GONE);
                }
            }
        } else {
            moviedetailContainer.findViewById(R.id.tablerow_age).setVisibility(View.GONE);
        }

		// Version and technology sets combine into one row, and the row is hidden only when both
		// are empty.
		HashSet<String> versionsForMovie = datastore.getVersionsForMovie(mMovie.getMainId());
		HashSet<String> techForMovie=datastore.getTechnologiesForMovie(mMovie.getMainId());

		if (techForMovie.isEmpty() && versionsForMovie.isEmpty()) {
			moviedetailContainer.findViewById(R.id.tablerow_technology).setVisibility(View.GONE);
		} else {
			String versions = getStringFromHashSet(versionsForMovie);
			String technologies = getStringFromHashSet(techForMovie);

			// getStringFromHashSet returns null for an empty set, so only the non-empty part is
			// shown; e.g. versions {"OV"} and no technologies gives "OV", and with both it gives
			// "OV, 3D".
			if (versions == null) {
				movieTechnology.setText(technologies);
			} else if (technologies == null) {
				movieTechnology.setText(versions);
			} else {
				movieTechnology.setText(versions + ", " + technologies);
			}
		}

        if (mMovie.getActors() != null && !mMovie.getActors().isEmpty()) {
            movieActors.setText(mMovie.getActors());
        } else {
            moviedetailContainer.findViewById(R.id.tablerow_actor).setVisibility(View.GONE);
        }


        // For logged-in users, queries the server for an existing review and sets the watchlist
        // toggle from the local user's list.
        if (UserManager.getInstance().isLoggedIn()) {

            Log.i(TAG, "moviewatchlistsize: " + UserManager.getInstance().getUser().getMovieWatchlist().size());
            boolean isInMovieList = false;

            final User user = UserManager.getInstance().getUser();

            if (user != null) {

                isInMovieList = UserManager.getInstance().getUser().isMovieInWatchList(mMovie);

                // Start time lets the success callback log how long the review check took.
                final long starttime=System.currentTimeMillis();
                DataStore.getInstance().getReviewForMovieAndUser(mMovie.getMainId(), user.getUserId(), new RequestListener<Boolean>() {

                    @Override
                    public void onRequestFailure(SpiceException e) {
                        Log.e(TAG, "Request Failed");
                    }

                    @Override
                    public void onRequestSuccess(Boolean isAlreadyVote) {
                        Log.v(TAG, "check for already vote for movie:" + isAlreadyVote);
                        Log.v(TAG,"time:" +( System.currentTimeMillis()-starttime));

                        // Both outcomes make the user rating container visible, and an existing
                        // vote also hides the rating bar and submit button through
                        // alreadyRated(false).
                        if (isAlreadyVote) {
                            alreadyRated(false);
                            moviedetailContainer.findViewById(R.id.movieMDUserRatingContainer).setVisibility(View.VISIBLE);
                        } else {
                            //show rating option
                            moviedetailContainer.findViewById(R.id.movieMDUserRatingContainer).setVisibility(View.VISIBLE);
                        }
                    }
                });

            }

            Log.v(TAG, "is in watchlist: " + isInMovieList);
            // Set before registerListener attaches the change listener, so restoring the state
            // sends no add or delete request.
            toggleMarker.setChecked(isInMovieList);
        }

        movieDesc.setText(Html.fromHtml(mMovie.getLongDescription()));

        // The short description view exists only in some layouts, and findViewById returns null
        // when it is absent.
        if(movieDescShort!=null){
            movieDescShort.setText(Html.fromHtml(mMovie.getShortDescription()));
        }
    }

    /**
     * merge all strings in set to a valid string
     *
     * @param s set of strings to join
     * @return string with all items in list; items separated by ,
     */
    private String getStringFromHashSet(HashSet<String> s) {

        // Stays null for an empty set, and callers test for null instead of an empty string.
        String retString = null;

        // Order follows HashSet iteration, so with {"2D","3D"} the result is "2D, 3D" or "3D, 2D".
        // Null elements after the first are skipped, but a null first element is taken as the
        // start value.
        for (String str : s) {
            if (retString == null) {
                retString = str;
            } else {
                if (str != null) {
                    retString += ", " + str;
                }
            }
        }

        return retString;
    }

    /**
     * Attaches all click, touch and change handlers, and needs mMovie to be non-null and the views
     * to be bound.
     */
    private void registerListener() {

        buttonTicket.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Log.v(TAG, "open ticket view with " + mMovie.getMainId());
                // Stores the movie id in the shared DataStore filter keyed by
                // QuickTicketFragment's class name before opening the quick-ticket screen.
                DataStore.getInstance()
                        .getFilter(QuickTicketFragment.class.getName())
                        .setMovieId(mMovie.getMainId());

                // getActivity is null once the fragment is detached, and in that case the click
                // does nothing.
                MainActivity activity = (MainActivity) getActivity();

                if (activity != null) {
                    activity.openQuickTicket();
                }
            }
        });

        // Without trailers the button stays disabled and gets no listener; otherwise only the
        // first trailer is played.
        if (mMovie.getTrailers().isEmpty()) {
            buttonTrailer.setEnabled(false);
            buttonTrailer.setClickable(false);
        } else {
            buttonTrailer.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    Trailer t = mMovie.getTrailers().get(0);
                    String url = t.getUrl();

                    // TrailerActivity receives the trailer URL under "TRAILERURI" and the movie
                    // title under "TRAILERNAME".
                    Intent showTrailer = new Intent(getActivity(), TrailerActivity.class);
                    showTrailer.putExtra("TRAILERURI", url);
                    showTrailer.putExtra("TRAILERNAME", mMovie.getTitle());

                    startActivity(showTrailer);
                }
            });
        }


        if(UserManager.getInstance().isLoggedIn()){
            // Tapping the rating summary scrolls the ScrollView to its end.
            ratingContainer.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    ((ScrollView)moviedetailContainer.findViewById(R.id.scrollViewMovieDetail)).fullScroll(View.FOCUS_DOWN);
                }
            });
        }

        toggleMarker.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Returning true consumes the touch, so the toggle cannot change when SafeMode
                // denies LEVEL_1 and no watchlist request is sent.
                if (mSafeMode != null && !mSafeMode.isAllowedForLevel(getActivity(), SafeMode.LEVEL_1)) {
                    return true;
                }

                return false;
            }
        });

        // Each check change sends an add or delete request, and the local user's watchlist is
        // updated only when the server call succeeds. On failure the toggle keeps its new state
        // and the error is only logged.
        toggleMarker.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                Log.v("moviedetail", "toogle:" + isChecked);

                if (isChecked) {
                    Log.v(TAG, "add movie from watchlist");

                    WatchlistManager.getInstance().addMovieToWatchlist(mMovie.getMainId(), new RequestListener<Boolean>() {

                        @Override
                        public void onRequestFailure(SpiceException spiceException) {
                            Log.e(TAG, "submit failed");

                        }

                        @Override
                        public void onRequestSuccess(Boolean aBoolean) {
                            Log.v(TAG, "success marking");

                            UserManager.getInstance().getUser().addMovieToWatchList(mMovie);
                        }
                    });

                } else {

                    Log.v(TAG, "remove movie from watchlist");

                    WatchlistManager.getInstance().deleteMovieFromWatchlist(mMovie.getMainId(), new RequestListener<Boolean>() {

                        @Override
                        public void onRequestFailure(SpiceException spiceException) {
                            Log.e(TAG, "submit failed");
                        }

                        @Override
                        public void onRequestSuccess(Boolean aBoolean) {
                            Log.v(TAG, "success removeing");

                            UserManager.getInstance().getUser().removeMovieFromWatchList(mMovie);
                        }
                    });
                }
            }
        });


        // Any rating change, from the user or not, enables the submit button.
        ratingBarMovieUser.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                buttonSubmitRating.setEnabled(true);
                buttonSubmitRating.setClickable(true);
            }
        });

        // Submit starts disabled and stays so until the rating bar is changed.
        buttonSubmitRating.setEnabled(false);
        buttonSubmitRating.setClickable(false);

        buttonSubmitRating.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (mSafeMode != null && !mSafeMode.isAllowedForLevel(getActivity(), SafeMode.LEVEL_1)) {
                    return;
                }

                // Ratings outside (0, 10] are ignored, so an untouched bar with 0 sends nothing.
                if(ratingBarMovieUser.getRating()<=0||ratingBarMovieUser.getRating()>10){
                    return;
                }

                // The int cast truncates half stars, e.g. 3.5 is sent as 3.
                final int currentRating=(int)ratingBarMovieUser.getRating();
                // The bar is locked and the submit button hidden before the request finishes, and
                // a failed request is only logged, so the form stays locked.
                alreadyRated(true);

                DataStore.getInstance().addReview(mMovie.getMainId(), currentRating, new RequestListener<Boolean>() {

                    @Override
                    public void onRequestFailure(SpiceException spiceException) {
                        Log.e(TAG, "rating failed");
                    }

                    @Override
                    public void onRequestSuccess(Boolean aBoolean) {

                        // Disables the button, which alreadyRated has already hidden.
                        buttonSubmitRating.setEnabled(false);
                        buttonSubmitRating.setClickable(false);

                        Log.v(TAG,"rating was successfull");
                    }
                });
            }
        });

    }

    @Override
    public void onResume() {

        // Screen tracking is skipped when the movie or its title is missing.
        if(mMovie != null && mMovie.getTitle()!=null){
            Dratatia.trackScreen("Movie "+mMovie.getTitle());
        }
        ((MainActivity)getActivity()).setActionBarTitle(getString(R.string.menu_movies));
        super.onResume();
    }

    /**
     * Writes the age-rating string s into the age row; fillData calls it with either a
     * state-specific rating or the country rating.
     */
    private void showFSK(String s) {

        if("mne".contains("cro")){


            String inputtext=Html.fromHtml(s).toString();

            Log.v(TAG,"inputtext:"+inputtext);

            int imageid;

            if(inputtext.contains("12")){
                imageid=R.drawable.ic_censorship_12;
            }else if(inputtext.contains("15")){
                imageid=R.drawable.ic_censorship_15;
            }else if(inputtext.contains("18")){
                imageid=R.drawable.ic_censorship_18;
            }else{

                if(!inputtext.isEmpty()){

                    //other
                    movieAgeImageCro.setVisibility(View.GONE);
                    movieAge.setText(inputtext);
                }else{
                    movieAgeImageCro.setVisibility(View.GONE);
                    movieAge.setVisibility(View.GONE);
                }

                return;
            }

            movieAge.setVisibility(View.GONE);
            movieAgeImageCro.setImageResource(imageid);
            movieAgeImageCro.setVisibility(View.VISIBLE);

        }else{
            movieAge.setText(s);
        }
    }

    /**
     * With current true, after a submit here, the bar stays visible as a read-only indicator; with
     * false, after the server reports an earlier vote, the bar is hidden. In both cases the submit
     * button is hidden.
     */
    private void alreadyRated(boolean current) {

        Log.v(TAG, "user already rated the movie: " + mMovie.getTitle());

        if(current){
            ratingBarMovieUser.setIsIndicator(true);
            ratingTextBottom.setVisibility(View.VISIBLE);
        }else{
            ratingBarMovieUser.setVisibility(View.GONE);
        }


        // Guards the resource lookup, since this can run from a network callback after the
        // fragment has left its activity.
        if(getActivity()!=null){
            ratingTextBottom.setVisibility(View.VISIBLE);
            ratingTextBottom.setText(getActivity().getResources().getString(R.string.moviedetail_rated));
        }

        buttonSubmitRating.setVisibility(View.GONE);
    }

    @Override
    public void onDataReceived(SafeMode safeMode, boolean noTicketing) {
        // Stores the SafeMode that the watchlist touch handler and rating submit check against
        // LEVEL_1.
        mSafeMode = safeMode;
    }

    /**
     * Shows a fixed explanation of the age rating from string resources when the age image is
     * tapped with a favourite cinema set.
     */
    public static class InfoDialogFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.moviedetail_age_dialog_title)
                    .setMessage(R.string.moviedetail_age_dialog_info)
                    .setPositiveButton(R.string.moviedetail_age_dialog_ok, new DialogInterface.OnClickListener() {
                        // Empty handler; the AlertDialog closes itself when the button is pressed.
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    })
                    .create();

        }
    }

    // Public, static and with an empty constructor, so that the framework can make it anew with
    // its message argument, for example on a rotation.
    public static class FSKDialogFragment extends DialogFragment {
        private String message;
        public FSKDialogFragment() {
        }
        public FSKDialogFragment(String message) {
            Bundle args = new Bundle();
            args.putString("message", message);
            setArguments(args);
        }
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Reads the message back from the arguments, so it is also present when the framework
            // recreated the fragment through the empty constructor.
            message = getArguments().getString("message");
            return new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.moviedetail_age_dialog_title)
                    .setMessage(message)
                    .setPositiveButton(R.string.moviedetail_age_dialog_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    })
                    .create();
        }
    }
}
