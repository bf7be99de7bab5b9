/*
 * Shows the server passed in the "server_selection" extra and loads typed addresses into a WebView
 * when the keyboard's Go action is pressed. The caller must put a VpnServer under that key.
 */
package com.garvatro.smartvpn;

import android.app.Activity;
import android.os.Bundle;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.garvatro.proxy.vpn.R;
import com.garvatro.smartvpn.model.VpnServer;

/**
 * A browser showing the selected server; it loads the address typed into its field.
 */
public class ProxyBrowserActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_proxy_browser);
        VpnServer server = (VpnServer) getIntent().getSerializableExtra("server_selection");
        TextView serverText = findViewById(R.id.proxy_server);
        serverText.setText(server.getCountryName() + " (" + server.getIp() + ")");
        WebView web = findViewById(R.id.proxy_web);
        EditText address = findViewById(R.id.proxy_address);
        address.setOnEditorActionListener((view, actionId, event) -> {
            // Other editor actions return false, so their default handling still runs.
            if (actionId != EditorInfo.IME_ACTION_GO) {
                return false;
            }
            String url = address.getText().toString().trim();
            web.loadUrl(url.contains("://") ? url : "http://" + url);
            return true;
        });
    }
}
