package com.google.android.gms.ads;

/**
 * Stand-in for Google Mobile Ads, which no registry here serves: why a load found no ad.
 */
public class LoadAdError extends AdError {

    /** What every load gets here: with no ad server to ask, no ad is ever filled. */
    public static final String NO_FILL = "No fill: no ad server in this build";

    public LoadAdError(String message) {
        super(message);
    }
}
