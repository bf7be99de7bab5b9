/*
 * Shows a single-choice list of servers headed by a "Best Connection" row and checks the currently
 * selected server. A tap passes the chosen row to the listener and closes the dialog. The head row
 * carries the country name of the config that RegionResolver picks as best, or null when there are
 * no configs.
 */
package com.garvatro.proxy.vpn.tools;

import android.app.Dialog;
import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garvatro.proxy.vpn.R;
import com.garvatro.proxy.vpn.appstat.pojos.VpnConfigurationPojo;
import com.garvatro.proxy.vpn.region.RegionResolver;
import com.garvatro.smartvpn.model.VpnServer;

import java.util.ArrayList;

/**
 * Lets the user pick "Best Connection" or one of the given servers.
 */
public class ServerListDialog extends Dialog {

    public interface ServerSelectListener {
        void onServerSelected(VpnServer server);
    }

    private ServerSelectListener listener;

    public ServerListDialog(Context context, ArrayList<VpnServer> servers, VpnServer selected) {
        super(context);
        setContentView(R.layout.dialog_server_list);
        VpnConfigurationPojo best = RegionResolver.getInstance(context).findDefaultConfig(context);
        ArrayList<VpnServer> rows = new ArrayList<>();
        rows.add(new VpnServer(null, null, null, "Best Connection", best == null ? null : best.getCountryName(), null, null, null));
        rows.addAll(servers);
        ListView list = findViewById(R.id.dialog_list);
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        list.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_single_choice, rows));
        // Starts at 1 because the head row has no IP. A selected "Best Connection" server has a
        // null IP, so no row gets checked.
        for (int i = 1; i < rows.size(); i++) {
            if (rows.get(i).getIp().equals(selected.getIp())) {
                list.setItemChecked(i, true);
            }
        }
        // setOnServerSelectedListener must be called before the user taps a row. Position 0 hands
        // over the head row, whose only set fields are region and country.
        list.setOnItemClickListener((parent, view, position, id) -> {
            listener.onServerSelected(rows.get(position));
            dismiss();
        });
    }

    public void setOnServerSelectedListener(ServerSelectListener listener) {
        this.listener = listener;
    }

    public ImageView getIconView() {
        return findViewById(R.id.dialog_icon);
    }

    public TextView getTitleView() {
        return findViewById(R.id.dialog_title);
    }
}
