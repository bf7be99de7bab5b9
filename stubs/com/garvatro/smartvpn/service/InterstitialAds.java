/* Stand-in for the ad service's interstitials: shows no ads. */
package com.garvatro.smartvpn.service;

import android.app.Activity;

public class InterstitialAds {

    public static void show(Activity activity, int adUnitId, boolean afterConnect) {
    }
}
