/*
 * Binds Movie items to grid cells inflated from a caller-supplied layout, showing the title, a
 * genre-and-length line, a start-date line and the large image loaded through the shared
 * ImageLoader. Child views are cached in a holder stored in each cell's tag. updateData swaps in a
 * new list and triggers a rebind.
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

public class GridPosterAdapter extends BaseAdapter {

	private List<Movie> movieList;
	private int ressourceID;
	private Context context;

	public GridPosterAdapter(Context context, int resourceID, List<Movie> movieList) {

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
			// The layout must provide all four ids below, since the holder fields are used without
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
			// The title view's tag carries the movie's main id, which the holder's movieId
			// mirrors.
			holder.titleHolder.setTag(movie.getMainId());

			String genre = movie.getMainGenre();
			// Example: genre "Drama" with length 120 gives "Drama | 120 " followed by the minutes
			// string; a length of 0 or less leaves just "Drama".
			if (movie.getLength() > 0)
				genre += " | " + movie.getLength() + " " + convertView.getContext().getString(R.string.minutes);

			// The label comes from the movie_start string resource, followed by a colon and the
			// formatted start date.
			String startDate = convertView.getContext().getString(R.string.movie_start) + ": " + CommonUtils.getDateStringForUI(movie.getStartDate());

			holder.sublineHolder1.setText(genre);
			holder.sublineHolder2.setText(startDate);
			ImageLoader.getInstance().displayImage(movie.getImageLarge(), holder.thumbHolder,CommonUtils.getListImageOptions());
		}
		return convertView;
	}
	/**
	 * Replaces the list reference, and notifyDataSetChanged then makes the grid request counts and
	 * views again from the new list.
	 */
	public void updateData(List<Movie> data) {
		movieList = data;
		notifyDataSetChanged();
	}

	private static class MovieHolder {
		public long movieId;
		public TextView titleHolder;
		public TextView sublineHolder1;
		public TextView sublineHolder2;
		public ImageView thumbHolder;

	}

}
