package com.garvatro.smartvpn.activity;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.garvatro.smartvpn.data.ServerCache;
import com.garvatro.smartvpn.model.VpnServer;

/**
 * The list of the cached servers; a tap returns the server to connect to.
 */
public class MainActivity extends ListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ServerCache(this).getServers()));
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        VpnServer server = (VpnServer) list.getItemAtPosition(position);
        // Saved as the picker does, so the home screen keeps this server when it resumes.
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putString("default_region_to_connect", server.getRegionName()).apply();
        setResult(RESULT_OK, new Intent().putExtra("server_selection", server));
        finish();
    }
}
