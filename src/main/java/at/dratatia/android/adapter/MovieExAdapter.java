/*
 * Feeds an expandable list of the movies that DataStore returns for the MovieFilterableFragment
 * filter, one group per movie, with a fixed number of child rows taken from an integer resource.
 * Each group view shows the movie's title, sublines and image. The child view, and on tablet
 * layouts the group view itself, shows a GridView of the movie's programs, but only when the
 * current filter has both a cinema and a date selected. notifyDataSetChanged reloads the list from
 * DataStore before notifying, so callers refresh the data by calling it. Grid heights come from
 * dimension resources read in the constructor and, for child rows, are adjusted per row from the
 * programs' original-version and technology values.
 */
package at.dratatia.android.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import at.dratatia.android.Util.CommonUtils;
import at.dratatia.android.fragment.MovieFilterableFragment;
import at.dratatia.android.listener.IOnMovieActionListener;
import at.dratatia.android.model.DataStore;
import at.dratatia.android.model.Filter;
import at.dratatia.android.model.Movie;
import at.dratatia.android.model.Program;
import at.dratatia.android.model.ProgramStatusResult;

import com.nostra13.universalimageloader.core.ImageLoader;

import itpm.dratatia.me.kino.R;

import java.util.List;

public class MovieExAdapter extends BaseExpandableListAdapter {

    private static final String TAG = MovieExAdapter.class.getSimpleName();

    private Context context;
    /**
     * The group list; it is replaced on every notifyDataSetChanged, so groupPosition values index
     * into the most recent load.
     */
    private List<Movie> movieHeaderList;

    private int gridview_item_height;
    private int gridview_item_width;
    private int gridview_item_spacing;
    /**
     * Passed to each GridAdapter built here; setProgramStatus only affects grids built afterwards.
     */
    private ProgramStatusResult programStatus = new ProgramStatusResult();
    /**
     * Overwritten from the filter's cinema on every getGroupView bind, so a value set through
     * setCinemaId lasts only until the next group is drawn.
     */
    private long cinemaId;
    /**
     * Becomes true when the group layout lacks the expand-button text view, and is never cleared.
     */
    private boolean isTablet = false;

    /**
     * Receives movie clicks from group rows and program clicks through each GridAdapter.
     */
    public IOnMovieActionListener callback;

    public MovieExAdapter(Context context, IOnMovieActionListener listener) {
        super();
        this.context = context;
        this.callback = listener;

        gridview_item_height = (int) this.context.getResources().getDimension(R.dimen.movie_list_griditem_rowHeight);
        gridview_item_width = (int) this.context.getResources().getDimension(R.dimen.movie_list_griditem_colWidth);
        gridview_item_spacing = (int) this.context.getResources().getDimension(R.dimen.movie_list_griditem_spacing);

        initData();
    }

    /**
     * Scales by densityDpi / 160 and rounds, so 15 dp at 320 dpi gives 30 px; it reads the system
     * display metrics, not the context's.
     */
    public static float convertDpToPixel(float dp)
    {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        float px = dp * (metrics.densityDpi / 160f);
        return Math.round(px);
    }

    /**
     * Reads the movie list filtered under the MovieFilterableFragment key, so it reflects whatever
     * filter that key holds at call time.
     */
    private void initData() {
        movieHeaderList = DataStore.getInstance().getFilteredMovies(MovieFilterableFragment.class.getName());
    }

    @Override
    public void notifyDataSetChanged() {
        initData();
        super.notifyDataSetChanged();
    }

    @Override
    public Object getChild(int groupPosition, int childPosititon) {
        // Every child returns the same constant; the child view reads the programs from the
        // group's movie instead.
        return 1;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    private ViewGroup getViewGroupChild(View convertView, ViewGroup parent) {
        ViewGroup item;
        // A recycled view is reused only if it is a ViewGroup; the bare View returned when the
        // filter is incomplete is not one, so the grid layout is inflated again.
        if (convertView instanceof ViewGroup) {
            item = (ViewGroup) convertView;
        } else {
            item = (ViewGroup) ((LayoutInflater) context.
                    getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.layout_movielist_item_expandable_child_row_grid, null);
        }
        return item;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        View view;

        Filter currentFilter = DataStore.getInstance().getFilter(MovieFilterableFragment.class.getName());

        // Without both a cinema and a date there are no programs to show, so a bare View stands in
        // as the child.
        if (currentFilter.isCinemasSelected() && currentFilter.isDateSelected()) {

            view = getViewGroupChild(convertView, parent);


            GridView gridView = (GridView) view.findViewById(R.id.gridViewProgram);
            gridView.setAdapter(new GridAdapter(parent.getContext(), movieHeaderList.get(groupPosition).getPrograms(), programStatus, false, callback));

            float COL_WIDTH = gridview_item_width;
            float ROW_HEIGHT = gridview_item_height;
            float SPACING = gridview_item_spacing;
            float VIEW_WIDTH = parent.getMeasuredWidth();

            int count = movieHeaderList.get(groupPosition).getPrograms().size();
            // Unlike the group view, this uses the full parent width and sets no lower bound of
            // one column; the loop below treats a value of 0 or less as 1.
            int colCount = (int) Math.floor((VIEW_WIDTH - 2 * SPACING) / (COL_WIDTH + SPACING));
            int rowCount = (int) Math.ceil((count + 0.0) / colCount);

            int itemCount = gridView.getAdapter().getCount();
            int NEW_GRID_HEIGHT = 0;
            int THIS_ROW_HEIGHT = 0;
            // Each row adds its height once, taken from its last item: an item that starts a row
            // resets the running row height to 0, middle items add that 0, and the last item of a
            // row, or of the whole list, sets the row height and adds it.
            for(int i = 0; i < itemCount; i++){
                Program program = (Program) gridView.getAdapter().getItem(i);
                int myColCount = colCount;
                if(myColCount <= 0){
                    myColCount = 1;
                }
                // Example with 3 columns and 7 programs: items 0, 3 and 6 start rows, and items 2,
                // 5 and 6 close them, so three row heights are added.
                boolean newLine = (i % myColCount == 0);
                boolean lastInLine = (((i % myColCount) + 1) == myColCount);

                if(newLine){
                    THIS_ROW_HEIGHT = 0;
                }

                boolean noOV = (program.getOriginalVersionType() == null);
                // True when the technology is null or contains no comma.
                boolean noTech = (!(program.getTechnology() !=null && program.getTechnology().contains(",")));

                // only the last item of a row adds that row's height
                if(lastInLine || i == itemCount-1){
                    // Only the closing item decides the row height: a non-null original-version
                    // type subtracts 15 dp, and a technology without a comma subtracts another 15
                    // dp. At 320 dpi a 100 px row can therefore shrink to 70 px or 40 px.
                    THIS_ROW_HEIGHT = (int) ROW_HEIGHT;
                    if(!noOV){
                        THIS_ROW_HEIGHT -= convertDpToPixel(15);
                    }
                    if(noTech){
                        THIS_ROW_HEIGHT -= convertDpToPixel(15);
                    }
                }

                NEW_GRID_HEIGHT += THIS_ROW_HEIGHT;
            }

            gridView.getLayoutParams().height = NEW_GRID_HEIGHT;

        } else {
            //return empty view
            view = new View(context);
        }
        return view;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Every group has the same child count, regardless of how many programs it has.
        return context.getResources().getInteger(R.integer.expandable_child_items);
    }

    @Override
    public Object getGroup(int groupPosition) {
        return movieHeaderList.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return movieHeaderList.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        ParentHolder holder;

        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.layout_movielist_item_expandable_parent, null);
            holder = new ParentHolder();
            holder.titleHolder = (TextView) convertView.findViewById(R.id.textMovieTitle);
            holder.originalHolder = (TextView) convertView.findViewById(R.id.text_movielist_item_original);
            holder.sublineHolder1 = (TextView) convertView.findViewById(R.id.textSubline1);
            holder.sublineHolder2 = (TextView) convertView.findViewById(R.id.textSubline2);
            holder.thumbHolder = (ImageView) convertView.findViewById(R.id.imageViewMovieListThumb);

            // Only the phone variant of the parent layout has the expand-button text; its absence
            // selects the tablet path, with an inline program grid and a details container.
            if (convertView.findViewById(R.id.textMovieExpandableButton) != null) {
                Log.d(TAG, "button != null");
                holder.buttonText = (TextView) convertView.findViewById(R.id.textMovieExpandableButton);
            } else {
                isTablet = true;
                holder.gridViewHolder = (GridView) convertView.findViewById(R.id.gridview_movielist);
                holder.containerHolder = (LinearLayout) convertView.findViewById(R.id.container_movielist_movie_details);
            }

            convertView.setTag(holder);
        } else {
            holder = (ParentHolder) convertView.getTag();
        }

        Movie movie = (Movie) getGroup(groupPosition);
        if (movie != null) {
            holder.titleHolder.setText(movie.getTitle().toUpperCase());
            holder.titleHolder.setTag(movie.getMainId());

            if (holder.originalHolder != null) {
                holder.originalHolder.setText(movie.getOriginalTitle());
            }

            /* sublinetext1: maingenre | length | FSK */
            String sublineText1 = "";

            // maingenre is optional
            if (movie.getMainGenre() != null && !movie.getMainGenre().isEmpty()) {
                sublineText1 += movie.getMainGenre();
            }
            // possible, not to use time
            if (movie.getLength() > 0) {
                sublineText1 += " | " + movie.getLength() + " " + context.getString(R.string.minutes);
            }
            // The FSK lookup uses the cinema currently selected in the filter.
            cinemaId = DataStore.getInstance().getFilter(MovieFilterableFragment.class.getName()).getCinemaId();

            String fsk = DataStore.getInstance().getFskForMovieAndCinema(movie.getMainId(), this.cinemaId);
            if (fsk != null) {
                sublineText1 += " | " + fsk;
            }

            /* subline text2: start date */
            String sublineText2 = context.getString(R.string.movie_start) + ": " +
                    CommonUtils.getDateStringForUI(movie.getStartDate());

            holder.sublineHolder1.setText(sublineText1);
            holder.sublineHolder2.setText(sublineText2);

            ImageLoader.getInstance().displayImage(movie.getImageSmall(), holder.thumbHolder, CommonUtils.getListImageOptions());

            // Tablet group rows show either the program grid, when a cinema and a date are
            // selected, or the short description and actors.
            if (isTablet) {

                Filter currentFilter = DataStore.getInstance().getFilter(MovieFilterableFragment.class.getName());

                if (currentFilter.isCinemasSelected() && currentFilter.isDateSelected()) {
                    holder.gridViewHolder.setVisibility(View.VISIBLE);
                    holder.containerHolder.setVisibility(View.GONE);

                    holder.gridViewHolder.setAdapter(new GridAdapter(parent.getContext(), movieHeaderList.get(groupPosition).getPrograms(), programStatus, false, callback));

                    float COL_WIDTH = gridview_item_width;
                    float ROW_HEIGHT = gridview_item_height;
                    float SPACING = gridview_item_spacing;
                    // Only half the parent width is used for columns: a parent of 2000 px with
                    // spacing 10 and column 150 gives floor(980 / 160) = 6 columns, and Math.max
                    // keeps at least one.
                    float VIEW_WIDTH = parent.getMeasuredWidth() / 2;

                    int count = movieHeaderList.get(groupPosition).getPrograms().size();
                    int colCount = Math.max(1, (int) Math.floor((VIEW_WIDTH - 2 * SPACING) / (COL_WIDTH + SPACING)));
                    int rowCount = (int) Math.ceil((count + 0.0) / colCount);
                    // Here every row adds its spacing, with no adjustment for a single row or for
                    // per-program content.
                    int GRID_HEIGHT = Math.round(rowCount * (ROW_HEIGHT + SPACING));

                    holder.gridViewHolder.getLayoutParams().height = GRID_HEIGHT;

                } else {
                    holder.gridViewHolder.setVisibility(View.GONE);
                    holder.containerHolder.setVisibility(View.VISIBLE);

                    TextView content = (TextView) holder.containerHolder.findViewById(R.id.text_movielist_content);
                    content.setText(movie.getShortDescription());
                    TextView actors = (TextView) holder.containerHolder.findViewById(R.id.text_movielist_actors);
                    actors.setText(movie.getActors());

                }
            }

            LinearLayout container = (LinearLayout) convertView.findViewById(R.id.linearLayoutMovieContainer);
            final long movieID = movie.getMainId();
            // The click listener sits on the inner container and reports this group's movie id,
            // which is captured on each bind so a recycled row reports the right movie.
            container.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Log.d(TAG, "change the color");
                    callback.onClickMovie(movieID);

                }
            });
        }

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are positions, which change whenever notifyDataSetChanged reloads the list.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    public void setProgramStatus(ProgramStatusResult programStatus) {
        this.programStatus = programStatus;
    }

    public void setCinemaId(long cinemaId) {
        this.cinemaId = cinemaId;
    }

    public static class ParentHolder {
        public TextView titleHolder;
        public TextView originalHolder;
        public TextView sublineHolder1;
        public TextView sublineHolder2;
        public TextView buttonText;
        public ImageView thumbHolder;
        public GridView gridViewHolder;
        public LinearLayout containerHolder;
    }
}
