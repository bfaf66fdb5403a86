/*
 * Shows the logged-in user's settings: name, ID, favourite cinema and three notification toggles.
 * Each change is written into the User held by UserManager and sent with updateUser, whose
 * listener only logs the result. onCreateView builds the content through AboutAppOverlay, then
 * binds the views, then fills them from the user and only then registers listeners. Because of
 * that order, the initial setChecked calls reach no toggle listener and send no update. The button
 * opens UserInformationFragment on the back stack.
 */
package at.dratatia.android.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

import at.dratatia.android.BuildConfig;
import at.dratatia.android.Dratatia;
import at.dratatia.android.MainActivity;
import at.dratatia.android.Util.Config;
import at.dratatia.android.adapter.filter.CinemaSpinnerAdapter;
import at.dratatia.android.model.User;
import at.dratatia.android.model.UserManager;

import com.lornevik.aboutapp.AboutAppOverlay;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import itpm.dratatia.me.kino.R;

public class SettingFragment extends Fragment{

    private static final String TAG = SettingFragment.class.getSimpleName();
    private TextView textUsername;
    private TextView textUserID;
    private Spinner spinnerFavourCinema;
    private Button buttonBaseData;
    private CinemaSpinnerAdapter cinemaAdapter;

    private CompoundButton toggleNotificationGeneral;
    private CompoundButton toggleNotificationMail;
    private CompoundButton toggleNotificationSms;

    private TableRow smsReminderRow;

    private View settingsContainer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The content view comes from AboutAppOverlay, built from the settings layout, the
        // application ID and the gestures raw resource.
        settingsContainer = AboutAppOverlay.getOverlayContentView(getActivity(),
                R.layout.fragment_settings,
                BuildConfig.APPLICATION_ID,
                R.raw.gestures);

        bindView();
        initData();
        registerListener();
        return settingsContainer;
    }

    @Override
    public void onResume() {
        // Tracks the screen and sets the upper-cased title; the cast requires the host activity to
        // be MainActivity.
        Dratatia.trackScreen("Settings");
        String title = getResources().getString(
                R.string.menu_profile_settings).toUpperCase();
        ((MainActivity) getActivity()).setActionBarTitle(title);
        super.onResume();
    }

    private void initData() {
        User user = UserManager.getInstance().getUser();

        String username = user.getNickname();
        // A first name that is non-null and non-empty replaces the nickname; a null or empty first
        // name leaves the nickname shown.
        if (user.getFirstname()!=null && !user.getFirstname().isEmpty()) {
            username = user.getFirstname();
        }
        String userID = user.getUserId();

        textUsername.setText(username);
        textUserID.setText(userID);

        // Built without the key that QuickTicketFragment passes to its cinema adapter.
        cinemaAdapter= new CinemaSpinnerAdapter();
        spinnerFavourCinema.setAdapter(cinemaAdapter);
        spinnerFavourCinema.setSelection(cinemaAdapter.getItemPosition(user.getCenterId()));

        toggleNotificationGeneral.setChecked(user.isAboMail());
        toggleNotificationMail.setChecked(user.isReminderMail());
        toggleNotificationSms.setChecked(user.isReminderSms());

        // The SMS reminder row is always shown.
        smsReminderRow.setVisibility(View.VISIBLE);
    }

    private void registerListener() {
        spinnerFavourCinema.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                // Entries with no item are skipped; any other selection stores that cinema's
                // center ID on the user and sends an update.
                if (cinemaAdapter.getItem(position) != null) {
                    UserManager.getInstance().getUser().setCenterId(cinemaAdapter.getItem(position).getCenterId());
                    // A new listener is created for each request.
                    UserManager.getInstance().updateUser(new SettingFragment.UpdateUserListener());
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        buttonBaseData.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                // Opens UserInformationFragment with the configured user-information URL, on the
                // back stack so Back returns here.
                ft.replace(R.id.container, UserInformationFragment.newInstance(Config.URL_USER_INFORMATION));
                ft.addToBackStack(null);
                ft.commit();
            }
        });

        toggleNotificationGeneral.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean newState) {
                Log.v(TAG, "gernal notification: " + newState);
                // Each toggle change is written to the user at once and sent as its own update
                // request.
                UserManager.getInstance().getUser().setAboMail(newState);
                UserManager.getInstance().updateUser(new SettingFragment.UpdateUserListener());
            }
        });

        toggleNotificationMail.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean newState) {
                Log.v(TAG, "movie notification: " + newState);
                UserManager.getInstance().getUser().setReminderMail(newState);
                UserManager.getInstance().updateUser(new SettingFragment.UpdateUserListener());
            }
        });

        toggleNotificationSms.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean newState) {
                Log.v(TAG, "event notification: " + newState);
                UserManager.getInstance().getUser().setReminderSms(newState);
                UserManager.getInstance().updateUser(new SettingFragment.UpdateUserListener());
            }
        });
    }

    private void bindView() {
        textUsername = (TextView) settingsContainer.findViewById(R.id.textSettingsUsername);
        textUserID = (TextView) settingsContainer.findViewById(R.id.textSettingsUserID);
        spinnerFavourCinema = (Spinner) settingsContainer.findViewById(R.id.spinnerSettingsFavourCinema);
        buttonBaseData = (Button) settingsContainer.findViewById(R.id.buttonSettingsData);

        smsReminderRow = (TableRow) settingsContainer.findViewById(R.id.tablerow_sms_reminder);
        toggleNotificationGeneral = (CompoundButton) settingsContainer.findViewById(R.id.toggleNotification_general);
        toggleNotificationMail = (CompoundButton) settingsContainer.findViewById(R.id.toggleNotification_mail);
        toggleNotificationSms = (CompoundButton) settingsContainer.findViewById(R.id.toggleNotification_sms);
    }

    /**
     * Handles the result of updateUser by logging only: the local User keeps the new values even
     * when the request fails.
     */
    private final class UpdateUserListener implements RequestListener<Boolean> {

        @Override
        public void onRequestFailure(SpiceException e) {
            Log.e(TAG, "user update failed!", e);
        }

        @Override
        public void onRequestSuccess(Boolean updated) {
            Log.i(TAG, "user updated successful");
        }

    }

}
