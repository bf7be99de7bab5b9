/* Stand-in for the ad service's banner: shows no ads. */
package com.garvatro.proxy.vpn;

import android.app.Activity;
import android.view.ViewGroup;

public class AdBanner {

    public static void attach(Activity activity, ViewGroup container) {
    }
}
