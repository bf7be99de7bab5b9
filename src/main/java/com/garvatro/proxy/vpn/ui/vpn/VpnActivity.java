/*
 * Launcher activity that adds a VpnFragment, which shows the home screen, to the content view when
 * created.
 */
package com.garvatro.proxy.vpn.ui.vpn;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

/**
 * The launcher: shows the VPN home screen.
 */
public class VpnActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportFragmentManager().beginTransaction().add(android.R.id.content, new VpnFragment()).commit();
    }
}
