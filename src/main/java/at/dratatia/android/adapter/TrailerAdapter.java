/*
 * Lists trailers that come from DataStore for the given fragment key rather than from
 * ArrayAdapter's own storage. initData fills the list, getCount and getItem read it, and
 * notifyDataSetChanged reloads it before notifying. getView binds each trailer's Movie (title,
 * original title, genre and length, start date, thumbnail) through a cached TrailerHolder, and on
 * layouts that include a details container it also fills the description and actors. With a
 * callback, registerButtons routes clicks on the trailer area to onLeftSideClicked and, on tablet
 * layouts, clicks on the details area to onRightSideClicked.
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
import at.dratatia.android.listener.ITrailerAdapterCallback;
import at.dratatia.android.model.DataStore;
import at.dratatia.android.model.Movie;
import at.dratatia.android.model.Trailer;

import com.nostra13.universalimageloader.core.ImageLoader;

import itpm.dratatia.me.kino.R;

import java.util.List;

public class TrailerAdapter extends ArrayAdapter<Trailer> {

	private static final String TAG = TrailerAdapter.class.getSimpleName();
	
	/**
	 * Backing list; super is built without items, so this list is the only data source.
	 */
	private List<Trailer> trailers;
	private String fragment;
	private Context context;
	/**
	 * Set to true the first time an inflated row contains the details container, and never reset.
	 */
	private boolean isTablet = false;
	private ITrailerAdapterCallback callBack;

	public TrailerAdapter(Context context, int resource, String fragment, ITrailerAdapterCallback callBack) {
		super(context, resource);
		
		this.fragment = fragment;
		this.context = context;
		this.callBack = callBack;
		
		initData();
	}
	
	/**
	 * Replaces the list reference with DataStore's result for the fragment key.
	 */
	private void initData() {
		trailers = DataStore.getInstance().getTrailers(fragment);
	}
	
	@Override
	public int getCount() {
		return trailers.size();
	}
	
	@Override
	public Trailer getItem(int i) {
		return trailers.get(i);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
				
		// View holder: the findViewById lookups run once per inflated row and are then reused from
		// the row's tag.
		TrailerHolder holder;

		if (convertView == null) {			
			convertView = View.inflate(getContext(), R.layout.layout_trailerlist_item, null);
		
			 holder = new TrailerHolder();
			 
			 holder.textTitle = (TextView) convertView.findViewById(R.id.text_trailer_title);
			 holder.textOriginalTitle = (TextView) convertView.findViewById(R.id.text_trailer_original);
			 holder.textGenre = (TextView) convertView.findViewById(R.id.text_trailer_genre);
			 holder.textStart = (TextView) convertView.findViewById(R.id.text_trailer_date);
			 holder.imageView = (ImageView) convertView.findViewById(R.id.imageViewTrailerListThumb);
			 holder.containerTrailer = (LinearLayout) convertView.findViewById(R.id.container_trailerlist_trailer);
			 
			 // Tablet layouts are detected by the presence of the details container.
			 if(convertView.findViewById(R.id.container_trailerlist_movie_details) != null) {
				 holder.containerDetail = (LinearLayout) convertView.findViewById(R.id.container_trailerlist_movie_details);
				 isTablet = true;
			 }
			 
			 convertView.setTag(holder);
		} else {
			holder = (TrailerHolder) convertView.getTag();
		}

		final Trailer trailer = getItem(position);
		
		Movie movie = DataStore.getInstance().getMovieWithId(trailer.getMovieId());
		
		// When no movie is found, the row is returned without being filled.
		if(trailer != null && movie != null) {
	
			holder.textTitle.setText(movie.getTitle().toUpperCase()); 
			holder.textOriginalTitle.setText(movie.getOriginalTitle());
			
			String sublineText1 = movie.getMainGenre();
			
			// Length is added only when positive, e.g. 120 gives "<genre> | 120 <minutes label>".
			if(movie.getLength() > 0) {
				sublineText1 += " | " + movie.getLength() + " " + convertView.getContext().getString(R.string.minutes);
			}
			
			String sublineText2 = convertView.getContext().getString(R.string.movie_start) + ": " + CommonUtils.getDateStringForUI(movie.getStartDate());
			holder.textGenre.setText(sublineText1);
			holder.textStart.setText(sublineText2);
			
			ImageLoader.getInstance().displayImage(movie.getImageSmall(), holder.imageView, CommonUtils.getListImageOptions());
			
			// The description is rendered from HTML; both views are found under the details
			// container on each bind.
			if(isTablet) {
				((TextView)holder.containerDetail.findViewById(R.id.text_trailerlist_content)).setText(Html.fromHtml(movie.getShortDescription()));
				((TextView)holder.containerDetail.findViewById(R.id.text_trailerlist_actors)).setText(movie.getActors());
			}
				
			if(callBack != null) {
				registerButtons(holder, trailer);
			}
		}
		
		return convertView;
	}

	/**
	 * On tablets the details half reports the movie id and the trailer half passes the whole
	 * trailer; phones wire only the trailer container, and only if the layout has one.
	 */
	private void registerButtons(TrailerHolder holder, final Trailer trailer) {
		
			if(isTablet) {
				holder.containerDetail.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						callBack.onRightSideClicked(trailer.getMovieId());
					}
				});
				holder.containerTrailer.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						callBack.onLeftSideClicked(trailer);
					}
				});
			} else if (holder.containerTrailer != null) {
				holder.containerTrailer.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						callBack.onLeftSideClicked(trailer);
					}
				});
			}
	}
	
	/**
	 * Reloads from DataStore first, so the list sees the refreshed count and items.
	 */
	@Override
	public void notifyDataSetChanged() {
		initData();
		super.notifyDataSetChanged();
	}
	
	/**
	 * Caches a row's views; containerDetail stays null on layouts without the details container.
	 */
	private static class TrailerHolder {
		TextView textTitle;
		TextView textOriginalTitle;
		TextView textGenre;
		TextView textStart;
		ImageView imageView;
		LinearLayout containerDetail;
		LinearLayout containerTrailer;
	}
}
