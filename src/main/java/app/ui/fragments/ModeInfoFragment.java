/*
 * Shows one of two feature pages, choosing its image, title and detail text from a mode number.
 * The creator passes 4 or 5 as the "Mode" argument, and setMode turns that into an image resource
 * ID held in mode. onCreateView uses that ID both as the image and to pick the texts, and
 * onSaveInstanceState stores the ID for recreation.
 */
package app.ui.fragments;

import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.resources.ResourceIds;
import app.resources.ResourceIds2;
import app.resources.ResourceIds3;
import app.resources.ResourceIdsGroupG;

public class ModeInfoFragment extends Fragment {

    public ImageView mImage;
    public TextView mTitle;
    public TextView mDetail;
    /**
     * Holds a drawable resource ID, not the mode number; the default selects the page-4 content.
     */
    public int mode = ResourceIds.featurePage4Image;
    public int screenSize;

    /**
     * Values other than 4 or 5 leave mode unchanged.
     */
    public final void setMode(int mode) {
        switch (mode) {
            case 4:
                this.mode = ResourceIds.featurePage4Image;
                break;
            case 5:
                this.mode = ResourceIds.featurePage5Image;
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();
        Display d = getActivity().getWindowManager().getDefaultDisplay();
        int screenHeight = d.getHeight();
        int screenWidth = d.getWidth();
        screenSize = screenHeight > screenWidth ? screenWidth : screenHeight;

        // Arguments take priority over saved state. The saved value is already a resource ID, so
        // it is assigned directly instead of going through setMode.
        if (arguments != null) {
            int mode = arguments.getInt("Mode");
            setMode(mode);
        } else if (savedInstanceState != null) {
            this.mode = savedInstanceState.getInt("Mode", this.mode);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(ResourceIdsGroupG.modeInfoLayout, null);
        mImage = (ImageView) view.findViewById(ResourceIds2.featureImage);
        mTitle = (TextView) view.findViewById(ResourceIds2.titleText);
        mDetail = (TextView) view.findViewById(ResourceIds2.detailText);

        ViewGroup.LayoutParams linearParams;
        linearParams = mImage.getLayoutParams();
        int mWidth = screenSize - 8;
        // Width is the shorter screen side minus 8, and height is 355/461 of that width, truncated
        // to an int.
        double mHeight = mWidth * 355 / 461.0f;
        linearParams.width = mWidth;
        linearParams.height = (int) mHeight;
        mImage.setLayoutParams(linearParams);

        mImage.setImageResource(mode);

        // If mode matches neither ID, the texts keep whatever the layout defines.
        if (mode == ResourceIds.featurePage4Image) {
            mTitle.setText(ResourceIds3.featurePage4Title);
            mDetail.setText(ResourceIds3.featurePage4Detail);
        } else if (mode == ResourceIds.featurePage5Image) {
            mTitle.setText(ResourceIds3.featurePage5Title);
            mDetail.setText(ResourceIds3.featurePage5Detail);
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
}
