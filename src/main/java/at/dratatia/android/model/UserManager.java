package at.dratatia.android.model;

import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.webkit.CookieSyncManager;

import at.dratatia.android.Dratatia;
import at.dratatia.android.LoginActivity;
import at.dratatia.android.Util.CommonUtils;
import at.dratatia.android.Util.Config;
import at.dratatia.android.model.parser.ErrorParser;
import at.dratatia.android.model.parser.SimpleRequestParser;
import at.dratatia.android.model.parser.UserParser;
import at.dratatia.android.network.CookieManager;
import at.dratatia.android.network.JsonSpiceService;
import at.dratatia.android.network.api.LoginFacebookRequest;
import at.dratatia.android.network.api.LoginUsernameRequest;
import at.dratatia.android.network.api.LogoutRequest;
import at.dratatia.android.network.api.SimpleRequest;

import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

/**
 * This class manages the current user and is a singleton
 */
public class UserManager implements RequestListener<String> {
	
	private static final String TAG = UserManager.class.getSimpleName();
	private static UserManager instance;
	private SpiceManager spiceManager;
	private User user;
	
	
	private UserManager() {
		spiceManager = new SpiceManager(JsonSpiceService.class);
		spiceManager.start(Dratatia.getAppContext());
	}
	
	public static UserManager getInstance() {
		if (instance == null) {
			instance = new UserManager();
		}
		return instance;
	}
	
	/**
	 * This methods loggs a user in. If the user credentials are missing the
	 * listener is notified too (onRequestFailure()). The user credentials can be
	 * either submitted via the function arguments or if missing (null or empty) they are read from
	 * the shared prefs
	 * 
	 * @param username the username to use
	 * @param password the users password
	 * @param fbId the facebook id to link after a successful login, may be null
	 * @param listener this listener is notified of the request success/failure
	 */
	public void loginUser(String username, String password, String fbId, RequestListener<String> listener) {
		
		SharedPreferences sharedPreferences = Config.getConfig();
		// a typed password is plain, only the stored one can be its md5 hash
		boolean isHashed = false;
		
		if (username == null || username.isEmpty() || password == null || password.isEmpty()) {
			
			username = sharedPreferences.getString("username", null);
			password = sharedPreferences.getString("password", null);
			isHashed = sharedPreferences.getBoolean("is_hashed", false);
		}
		
		// check again
		if (username != null && ! username.isEmpty() && password != null && ! password.isEmpty()) {
			
			// store credentials
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putString("username", username);
			
			// check if the password is an md5 hash or not
			if (! isHashed) {
				// save hash
				password = CommonUtils.hashMd5(password);
				editor.putBoolean("is_hashed", true);
			}
			
			
			editor.putString("password", password);
			editor.commit();
			
			LoginUsernameRequest loginRequest = new LoginUsernameRequest(username, password);
			
			doUserLogin(fbId, loginRequest, listener);
		} else {
			listener.onRequestFailure(new SpiceException("username or password is empty"));
		}
	}
	
	public void loginUser(String fbId, RequestListener<String> listener) {
		
		SharedPreferences sharedPreferences = Config.getConfig();
		
		
		if (fbId == null || fbId.isEmpty()) {
			
			fbId = sharedPreferences.getString("facebook_id", null);
		}
		
		// check again
		if (fbId != null && ! fbId.isEmpty()) {
			
			// store credentials
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putString("facebook_id", fbId);
			
			editor.commit();
			
			LoginFacebookRequest loginRequest = new LoginFacebookRequest(fbId);
			
			doFacebookLogin(loginRequest, listener);
		} else {
			listener.onRequestFailure(new SpiceException("facebook id not set"));
		}
	}
	
	/**
	 * Logouts the user by deleting her cookies
	 */
	public void logoutUser() {
		
		// delete stored password and facebook id
		SharedPreferences.Editor editor = Config.getConfig().edit();
		editor.putString("password", null);
		editor.putString("facebook_id", null);
		editor.commit();
		
		
		// delete all cookies
		CookieManager.getInstance().clearCookies();
		CookieSyncManager csm = CookieSyncManager.getInstance();
		android.webkit.CookieManager cm = android.webkit.CookieManager.getInstance();
		cm.removeAllCookie();
		csm.sync();
		
		// set user null
		user = null;
		
		// call request
		LogoutRequest logoutRequest = new LogoutRequest();
		
		CommonUtils.executeRequestCached(spiceManager, logoutRequest, Config.URL_LOGOUT, -1L, new RequestListener<String>() {
			
			@Override
			public void onRequestFailure(SpiceException spiceException) {
			
			}
			
			@Override
			public void onRequestSuccess(String s) {
			}
		});
	}
	
	
	public void updateUser(final RequestListener<Boolean> listener) {
		
		if (user == null) {
			listener.onRequestFailure(new SpiceException("could not update user, user is null"));
			return;
		}
		
		String urlData = SimpleRequest.getUpdateUserUrl(user);
		SimpleRequest request = new SimpleRequest(urlData);
		
		CommonUtils.executeRequestCached(spiceManager, request, urlData, -1L, new RequestListener<String>() {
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
	 * This method to be called in case someone needs to log the user in again
	 */
	public void loginUserAgain() {
		if (user != null) {
			
			SharedPreferences pref = Config.getConfig();
			String password = pref.getString("password", null);
			String username = pref.getString("username", null);
			
			if(username == null) {
				username = pref.getString("facebook_id", null);
				LoginFacebookRequest loginFacebookRequest = new LoginFacebookRequest(username);
				doFacebookLogin(loginFacebookRequest, this);
			}else{
				boolean isHashed = pref.getBoolean("is_hashed", false);
				
				LoginUsernameRequest loginUsernameRequest = null;
				
				if (isHashed) {
					loginUsernameRequest = new LoginUsernameRequest(username, password);
				} else {
					loginUsernameRequest = new LoginUsernameRequest(username, CommonUtils.hashMd5(password));
				}
				
				doUserLogin(null, loginUsernameRequest, this);
			}
		}
	}
	private void doUserLogin(final String fbId, LoginUsernameRequest request, final RequestListener<String> listener) {
		
		final long start = System.currentTimeMillis();
		CommonUtils.executeRequestCached(spiceManager, request, Config.URL_LOGIN, -1L, new RequestListener<String>() {
			@Override
			public void onRequestFailure(SpiceException spiceException) {
				Log.e(TAG, "user login request failed!", spiceException);
				listener.onRequestFailure(spiceException);
			}
			
			@Override
			public void onRequestSuccess(String s) {
				
				if (s == null) {
					listener.onRequestFailure(new SpiceException("could not reach server"));
				} else {
					Log.i(TAG, "login / relogin");
					UserParser userParser = new UserParser();
					
					// create user object
					User tmpUser = null;
					if (Config.URL_LOGIN.contains("rest/user/login")) {
						tmpUser = userParser.parseBackendUserJSON(s);
					} else {
						tmpUser = userParser.parseUserJSON(s);
					}
					
					if (tmpUser == null) {
						// something happened
						// try to parse error message
						String error = ErrorParser.parseErrorJSON(s);
						
						// errors are messages from the server that aren't good, but also not exceptions
						// so the onRequestSuccess() method will be called but with the error message parsed as
						// a string
						listener.onRequestSuccess(error);
					} else {
						// login successful, set user
						user = tmpUser;
						if(fbId == null) {
							listener.onRequestSuccess(null);
						}else{
							DataStore.getInstance().setFacebookId(fbId, listener);
						}
						Log.i(TAG, "login in " + (System.currentTimeMillis() - start));
					}
				}
			}
		});
	}

	private void doFacebookLogin(LoginFacebookRequest request, final RequestListener<String> listener) {
		
		CommonUtils.executeRequestCached(spiceManager, request, Config.URL_LOGIN, -1L, new RequestListener<String>() {
			@Override
			public void onRequestFailure(SpiceException spiceException) {
				// error
				listener.onRequestFailure(spiceException);
			}
			
			@Override
			public void onRequestSuccess(String s) {
				
				if (s == null) {
					listener.onRequestFailure(new SpiceException("could not get user data"));
				} else {
					UserParser userParser = new UserParser();
					
					// create user object
					User tmpUser = null;
					if (Config.URL_LOGIN.contains("rest/user/login")) {
						tmpUser = userParser.parseBackendUserJSON(s);
					} else {
						tmpUser = userParser.parseUserJSON(s);
					}
					
					if (tmpUser == null) {
						// something happened
						// try to parse error message
						String error = ErrorParser.parseErrorJSON(s);
						
						// errors are messages from the server that aren't good, but also not exceptions
						// so the onRequestSuccess() method will be called but with the error message parsed as
						// a string
						listener.onRequestSuccess(error);
					} else {
						// login successful, set user
						user = tmpUser;
						
						listener.onRequestSuccess(null);
					}
				}
				
			}
		});
	}
	
	public User getUser() {
		return user;
	}
	
	public boolean isLoggedIn() {
		return getUser() != null;
	}
	
	@Override
	public void onRequestFailure(SpiceException spiceException) {
		Log.e(TAG, "relogin failed: " + spiceException);
	}
	
	@Override
	public void onRequestSuccess(String s) {
		if (s != null) {
			Log.i(TAG, "relogin error: " + s);
			
			// relogin failed, user must relogin
			Intent intent = new Intent(Dratatia.getAppContext(), LoginActivity.class);
			intent.putExtra("logout", true);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			Dratatia.getAppContext().startActivity(intent);
		}
	}
	
	
	
}
