/*
 * Sends watchlist add and delete requests for movies and events through a SpiceManager owned by
 * this single instance, and turns each raw String response into a Boolean with SimpleRequestParser
 * before handing it to the caller's listener. getWatchlist reads the current user from
 * UserManager, fetches the watchlist ids, and rebuilds that user's movie and event lists from
 * objects DataStore already holds. The instance is created on the first getInstance call.
 */
package at.dratatia.android.model;

import java.util.List;

import at.dratatia.android.Dratatia;
import at.dratatia.android.Util.CommonUtils;
import at.dratatia.android.Util.Config;
import at.dratatia.android.model.parser.SimpleRequestParser;
import at.dratatia.android.model.parser.WatchlistParser;
import at.dratatia.android.network.JsonSpiceService;
import at.dratatia.android.network.api.SimpleRequest;
import at.dratatia.android.network.api.WatchlistRequest;

import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

/**
 * Manages the watchlist of the user
 */
public class WatchlistManager {
	
	
	private static WatchlistManager instance;
	private SpiceManager spiceManager;
	
	/**
	 * Starting the SpiceManager here, against the application context, is what lets every later
	 * executeRequestCached call on this instance run.
	 */
	private WatchlistManager() {
		spiceManager = new SpiceManager(JsonSpiceService.class);
		spiceManager.start(Dratatia.getAppContext());
	}
	
	public static WatchlistManager getInstance() {
		if (instance == null) {
			instance = new WatchlistManager();
		}
		
		return instance;
	}
	
	
	public void deleteEventFromWatchlist(long eventId, final RequestListener<Boolean> listener) {
		
		String urlData = SimpleRequest.getDeleteEventFromWatchlistUrl(eventId);
		SimpleRequest simpleRequest = new SimpleRequest(urlData);
		
		// The third argument is the fixed Config.URL_WATCHLIST_REMOVE, while urlData, which
		// carries the event id, is only given to the request itself.
		CommonUtils.executeRequestCached(spiceManager, simpleRequest, Config.URL_WATCHLIST_REMOVE, -1L, new RequestListener<String>() {
			
			@Override
			public void onRequestFailure(SpiceException spiceException) {
			listener.onRequestFailure(spiceException);
			}
			
			@Override
			public void onRequestSuccess(String s) {
				listener.onRequestSuccess(SimpleRequestParser.parseSimpleRequest(s));
			}
		});
	}
	public void addEventToWatchlist(long eventId, final RequestListener<Boolean> listener) {
		
		String urlData = SimpleRequest.getAddEventToWatchlistUrl(eventId);
		SimpleRequest simpleRequest = new SimpleRequest(urlData);
		
		CommonUtils.executeRequestCached(spiceManager, simpleRequest, Config.URL_WATCHLIST_ADD, -1L, new RequestListener<String>() {
			
			@Override
			public void onRequestFailure(SpiceException spiceException) {
				listener.onRequestFailure(spiceException);
			}
			
			@Override
			public void onRequestSuccess(String s) {
				listener.onRequestSuccess(SimpleRequestParser.parseSimpleRequest(s));
			}
		});
	}
	
	public void addMovieToWatchlist(long movieId, final RequestListener<Boolean> listener) {
		
		String urlData = SimpleRequest.getAddMovieToWatchlistUrl(movieId);
		SimpleRequest simpleRequest = new SimpleRequest(urlData);
		
		CommonUtils.executeRequestCached(spiceManager, simpleRequest, Config.URL_WATCHLIST_ADD, -1L, new RequestListener<String>() {
			
			@Override
			public void onRequestFailure(SpiceException spiceException) {
				listener.onRequestFailure(spiceException);
			}
			
			@Override
			public void onRequestSuccess(String s) {
				listener.onRequestSuccess(SimpleRequestParser.parseSimpleRequest(s));
			}
		});
	}
	
	public void deleteMovieFromWatchlist(long movieId, final RequestListener<Boolean> listener) {
		
		String urlData = SimpleRequest.getDeleteMovieFromWatchlistUrl(movieId);
		SimpleRequest simpleRequest = new SimpleRequest(urlData);
		
		CommonUtils.executeRequestCached(spiceManager, simpleRequest, Config.URL_WATCHLIST_REMOVE, -1L, new RequestListener<String>() {
			
			@Override
			public void onRequestFailure(SpiceException spiceException) {
				listener.onRequestFailure(spiceException);
			}
			
			@Override
			public void onRequestSuccess(String s) {
				listener.onRequestSuccess(SimpleRequestParser.parseSimpleRequest(s));
			}
		});
	}
	
	
	
	/**
	 * Needs a logged-in user in UserManager. A null user fails at once and sends no request.
	 */
	public void getWatchlist(final RequestListener<User> listener) {
		
		final User user = UserManager.getInstance().getUser();
		
		if (user == null) {
			listener.onRequestFailure(new SpiceException("could not get watchlist, user is null"));
			return;
		}
		
		// When both lists are non-null, the listener gets the user as it is now. Execution then
		// goes on, so the same listener is called again when the request finishes.
		if (user != null && user.getMovieWatchlist() != null && user.getEventWatchlist() != null) {
			// we already have a watchlist
			listener.onRequestSuccess(user);
		}
		
		WatchlistRequest request = new WatchlistRequest();
		CommonUtils.executeRequestCached(spiceManager, request, Config.URL_WATCHLIST, -1L, new RequestListener<String>() {
			@Override
			public void onRequestFailure(SpiceException spiceException) {
				listener.onRequestFailure(spiceException);
			}
			
			@Override
			public void onRequestSuccess(String s) {
				
				// The parser is built with the current user's id, captured when getWatchlist was
				// called.
				WatchlistParser watchlistParser = new WatchlistParser(user.getUserId());
				
				// The lists are cleared before they are rebuilt, so entries the server no longer
				// returns are dropped. Example: ids [5, 9] with only movie 5 in DataStore leave a
				// watchlist of one movie.
				user.getEventWatchlist().clear();
				user.getMovieWatchlist().clear();
				
				// get movies
				List<Long> movieIds = watchlistParser.parseMovieIds(s);
				for (Long movieId: movieIds) {
					
					// Movies are looked up only in DataStore's cached map. An id with no cached
					// movie is left out, not fetched.
					Movie movie = DataStore.getInstance().getMovieList().get(movieId);
					if (movie != null) {
						user.getMovieWatchlist().add(movie);
					}
				}
				
				// get events
				List<Long> eventIds = watchlistParser.parseEventIds(s);
				for (Long eventId: eventIds) {
					
					// The event map is checked for null on each id, but the movie map above is
					// used without that check.
					if (DataStore.getInstance().getEventList() != null) {
					
					Event event = DataStore.getInstance().getEventList().get(eventId);
					
		// only add events which have a title
					if (event != null && event.getTitle() != null && !event.getTitle().isEmpty()) {
						user.getEventWatchlist().add(event);
					}
					}
				}
				
				
				// The user is returned as the result, with its two lists filled in place, so
				// anyone holding the same User object sees the change.
				listener.onRequestSuccess(user);
			}
		});
		
	}
	
}
