/*
 * Shows Program showtimes sorted by date-time, each with time, date, plan, technology, version and
 * a ticket icon. The icon's colour combines a per-program status map with a safe-mode level and a
 * no-ticketing flag. The constructor requests those two values from SafeModeManager; when they
 * arrive they are stored in fields and notifyDataSetChanged rebinds the rows. getView then picks
 * either a click listener that passes the program and center ids to the callback, or one that only
 * flashes the row red.
 */
package at.dratatia.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import at.dratatia.android.Util.CommonUtils;
import at.dratatia.android.listener.IOnMovieActionListener;
import at.dratatia.android.model.Program;
import at.dratatia.android.model.ProgramStatusResult;
import at.dratatia.android.model.SafeMode;
import at.dratatia.android.model.SafeModeManager;
import at.dratatia.android.model.SafeModeTicketingListener;

import itpm.dratatia.me.kino.R;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class GridAdapter extends BaseAdapter {

	private List<Program> programs;
	private ProgramStatusResult programStatus;
	private boolean shouldShowDate;
	private IOnMovieActionListener callback;
	private Context context;

	/**
	 * Written during each getView call and read at its end to pick the click behaviour; it carries
	 * nothing meaningful from one row to the next.
	 */
	boolean isProgramAvailable = false;

	/**
	 * Defaults used until SafeModeManager delivers values through the listener below.
	 */
	private SafeMode mSafeMode = SafeMode.DISABLED;
	private boolean mNoTicketing = false;


	public GridAdapter(Context context, List<Program> programs, ProgramStatusResult programStatus, boolean shouldShowdate, IOnMovieActionListener callback) {
		this.context = context;
		// Sorts the caller's list in place by ascending getDateTime, so the caller sees the new
		// order as well.
		Collections.sort(programs, new Comparator<Program>(){
			public int compare(Program f1, Program f2)
			{
				return f1.getDateTime().compareTo(f2.getDateTime());
			} });
		this.programs = programs;
		this.programStatus = programStatus;
		this.shouldShowDate = shouldShowdate;
		this.callback = callback;
		updateSafeModeNoTicketing();

	}

	/**
	 * Each delivered result overwrites both fields and triggers a rebind, so visible rows pick up
	 * new icons and click listeners.
	 */
	private void updateSafeModeNoTicketing() {
		SafeModeManager.getInstance().getSafeModeNoTicketing(new SafeModeTicketingListener() {
			@Override
			public void onDataReceived(SafeMode safeMode, boolean noTicketing) {
				mSafeMode = safeMode;
				mNoTicketing = noTicketing;

				notifyDataSetChanged();
			}
		});
	}

	@Override
	public int getCount() {
		return programs.size();
	}

	@Override
	public Object getItem(int position) {
		return programs.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Returns the program's event id, not its program id.
		return programs.get(position).getEventId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ProgramHolder holder;
		final Program program = programs.get(position);

		if(convertView == null) {
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.layout_movielist_item_expandable_child_item, null);
			holder = new ProgramHolder();
			holder.textTime = (TextView)convertView.findViewById(R.id.textMovieProgramTime);
			holder.textDate = (TextView)convertView.findViewById(R.id.textMovieProgramDate);
			holder.textLocation = (TextView)convertView.findViewById(R.id.textMovieProgramLocation);
			holder.textTechnology = (TextView)convertView.findViewById(R.id.textMovieProgramTechnology);
			holder.textVersion = (TextView)convertView.findViewById(R.id.textMovieProgramVersion);
			holder.imageTicket = (ImageView)convertView.findViewById(R.id.imageMovieProgramIcon);

			convertView.setTag(holder);
		}
		else {
			holder = (ProgramHolder) convertView.getTag();
		}

		program.getProgramId();
		if (program != null)
		{
			holder.textTime.setText(CommonUtils.getTimeString(program.getDateTime()));
			holder.textDate.setText(CommonUtils.getDateStringForUI(program.getDateTime()));
			if (shouldShowDate)
				holder.textDate.setVisibility(View.VISIBLE);
			holder.textLocation.setText(program.getPlan());
			String technology = program.getTechnology();

			holder.textTechnology.setText(technology);

			String textVersion = program.getOriginalVersionType();

			if (textVersion != null && !textVersion.isEmpty()) {
				holder.textVersion.setText(textVersion);
				holder.textVersion.setVisibility( View.VISIBLE);
			} else {
				holder.textVersion.setVisibility(View.INVISIBLE);
			}

			// The field is shared by all rows and, like the recycled row's ticket icon, must be reset
			// before each row is evaluated.
			isProgramAvailable = false;
			holder.imageTicket.setImageDrawable(null);

			// Programs missing from the status map get no icon, stay unavailable and receive the
			// flashing listener below.
			if(programStatus != null && programStatus.getStatus() != null && programStatus.getStatus().containsKey(program.getProgramId())) {
				// This listener survives only if the checks below leave the program available;
				// otherwise it is replaced further down.
				convertView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						callback.onClickProgram(program.getProgramId(), program.getCenterId());
					}
				});
				String status = programStatus.getStatus().get(program.getProgramId());
				// Example: status "green" with level 3 allowed and ticketing on gives a green icon
				// and keeps the callback listener; "orange" works the same way with an orange
				// icon.
				if (status.equals("green") && mSafeMode.isAllowedForLevel(context, SafeMode.LEVEL_3) && !mNoTicketing) {
					holder.imageTicket.setImageResource(R.drawable.ic_ticket_green);
					isProgramAvailable = true;
				}

				if (status.equals("orange") && mSafeMode.isAllowedForLevel(context, SafeMode.LEVEL_3) && !mNoTicketing) {
					holder.imageTicket.setImageResource(R.drawable.ic_ticket_orange);
					isProgramAvailable = true;
				}

				// These checks run after the colour checks and override them: a red status, a safe
				// mode not allowed at level 3, or disabled ticketing each force the red icon and
				// mark the program unavailable.
				if (status.equals("red")) {
					holder.imageTicket.setImageResource(R.drawable.ic_ticket_red);
					isProgramAvailable = false;
				}

				if (mSafeMode != null && !mSafeMode.isAllowedForLevel(context, SafeMode.LEVEL_3)) {
					holder.imageTicket.setImageResource(R.drawable.ic_ticket_red);
					isProgramAvailable = false;
				}

				// Example: "orange" with mNoTicketing true skips the orange branch, lands here
				// with a red icon, and the row then only flashes when clicked.
				if (mNoTicketing) {
					holder.imageTicket.setImageResource(R.drawable.ic_ticket_red);
					isProgramAvailable = false;
				}
			}

			// Replaces any listener set above, including one left on a recycled row, so
			// unavailable programs give visual feedback only.
			if(!isProgramAvailable) {
				convertView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View view) {

						// Fades alpha from 0 to 1 over 100 ms after a 20 ms delay; the row is red
						// from the start of the animation to its end, then transparent again.
						Animation anim = new AlphaAnimation(0.0f, 1.0f);
						anim.setAnimationListener(new Animation.AnimationListener() {

							@Override
							public void onAnimationStart(Animation animation) {
								view.setBackgroundColor(view.getContext().getResources().getColor(R.color.dratatia_red));
							}
							@Override
							public void onAnimationRepeat(Animation animation) {
							}
							@Override
							public void onAnimationEnd(Animation animation) {
								view.setBackgroundColor(view.getContext().getResources().getColor(android.R.color.transparent));
							}
						});
						anim.setDuration(100); //You can manage the time of the blink with this parameter
						anim.setStartOffset(20);
						anim.setRepeatMode(Animation.REVERSE);
						view.startAnimation(anim);
					}
				});
			}
		}
		return convertView;
	}
	/**
	 * Child views cached in each row's tag so getView looks them up only once per inflated row.
	 */
	private static class ProgramHolder {
		TextView textTime;
		TextView textDate;
		TextView textLocation;
		TextView textTechnology;
		TextView textVersion;
		ImageView imageTicket;
	}
}
