/*
 * Drives LoginActivity through its form, its logout extra and its Facebook callback against the
 * test portal, and checks the login state that UserManager reports. Each test first starts the app
 * through AppHost, either logged out with startApp or logged in with startLoggedIn. Asynchronous
 * work is awaited with AppHost.waitUntil. tryLogin is the shared step: it fills the form, clicks,
 * and waits for one of two outcomes, after which the tests read the error text, the next started
 * activity or the portal's recorded requests and sessions.
 */
package at.dratatia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import at.dratatia.android.Util.Config;
import at.dratatia.android.model.DataStore;
import at.dratatia.android.model.UserManager;

import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;

import androidx.test.platform.app.InstrumentationRegistry;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import itpm.dratatia.me.kino.R;
import portal.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private static LoginActivity openLogin(Intent intent) {
        // Takes the activity through its lifecycle to resumed; a null intent opens the plain login
        // form.
        return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
    }

    /**
     * Returns the error text shown after the attempt; an empty string means the activity finished
     * without an error.
     */
    private static String tryLogin(LoginActivity login, String email, String password) {
        TextView error = login.findViewById(R.id.login_error);
        // The error is cleared first so that the wait below can't take an earlier attempt's
        // message for this one.
        error.setText("");
        ((EditText) login.findViewById(R.id.login_email)).setText(email);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        login.findViewById(R.id.login_button).performClick();
        // Success finishes the activity and failure sets an error text, so the wait ends on
        // whichever comes first.
        AppHost.waitUntil(() -> login.isFinishing() || error.length() > 0);
        return error.getText().toString();
    }

    @Test
    public void wrongPasswordThenRightOneLogsIn() {
        AppHost.startApp();
        LoginActivity login = openLogin(null);

        assertFalse(tryLogin(login, PortalServer.EMAIL, "wrong").isEmpty());
        assertFalse(UserManager.getInstance().isLoggedIn());

        // The same activity is reused after the failed attempt, so a retry in place has to work.
        assertEquals("", tryLogin(login, PortalServer.EMAIL, PortalServer.PASSWORD));
        assertTrue(login.isFinishing());
        // A successful login starts MainActivity next.
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Anna", UserManager.getInstance().getUser().getFirstname());
    }

    @Test
    public void credentialsTravelInTheBodyNotInTheAddress() {
        AppHost.startApp();
        assertEquals("", tryLogin(openLogin(null), PortalServer.EMAIL, PortalServer.PASSWORD));

        // Every recorded request to the login service is checked, not only the first.
        for (String request : AppHost.PORTAL.getRequests()) {
            if (request.contains("/service/login.php")) {
                assertTrue(request, request.startsWith("POST ") && request.contains("SID="));
                // The recorded text of a login request must not carry the email or password
                // fields.
                assertFalse(request, request.contains("email=") || request.contains("password="));
            }
        }
        // Without this check the loop above would pass even if no login request had been recorded.
        assertTrue(AppHost.PORTAL.getRequests().stream().anyMatch(r -> r.contains("/service/login.php")));
    }

    @Test
    public void emptyFieldWithoutStoredCredentialsIsRefused() {
        AppHost.startApp();
        LoginActivity login = openLogin(null);

        // An empty password is refused with this exact message, and the activity stays open.
        assertEquals("username or password is empty", tryLogin(login, PortalServer.EMAIL, ""));
        assertFalse(login.isFinishing());
    }

    @Test
    public void logoutExtraEndsTheSessionAndForgetsTheCredentials() {
        AppHost.startLoggedIn();
        // The id is kept before logout so the portal's record of it can be checked afterwards.
        String sessionId = DataStore.getInstance().getSessionId();

        openLogin(new Intent().putExtra("logout", true));
        // The portal maps session ids to user ids; once this session maps to an empty string, the
        // portal has ended it.
        AppHost.waitUntil(() -> "".equals(AppHost.PORTAL.getSessions().get(sessionId)));

        assertFalse(UserManager.getInstance().isLoggedIn());
        // The stored password is gone from Config's preferences, so no automatic login can reuse
        // it.
        assertNull(Config.getConfig().getString("password", null));
    }

    @Test
    public void theLogoutDialogShowsOnceWhenTheAppComesBackToIt() {
        MainActivity activity = AppHost.startLoggedIn();
        // Choosing the login entry while logged in opens the logout dialog.
        AppHost.chooseInMenu(activity, R.string.menu_profile_login);
        AppHost.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

        // the app goes to the background and comes back
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
        AppHost.waitUntil(() -> true);
        // Exactly one dialog is showing, so coming back to the activity didn't stack a second
        // logout dialog on the first.
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).count());
    }

    private static GraphUser facebookUser(String id) throws Exception {
        // A GraphUser built from JSON that holds only an id and a first name, as onFacebookUser
        // receives it.
        return GraphObject.Factory.create(new JSONObject().put("id", id).put("first_name", "Marko"), GraphUser.class);
    }

    @Test
    public void knownFacebookIdLogsInAndUnknownOneOpensRegistration() throws Exception {
        AppHost.startApp();
        LoginActivity login = openLogin(null);

        // An id the portal doesn't know.
        login.onFacebookUser(facebookUser("999"));
        AppHost.waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
        String registration = shadowOf(login).getNextStartedActivity().getDataString();
        // The unknown id leads to the registration page, with the Facebook id and first name in
        // its query.
        assertTrue(registration, registration.contains("/user/register/?fbid=999&firstname=Marko"));
        assertFalse(UserManager.getInstance().isLoggedIn());

        // An id the portal knows: this time the activity finishes with a logged-in user.
        login.onFacebookUser(facebookUser(PortalServer.FACEBOOK_ID));
        AppHost.waitUntil(login::isFinishing);
        // The logged-in user's first name matches the one in the Facebook object.
        assertEquals("Marko", UserManager.getInstance().getUser().getFirstname());
    }
}
