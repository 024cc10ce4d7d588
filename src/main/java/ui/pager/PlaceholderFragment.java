/*
 * Fragment that only inflates the placeholder layout; create gives it an empty arguments bundle,
 * and onCreate just defers to the base class.
 */
package ui.pager;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.dialog2.BaseFragment;
import resources.Layouts;

/**
 * Placeholder page for pager positions past the fixed pages.
 */
public class PlaceholderFragment extends BaseFragment {
    public static PlaceholderFragment create() {
        Bundle args = new Bundle();
        PlaceholderFragment fragment = new PlaceholderFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // False leaves the attaching to the fragment machinery, which adds the view to the
        // container itself.
        return inflater.inflate(Layouts.fragment_placeholder, container, false);
    }
}
