/*
 * Stand-in for the AdMob ad request (see AdView): the app builds one with no options.
 */
package com.google.android.gms.ads;

public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
