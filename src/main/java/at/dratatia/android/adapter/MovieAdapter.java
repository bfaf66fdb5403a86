/*
 * Binds Movie items into list rows for a layout resource chosen by the caller, filling a title, an
 * optional original title, two sublines and a thumbnail. getView inflates a row once, caches its
 * child views in a MovieHolder stored as the view tag, and reuses that holder on recycled rows.
 * The layout decides the rest: the top-movie layout loads a landscape or large image, while other
 * layouts load the small image and also fill actors and description when they contain a details
 * container. FSK text comes from the shared DataStore and is shown only when the constructor flag
 * allows it.
 */
package at.dratatia.android.adapter;

import android.content.Context;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import at.dratatia.android.Util.CommonUtils;
import at.dratatia.android.model.DataStore;
import at.dratatia.android.model.Movie;

import com.nostra13.universalimageloader.core.ImageLoader;

import itpm.dratatia.me.kino.R;

import java.util.List;

/*
 * The MovieAdapter takes care of the differences between the movie programm and top-movies
 */

public class MovieAdapter extends ArrayAdapter<Movie> {
    private static final String TAG = MovieAdapter.class.getSimpleName();

    /**
     * Passed with each movie id to DataStore.getFskForMovieAndCinema when the first subline is
     * built.
     */
    private long cinemaId;
    private boolean showFsk;
    private List<Movie> movieList;
    /**
     * The layout inflated for every row; getView compares it with the top-movie layout id to
     * choose the image and the detail handling.
     */
    private int ressourceID;
    /**
     * Set once any inflated row contains the details container and never cleared, so it reflects
     * the layout rather than one row.
     */
    private boolean isTablet = false;

    public MovieAdapter(Context context, int resource, List<Movie> movies, boolean showFsk) {
        super(context, resource, movies);
        this.ressourceID = resource;
        this.movieList = movies;
        this.showFsk = showFsk;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MovieHolder holder = null;

        // A null convertView means there is no recycled row, so the layout is inflated and its
        // children are looked up once; recycled rows take the holder from the tag and skip
        // findViewById.
        if (convertView == null) {
            convertView = View.inflate(this.getContext(), ressourceID, null);
            holder = new MovieHolder();

            holder.titleHolder = (TextView) convertView.findViewById(R.id.textMovieTitle);

            holder.originalHolder = (TextView) convertView.findViewById(R.id.text_movielist_item_original);

            holder.sublineHolder1 = (TextView) convertView.findViewById(R.id.textSubline1);
            holder.sublineHolder2 = (TextView) convertView.findViewById(R.id.textSubline2);

            holder.thumbHolder = (ImageView) convertView.findViewById(R.id.imageViewMovieListThumb);

            View detailcontainer = convertView.findViewById(R.id.container_movielist_movie_details);


            // Only some variants of the layout have the details container, and its presence is
            // what switches on the actors and description binding further down.
            if(detailcontainer != null){
                isTablet = true;
                holder.moviedetailContainer = (LinearLayout) convertView.findViewById(R.id.container_movielist_movie_details);
                holder.movieDetailActors = (TextView) convertView.findViewById(R.id.text_movielist_actors);
                holder.movieDetailContent = (TextView) convertView.findViewById(R.id.text_movielist_content);

            };

            convertView.setTag(holder);
        } else {
            holder = (MovieHolder) convertView.getTag();
        }

        Movie movie = getItem(position);
        if (movie != null) {
            holder.movieId = movie.getMainId();
            holder.titleHolder.setText(movie.getTitle().toUpperCase());
            holder.titleHolder.setTag(movie.getMainId());

            if(holder.originalHolder != null){
                holder.originalHolder.setText(movie.getOriginalTitle());
            }

            /* sublinetext1: maingenre | length | FSK */
            String sublineText1 = "";

            // maingenre is optional
            if (movie.getMainGenre() != null && !movie.getMainGenre().isEmpty()) {
                // When the genre is missing or empty, the line starts with the separator: a length
                // of 120 gives " | 120 " followed by the minutes string.
                sublineText1 += movie.getMainGenre();
            }
            // possible, not to use time
            if (movie.getLength() > 0) {
                sublineText1 += " | " + movie.getLength() + " " + convertView.getContext().getString(R.string.minutes);
            }
            String fsk = DataStore.getInstance().getFskForMovieAndCinema(movie.getMainId(), this.cinemaId);

            // toggle on demand
            if (showFsk && fsk != null) {
                sublineText1 += " | " + fsk;
            }

            /* subline text2: start date */
            String sublineText2 = convertView.getContext().getString(R.string.movie_start) + ": " +
                    CommonUtils.getDateStringForUI(movie.getStartDate());

            holder.sublineHolder1.setText(sublineText1);
            holder.sublineHolder2.setText(sublineText2);

            // Top-movie rows prefer the landscape image and fall back to the large one when it is
            // null; every other layout uses the small image.
            if( ressourceID == R.layout.layout_movielist_topmovie_item ) {
                if( movie.getImageLandscape() != null ) {
                    ImageLoader.getInstance().displayImage(movie.getImageLandscape(), holder.thumbHolder, CommonUtils.getListImageOptions());
                }else{
                    ImageLoader.getInstance().displayImage(movie.getImageLarge(), holder.thumbHolder, CommonUtils.getListImageOptions());
                }
            }else{

                ImageLoader.getInstance().displayImage(movie.getImageSmall(), holder.thumbHolder, CommonUtils.getListImageOptions());



                    // In layouts without the container the field stays false and
                    // moviedetailContainer is null, which is why it is checked before being
                    // hidden.
                    if(isTablet) {
                    holder.movieDetailActors.setText(movie.getActors());
                    holder.movieDetailContent.setText(Html.fromHtml(movie.getShortDescription()));
                    holder.moviedetailContainer.setVisibility(View.VISIBLE);
                } else {
                    if(holder.moviedetailContainer != null){
                        holder.moviedetailContainer.setVisibility(View.GONE);
                    };
                }
            }
        }

        return convertView;
    }

    /**
     * View cache kept in the row's tag; the three detail fields stay null unless the layout has
     * the details container.
     */
    public static class MovieHolder {
        public long movieId;
        public TextView titleHolder;
        public TextView originalHolder;
        public TextView sublineHolder1;
        public TextView sublineHolder2;
        public ImageView thumbHolder;
        public LinearLayout moviedetailContainer;
        public TextView movieDetailActors;
        public TextView movieDetailContent;
    }
}
