/*
 * An empty fragment whose onResume only calls the superclass version.
 */
package at.dratatia.android.fragment;

import android.support.v4.app.Fragment;

public class RegisterFragment extends Fragment {

	@Override
	public void onResume() {
		super.onResume();
	}
}
