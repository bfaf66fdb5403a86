/*
 * Shows the movies of one event for a chosen cinema, each row with a title, short description,
 * small image and a nested GridView of that movie's programs built by GridAdapter. updateData
 * reloads the list from DataStore for the event and cinema and refreshes the views, and the
 * constructor calls it so the list is filled before first use. The SafeMode level gates the whole
 * list through getCount, and setSafeMode refreshes so the count is recomputed. Nested grid heights
 * come from dimension resources read once in the constructor, and clicks on a row or a program go
 * to the supplied listener.
 */
package at.dratatia.android.adapter;

import android.content.Context;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import at.dratatia.android.Util.CommonUtils;
import at.dratatia.android.listener.IOnMovieActionListener;
import at.dratatia.android.model.DataStore;
import at.dratatia.android.model.Movie;
import at.dratatia.android.model.Program;
import at.dratatia.android.model.ProgramStatusResult;
import at.dratatia.android.model.SafeMode;

import com.nostra13.universalimageloader.core.ImageLoader;

import itpm.dratatia.me.kino.R;

import java.util.List;

public class MovieEventDetailAdapter extends BaseAdapter {

    private Context context;
    private List<Movie> movies;
    /**
     * Shared with every GridAdapter created in getView; replacing it through setProgramStatus only
     * reaches grids built afterwards.
     */
    private ProgramStatusResult programStatus;
    private long eventID;
    private long cinemaID;
    /**
     * This stays null until the constructor or setSafeMode gets one, and while null every movie
     * is counted.
     */
    private SafeMode mSafeMode;
    private IOnMovieActionListener callback;
    private int gridview_item_height;
    private int gridview_item_width;
    private int gridview_item_spacing;
    private int movie_item_image_width;
    private boolean shouldShowProgrammDate;

    private final static ImageLoader imageLoader = ImageLoader.getInstance();

    public MovieEventDetailAdapter(Context context, String filterName, IOnMovieActionListener callback,
                                   long eventID, long cinemaID, boolean shouldShowProgrammDate, SafeMode safeMode) {
        this.programStatus = new ProgramStatusResult();
        this.context = context;
        this.callback = callback;
        this.eventID = eventID;
        this.cinemaID = cinemaID;
        this.shouldShowProgrammDate = shouldShowProgrammDate;
        this.mSafeMode = safeMode;

        // Rows that show a program date use the taller row-height dimension, and the same flag is
        // passed on to each GridAdapter.
        if (shouldShowProgrammDate) {
            gridview_item_height = (int) this.context.getResources().getDimension(R.dimen.movie_list_griditem_with_date_rowHeight);
        } else {
            gridview_item_height = (int) this.context.getResources().getDimension(R.dimen.movie_list_griditem_rowHeight);
        }

        gridview_item_width = (int) this.context.getResources().getDimension(R.dimen.movie_list_griditem_colWidth);
        gridview_item_spacing = (int) this.context.getResources().getDimension(R.dimen.movie_list_griditem_spacing);
        movie_item_image_width = (int) this.context.getResources().getDimension(R.dimen.movie_list_image_width);

        // Comes last because it reads eventID, which is set just above, and it fills movies before
        // getCount can be called.
        updateData(cinemaID);
    }

    /**
     * Replaces the cinema and reloads the list; a cinema id of 0 later hides the program grids in
     * getView.
     */
    public void updateData(long cinemaID) {
        this.cinemaID = cinemaID;
        movies = DataStore.getInstance().getMoviesForEventAndCinema(eventID, cinemaID);
        Log.v("adapter", "movies:" + movies.size());
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        if (mSafeMode == null)
            return movies.size();
        else
            return mSafeMode.isAllowedForLevelNoToast(SafeMode.LEVEL_2) ? movies.size() : 0;
    }

    @Override
    public Movie getItem(int position) {
        return movies.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Uses the movie's main id, so an id follows the movie rather than its position.
        return movies.get(position).getMainId();
    }

    @Override
    public View getView(int position, View convertView, final ViewGroup viewGroup) {
        MovieHolder holder;
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.layout_event_detail_item, null);
            holder = new MovieHolder();

            holder.textTitle = (TextView) convertView.findViewById(R.id.textEventDetailList_Title);
            holder.textDesc = (TextView) convertView.findViewById(R.id.textEventDetailList_Desc);
            holder.imageView = (ImageView) convertView.findViewById(R.id.imageViewEventDetailList_Image);
            holder.gridProgram = (GridView) convertView.findViewById(R.id.gridViewEventDetailList_Program);
            holder.textPreSale = (TextView) convertView.findViewById(R.id.textEventDetailList_PreSale);


            convertView.setTag(holder);
        } else {
            holder = (MovieHolder) convertView.getTag();
        }

        final Movie movie = getItem(position);

        Log.v("adapter", "event: " + movie.getMainId());

        if (movie != null) {
            holder.textTitle.setText(movie.getTitle().toUpperCase());
            holder.textDesc.setText(Html.fromHtml(movie.getShortDescription()));

            imageLoader.displayImage(movie.getImageSmall(), holder.imageView, CommonUtils.getListImageOptions());

            final long movieID = movie.getMainId();

            // The listener is set again on each bind and replaces the one from the previous movie
            // when a row is recycled; movieID is captured so the click reports this row's movie.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callback.onClickMovie(movieID);
                }
            });

            // Reset first because rows are recycled; it is shown again only when a cinema is
            // chosen and the movie has no programs.
            holder.textPreSale.setVisibility(View.GONE);

            List<Program> programs = DataStore.getInstance().getProgramsForEventAndMovieAndCinema(eventID, movie.getMainId(), cinemaID);
            if (cinemaID == 0L) {
                holder.gridProgram.setVisibility(View.GONE);
            } else {
                if (programs.isEmpty()) {
                    holder.textPreSale.setVisibility(View.VISIBLE);
                    holder.gridProgram.setVisibility(View.GONE);
                } else {
                    holder.gridProgram.setAdapter(new GridAdapter(context, programs, programStatus, shouldShowProgrammDate, callback));

                    float COL_WIDTH = gridview_item_width;
                    float ROW_HEIGHT = gridview_item_height;
                    float SPACING = gridview_item_spacing;
                    // The width available for columns is the parent's measured width minus the
                    // image column.
                    float VIEW_WIDTH = viewGroup.getMeasuredWidth() - movie_item_image_width;

                    int count = programs.size();
                    // Example: width 1000, spacing 10 and column 150 give floor(980 / 160) = 6
                    // columns; 14 programs then need ceil(14 / 6) = 3 rows, and with a row height
                    // of 60 the grid is 3 * 70 = 210 px. Math.max keeps at least one column when
                    // the width is small or not yet measured.
                    int colCount = Math.max(1, (int) Math.floor((VIEW_WIDTH - 2 * SPACING) / (COL_WIDTH + SPACING)));
                    int rowCount = (int) Math.ceil((count + 0.0) / colCount);
                    int GRID_HEIGHT = Math.round(rowCount * (ROW_HEIGHT + SPACING));
                    // A single row drops the trailing spacing, so the example above with one row
                    // becomes 70 - 10 = 60 px.
                    if (rowCount > 1) {
                        holder.gridProgram.getLayoutParams().height = GRID_HEIGHT;
                    } else {
                        holder.gridProgram.getLayoutParams().height = GRID_HEIGHT - (int) SPACING;
                    }
                    holder.gridProgram.setVisibility(View.VISIBLE);
                }
            }
        }

        return convertView;
    }

    /**
     * Cache of a row's child views, stored in the row's tag.
     */
    public static class MovieHolder {
        TextView textTitle;
        TextView textDesc;
        ImageView imageView;
        GridView gridProgram;
        TextView textPreSale;
    }

    public void setProgramStatus(ProgramStatusResult programStatus) {
        this.programStatus = programStatus;
    }

    public void setSafeMode(SafeMode safeMode) {
        this.mSafeMode = safeMode;
        this.notifyDataSetChanged();
    }
}
