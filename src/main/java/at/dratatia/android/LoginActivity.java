package at.dratatia.android;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import at.dratatia.android.Util.CommonUtils;
import at.dratatia.android.Util.Config;
import at.dratatia.android.model.UserManager;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import itpm.dratatia.me.kino.R;

/**
 * Login with email and password or with Facebook. Started with the extra "logout" it logs the
 * user out first.
 */
public class LoginActivity extends Activity {

    private EditText textEmail;
    private EditText textPassword;
    private TextView textError;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        if (getIntent().getBooleanExtra("logout", false)) {
            UserManager.getInstance().logoutUser();
        }

        textEmail = (EditText) findViewById(R.id.login_email);
        textPassword = (EditText) findViewById(R.id.login_password);
        textError = (TextView) findViewById(R.id.login_error);

        findViewById(R.id.login_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                textError.setText("");
                UserManager.getInstance().loginUser(textEmail.getText().toString(), textPassword.getText().toString(), null, new LoginListener(null));
            }
        });

        findViewById(R.id.login_facebook).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Session.openActiveSession(LoginActivity.this, true, new Session.StatusCallback() {
                    @Override
                    public void call(Session session, SessionState state, Exception exception) {
                        if (session.isOpened()) {
                            Request.newMeRequest(session, new Request.GraphUserCallback() {
                                @Override
                                public void onCompleted(GraphUser user, Response response) {
                                    if (user != null) {
                                        onFacebookUser(user);
                                    }
                                }
                            }).executeAsync();
                        }
                    }
                });
            }
        });

        findViewById(R.id.login_register).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPage(CommonUtils.getUrlForFacebookRegistration(null));
            }
        });

        findViewById(R.id.login_forgot_password).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPage(Config.URL_LOGIN_FORGOT_PW);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (Session.getActiveSession() != null) {
            Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
        }
    }

    /**
     * The signed-in Facebook user logs in by id; an id that the portal does not know opens the
     * registration page with the user's data.
     */
    void onFacebookUser(GraphUser user) {
        UserManager.getInstance().loginUser(user.getId(), new LoginListener(user));
    }

    private void openPage(String url) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    private class LoginListener implements RequestListener<String> {
        private final GraphUser facebookUser;

        LoginListener(GraphUser facebookUser) {
            this.facebookUser = facebookUser;
        }

        @Override
        public void onRequestFailure(SpiceException e) {
            textError.setText(e.getMessage());
        }

        @Override
        public void onRequestSuccess(String error) {
            if (error == null) {
                startActivity(new Intent(LoginActivity.this, MainActivity.class));
                finish();
            } else if (facebookUser != null) {
                openPage(CommonUtils.getUrlForFacebookRegistration(facebookUser));
            } else {
                textError.setText(error);
            }
        }
    }
}
