package at.dratatia.android.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Represents the data structure needed for the user information json files. Therefore,
 * it also contains some tricky functions.
 */
public class User {
	
	private String userId;
	private String nickname;
	private Date birthdate;
	private String email;
	private String firstname;
	private String lastname;
	private boolean reminderSms;
	private boolean reminderMail;
	private boolean aboMail;
	private List<Long> favoriteCinemas = new ArrayList<Long>();
	private String facebookId;
	private List<Movie> movieWatchlist = new ArrayList<Movie>();
	private List<Event> eventWatchlist = new ArrayList<Event>();
	
	
	/**
	 * @return the userId
	 */
	public String getUserId() {
		return userId;
	}
	
	/**
	 * @param userId the userId to set
	 */
	public void setUserId(String userId) {
		this.userId = userId;
	}
	
	/**
	 * @return the nickname
	 */
	public String getNickname() {
		return nickname;
	}
	
	/**
	 * @param nickname the nickname to set
	 */
	public void setNickname(String nickname) {
		this.nickname = nickname;
	}
	
	
	/**
	 * @param birthdate the birthdate to set
	 */
	public void setBirthdate(Date birthdate) {
		this.birthdate = birthdate;
	}
	/**
	 * @param email the email to set
	 */
	public void setEmail(String email) {
		this.email = email;
	}
	
	/**
	 * @return the firstname
	 */
	public String getFirstname() {
		return firstname;
	}
	
	/**
	 * @param firstname the firstname to set
	 */
	public void setFirstname(String firstname) {
		this.firstname = firstname;
	}
	
	/**
	 * @param lastname the lastname to set
	 */
	public void setLastname(String lastname) {
		this.lastname = lastname;
	}
	
	/**
	 * @return the default dratatiaId
	 */
	public long getCenterId() {
		long cenId = 0;
		
		for (Long id: favoriteCinemas) {
			cenId = id;
			break;
		}
		
		return cenId;
	}
	
	/**
	 * Replaces the default dratatia ID
	 * @param centerId the id of the new standard dratatia
	 */
	public void setCenterId(long centerId) {
		if (favoriteCinemas.size() > 0) {
			// replace current
			favoriteCinemas.set(0, centerId);
		} else {
			// add one
			favoriteCinemas.add(0, centerId);
		}
	}
	
	/**
	 * @return the movieWatchlist
	 */
	public List<Movie> getMovieWatchlist() {
		return movieWatchlist;
	}
	/**
	 * @return the eventWatchlist
	 */
	public List<Event> getEventWatchlist() {
		return eventWatchlist;
	}
	/**
	 * @return the reminderSms
	 */
	public boolean isReminderSms() {
		return reminderSms;
	}
	/**
	 * @param reminderSms the reminderSms to set
	 */
	public void setReminderSms(boolean reminderSms) {
		this.reminderSms = reminderSms;
	}
	/**
	 * @return the reminderMail
	 */
	public boolean isReminderMail() {
		return reminderMail;
	}
	/**
	 * @param reminderMail the reminderMail to set
	 */
	public void setReminderMail(boolean reminderMail) {
		this.reminderMail = reminderMail;
	}
	/**
	 * @return the aboMail
	 */
	public boolean isAboMail() {
		return aboMail;
	}
	/**
	 * @param aboMail the aboMail to set
	 */
	public void setAboMail(boolean aboMail) {
		this.aboMail = aboMail;
	}
	/**
	 * @return the favoriteCinemas
	 */
	public List<Long> getFavoriteCinemas() {
		return favoriteCinemas;
	}
	
	
	public void addEventToWatchList(Event event) {
		
		boolean isAdd = true;
		for (Event e: eventWatchlist) {
			if (e.getEventId() == event.getEventId()) {
				isAdd = false;
				break;
			}
		}
		
		if (isAdd) {
			eventWatchlist.add(event);
		}
	}
	public void addMovieToWatchList(Movie movie) {
		
		boolean isAdd = true;
		for (Movie e: movieWatchlist) {
			if (e.getMainId() == movie.getMainId()) {
				isAdd = false;
				break;
			}
		}
		
		if (isAdd) {
			movieWatchlist.add(movie);
		}
	}
	

	public void removeEventFromWatchList(Event event) {
		
		boolean isRemove = false;
		for (Event e: eventWatchlist) {
			if (e.getEventId() == event.getEventId()) {
				isRemove = true;
			}
		}
		
		if (isRemove) {
			eventWatchlist.remove(event);
		}
	}
	public void removeMovieFromWatchList(Movie movie) {
		
		boolean isRemove = false;
		for (Movie e: movieWatchlist) {
			if (e.getMainId() == movie.getMainId()) {
				isRemove = true;
				break;
			}
		}
		
		if (isRemove) {
			movieWatchlist.remove(movie);
		}
	}
	
	
	public boolean isMovieInWatchList(Movie movie) {
		boolean isInWatchList = false;
		
		// null entries in the watchlist are skipped
		for (Movie m: movieWatchlist) {
			if (m != null && m.getMainId() == movie.getMainId()) {
				isInWatchList = true;
				break;
			}
		}
		
		return isInWatchList;
	}
	public boolean isEventInWatchList(Event event) {
		boolean isInWatchList = false;
		
		// null entries in the watchlist are skipped
		for (Event e: eventWatchlist) {
			if (e != null && e.getEventId() == event.getEventId()) {
				isInWatchList = true;
				break;
			}
		}
		
		return isInWatchList;
	}
	
	
	@Override
	public String toString() {
		return "User{" +
				"userId=" + userId +
				", nickname='" + nickname + '\'' +
				", birthdate=" + birthdate +
				", email='" + email + '\'' +
				", firstname='" + firstname + '\'' +
				", lastname='" + lastname + '\'' +
				", reminderSms=" + reminderSms +
				", reminderMail=" + reminderMail +
				", aboMail=" + aboMail +
				", favoriteCinemas=" + favoriteCinemas +
				", facebookId='" + facebookId + '\'' +
				", movieWatchlist=" + movieWatchlist +
				", eventWatchlist=" + eventWatchlist +
				'}';
	}
}
