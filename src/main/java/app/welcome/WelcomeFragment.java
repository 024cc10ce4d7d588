/*
 * One page of a four-page welcome flow. The page index from the fragment's arguments, or from
 * saved state when there are none, selects a layout id into mode, and onCreateView inflates it.
 * Only the fourth page wires its enter button, whose click starts WelcomeActivity and finishes the
 * hosting activity. onSaveInstanceState writes mode under the key "Mode".
 */
package app.welcome;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import ws.cysano.im.ui.login_registe.WelcomeActivity;

import resources.LayoutIds;
import resources.ViewIds;

public class WelcomeFragment extends Fragment implements View.OnClickListener {
	public int mode;
	public Button button;

	// maps the page position (0-3) to its layout
	private void selectLayout(int page) {
		// An index outside 0–3 leaves mode unchanged, which is 0 unless it was set earlier.
		if (page == 0) {
			mode = LayoutIds.welcomePageOne;
			return;
		}
		if (page == 1) {
			mode = LayoutIds.welcomePageTwo;
			return;
		}
		if (page == 2) {
			mode = LayoutIds.welcomePageThree;
			return;
		}
		if (page == 3) {
			mode = LayoutIds.welcomePageFour;
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle args = getArguments();	
		// Arguments take precedence; saved state is read only when no arguments were set.
		if (args != null)
			//if we create this fragment for the first time
			selectLayout(args.getInt("Mode"));
		else 
		if (savedInstanceState != null){
			//we recreate this fragment from having release resources
			selectLayout(savedInstanceState.getInt("Mode"));
		}
		
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// With a null parent, the layout params on the page layout's root are not applied.
		View view = inflater.inflate(mode, null);
		if (mode == LayoutIds.welcomePageFour){
			button = (Button)view.findViewById(resources.ViewIds.enterButton);
			button.setOnClickListener(this);
		}
		
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("Mode", mode);
	}
	
	
	@Override
	public void onClick(View v) {
		if (v.getId() == resources.ViewIds.enterButton) {
			Intent intent = new Intent();
			// Finishing after the start removes the welcome screens from the back stack.
			intent.setClass(getActivity().getApplicationContext(), WelcomeActivity.class);
			startActivity(intent);
			getActivity().finish();
		}
	}
}
