/*
 * Shows a compact container that expands into a larger one when tapped, then shrinks back on its
 * own. Both containers come from one inflated layout, and every constructor calls init so the two
 * container fields are set before either show method can run. Tapping the small container calls
 * showBigView, which swaps visibility and cross-fades. When the big container's fade-in ends, a
 * delayed task calls showSmallView 3500 ms later, which reverses the swap.
 */
package at.dratatia.android.customviews;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import itpm.dratatia.me.kino.R;

public class SafeModeView extends RelativeLayout {

	/**
	 * Assigned in init and read by both show methods; the casts in init expect the layout ids to
	 * be a LinearLayout and a RelativeLayout.
	 */
	LinearLayout containerBig;
	RelativeLayout containerSmall;

	public SafeModeView(Context context) {
		super(context);
		init();
	}

	public SafeModeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public SafeModeView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public void init() {
		// This view is the parent of the inflated layout, so the containers become its children
		// and findViewById on this finds them.
		inflate(getContext(), R.layout.safemode_view, this);
		containerSmall = (RelativeLayout) this.findViewById(R.id.container_safemode_small);
		containerBig = (LinearLayout) this.findViewById(R.id.container_safemode_big);

		containerSmall.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				showBigView();
			}
		});
	}

	public void showBigView() {
		containerSmall.setVisibility(View.GONE);
		containerBig.setVisibility(View.VISIBLE);
		// New animation objects are loaded on each call, so the listener set below belongs only to
		// this expansion.
		Animation animIn = AnimationUtils.loadAnimation(getContext(), R.anim.abc_fade_in);
		Animation animOut = AnimationUtils.loadAnimation(getContext(), R.anim.abc_fade_out);
		containerSmall.setAnimation(animOut);
		containerBig.setAnimation(animIn);

		// Return to the small view a while after the big view has faded in
		animIn.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// The Handler binds to the looper of the thread that delivers the animation-end
				// callback, so showSmallView runs on that same thread.
				Handler handler = new Handler();
				// Each expansion schedules one return; two expansions in a row schedule two
				// returns, each 3500 ms after its own fade-in ends.
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						showSmallView();
					}
				}, 3500);
			}
		});
	}

	/**
	 * Unlike showBigView, this sets no listener, so the small state stays until the next tap.
	 */
	public void showSmallView() {
		containerSmall.setVisibility(View.VISIBLE);
		containerBig.setVisibility(View.GONE);
		Animation animIn = AnimationUtils.loadAnimation(getContext(), R.anim.abc_fade_in);
		Animation animOut = AnimationUtils.loadAnimation(getContext(), R.anim.abc_fade_out);
		containerBig.setAnimation(animOut);
		containerSmall.setAnimation(animIn);
	}
}
