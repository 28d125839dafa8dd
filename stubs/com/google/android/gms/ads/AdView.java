/*
 * Stand-in for the AdMob banner, which no registry here serves: it inflates from a layout like the
 * real view, reaches no ad server, and so reports every load to its listener as failed.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

    /** The error code of a load that could not reach the network. */
    private static final int ERROR_CODE_NETWORK_ERROR = 2;

    private AdListener adListener;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest adRequest) {
        adListener.onAdFailedToLoad(ERROR_CODE_NETWORK_ERROR);
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
    }
}
