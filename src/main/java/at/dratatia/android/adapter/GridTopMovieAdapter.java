/*
 * Binds Movie items to grid cells in the same way as the poster grid: title, a genre-and-length
 * line and a start-date line. It prefers a landscape image and falls back to the large one. Child
 * views are cached in a holder stored in each cell's tag, and the list is set only in the
 * constructor.
 */
package at.dratatia.android.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import at.dratatia.android.Util.CommonUtils;
import at.dratatia.android.model.Movie;

import com.nostra13.universalimageloader.core.ImageLoader;

import itpm.dratatia.me.kino.R;

import java.util.List;

public class GridTopMovieAdapter extends BaseAdapter {

	/**
	 * getCount, getItem and getItemId read this reference directly; no method here replaces it.
	 */
	private List<Movie> movieList;
	private int ressourceID;
	private Context context;

	public GridTopMovieAdapter(Context context, int resourceID, List<Movie> movieList) {

		this.context = context;
		this.ressourceID = resourceID;
		this.movieList = movieList;
	}

	@Override
	public int getCount() {
		return movieList.size();
	}

	@Override
	public Movie getItem(int position) {
		return movieList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return movieList.get(position).getMainId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MovieHolder holder;

		if(convertView == null) {
			// The layout must contain all four ids below, since the holder fields are used without
			// null checks.
			convertView = View.inflate(context, ressourceID, null);
			holder = new MovieHolder();
			holder.titleHolder = (TextView)convertView.findViewById(R.id.textMovieTitle);
			holder.sublineHolder1 = (TextView)convertView.findViewById(R.id.textSubline1);
			holder.sublineHolder2 = (TextView)convertView.findViewById(R.id.textSubline2);
			holder.thumbHolder = (ImageView)convertView.findViewById(R.id.imageViewMovieListThumb);

			convertView.setTag(holder);
		}
		else {
			holder = (MovieHolder) convertView.getTag();
		}

		Movie movie = getItem(position);

		if(movie != null) {
			holder.movieId = movie.getMainId();
			holder.titleHolder.setText(movie.getTitle().toUpperCase());
			// The title view's tag carries the main id, mirrored in the holder's movieId.
			holder.titleHolder.setTag(movie.getMainId());

			String genre = movie.getMainGenre();
			// Example: genre "Drama" with length 95 gives "Drama | 95 " plus the minutes string; a
			// length of 0 leaves the genre alone.
			if (movie.getLength() > 0)
				genre += " | " + movie.getLength() + " " + convertView.getContext().getString(R.string.minutes);

			String startDate = convertView.getContext().getString(R.string.movie_start) + ": " + CommonUtils.getDateStringForUI(movie.getStartDate());

			holder.sublineHolder1.setText(genre);
			holder.sublineHolder2.setText(startDate);
            // Only a null landscape image selects the large image below.
            if(movie.getImageLandscape() != null ) {
                ImageLoader.getInstance().displayImage(movie.getImageLandscape(), holder.thumbHolder, CommonUtils.getListImageOptions());
            }
            else {
                ImageLoader.getInstance().displayImage(movie.getImageLarge(), holder.thumbHolder, CommonUtils.getListImageOptions());
            }
        }
		return convertView;
	}

	private static class MovieHolder {
		public long movieId;
		public TextView titleHolder;
		public TextView sublineHolder1;
		public TextView sublineHolder2;
		public ImageView thumbHolder;

	}

}
