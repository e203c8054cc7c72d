/*
 * Hosts a banner ad in its own LinearLayout and passes the host's lifecycle on to it. onCreateView
 * supplies the container, onActivityCreated creates the AdView only when the container is not
 * GONE, and onPause, onResume and onDestroy pause, resume and tear it down when it exists. Inside
 * MainActivity the AdView is still created but gets no unit id and no request, and it is not added
 * to the container.
 */
package com.prirotia.applock.activities.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.prirotia.applock.R;
import com.prirotia.applock.activities.MainActivity;

/**
 * Defines behaviour of ad banner fragment
 */
public class AdFragment extends Fragment {
    private LinearLayout adContainer;
    private AdView adView;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // adContainer is set in onCreateView, which runs before onActivityCreated. A GONE
        // container leaves adView null, so the lifecycle methods below skip it.
        if (adContainer.getVisibility() != View.GONE) {
            adView = new AdView(getActivity());
            adView.setAdSize(AdSize.SMART_BANNER);

            if(!(getActivity() instanceof MainActivity)){
                adView.setAdUnitId(getString(R.string.adunit_id));
                AdRequest adRequest = new AdRequest.Builder().build();
                adView.loadAd(adRequest);
                adContainer.addView(adView);
            }
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        adContainer = (LinearLayout) inflater.inflate(R.layout.fragment_ads, container, false);
        return adContainer;
    }

    @Override
    public void onDestroy() {
        if (adView != null) {
            adView.pause();
            adView.setAdListener(null);
            // The ad view is detached from its container before it is destroyed.
            adContainer.removeAllViews();
            adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adView != null)
            adView.resume();
    }
}
