/*
 * Robolectric tests of the VPN home screen that start VpnActivity through AppHost and click its
 * views. They check texts, toasts, preferences and the tunnel held in OpenVPNService.tunnel, where
 * null means no connection. Before each test, newProcess clears the ServerManager singleton and
 * the connection state and points the data source back at stubs/firestore.json. Tests change the
 * data through the firestore.data system property, either with data() or by naming missing.json,
 * with which loading fails in these tests. AppHost.settle follows each step so background tasks
 * and posted work finish before asserting.
 */
package com.garvatro.proxy.vpn.ui.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garvatro.proxy.vpn.ActivitySetting;
import com.garvatro.proxy.vpn.R;
import com.garvatro.proxy.vpn.ServerManager;
import com.garvatro.smartvpn.ProxyBrowserActivity;
import com.garvatro.smartvpn.activity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;

import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.VpnStatus;

@RunWith(RobolectricTestRunner.class)
public class VpnFragmentTest {

    /**
     * The app's default preferences, the same store that MainActivity and ServerStatusManager use.
     */
    private SharedPreferences prefs;

    @Before
    public void newProcess() throws Exception {
        // The name must match ServerManager's private instance field. Nulling it makes the next
        // getInstance build a manager with no configs, as after a fresh start.
        Field manager = ServerManager.class.getDeclaredField("instance");
        manager.setAccessible(true);
        manager.set(null, null);
        OpenVPNService.tunnel = null;
        // Clears the tunnel and the connection state so each test starts disconnected.
        VpnStatus.updateStateString("NOPROCESS", "", 0, VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED);
        // Tests that need other data override this after it runs.
        System.setProperty("firestore.data", "stubs/firestore.json");
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Points the database at a copy of the data with each match of the pattern replaced. */
    private static void data(String pattern, String replacement) throws Exception {
        // Works on a temporary copy, so the stub file itself stays untouched; replaceAll treats
        // the pattern as a regular expression.
        File file = File.createTempFile("firestore", ".json");
        String json = new String(Files.readAllBytes(Paths.get("stubs/firestore.json")), "UTF-8");
        Files.write(file.toPath(), json.replaceAll(pattern, replacement).getBytes("UTF-8"));
        System.setProperty("firestore.data", file.getPath());
    }

    private static void click(VpnActivity activity, int id) throws Exception {
        // Settling after the click lets background tasks and posted main-thread work finish before
        // the caller asserts.
        activity.findViewById(id).performClick();
        AppHost.settle();
    }

    /**
     * Takes any Activity so it also serves the browser activity.
     */
    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void startShowsBestConnectionFreeDataAndConnect() throws Exception {
        // With no preferences set, the start shows the best connection, a full free quota and a
        // disconnected button.
        VpnActivity activity = AppHost.start().get();
        assertEquals("United States", text(activity, R.id.country_name));
        assertEquals("Best Connection", text(activity, R.id.best_connection_txt));
        assertEquals("Free data left: 1.00 GB", text(activity, R.id.usage));
        assertEquals("Resets in 30 days", text(activity, R.id.reset));
        assertEquals("Connect", text(activity, R.id.connect_disconnect));
    }

    @Test
    public void startShowsTheConfiguredRegion() throws Exception {
        // A stored region value of JP must be shown by its country name.
        prefs.edit().putString("default_region_to_connect", "JP").apply();
        VpnActivity activity = AppHost.start().get();
        assertEquals("Japan", text(activity, R.id.best_connection_txt));
    }

    @Test
    public void premiumServerFetchesItsConfigByResolvedIp() throws Exception {
        prefs.edit().putString("default_region_to_connect", "NL").apply();
        ActivityController<VpnActivity> controller = AppHost.start();
        click(controller.get(), R.id.btn_connect);
        assertEquals("127.0.0.1", OpenVPNService.tunnel.host);

        // This click disconnects. With the data source gone, a new connect can no longer get the
        // config, so no tunnel is made and the loading error shows.
        click(controller.get(), R.id.btn_connect);
        System.setProperty("firestore.data", "missing.json");
        controller.pause().resume();
        click(controller.get(), R.id.btn_connect);
        assertNull(OpenVPNService.tunnel);
        assertEquals(controller.get().getString(R.string.server_error_loading_profile), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutServersConnectPickerAndBrowserFail() throws Exception {
        // The dotall pattern spans the whole stub, so no servers load.
        data("(?s).*", "{}");
        VpnActivity activity = AppHost.start().get();
        click(activity, R.id.btn_connect);
        assertEquals("Failed to get available vpn server", ShadowToast.getTextOfLatestToast());
        // Clearing toasts makes sure the next assertion sees the picker's own toast, not the one
        // left by connect.
        ShadowToast.reset();
        click(activity, R.id.select_server_layout);
        assertEquals("Failed to get available vpn server", ShadowToast.getTextOfLatestToast());
        click(activity, R.id.proxy_search);
        // No browser starts without a server.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNull(OpenVPNService.tunnel);

        // Restoring the data lets the next connect succeed, so a failed load is tried again.
        System.setProperty("firestore.data", "stubs/firestore.json");
        click(activity, R.id.btn_connect);
        assertEquals("127.0.0.12", OpenVPNService.tunnel.host);
    }

    @Test
    public void serverCacheSurvivesRestartAndFillsTheServerList() throws Exception {
        // The first run writes the cache, and newProcess then forgets the loaded servers.
        // missing.json is set afterwards because newProcess resets the data property.
        AppHost.start().pause().stop().destroy();
        newProcess();
        System.setProperty("firestore.data", "missing.json");
        VpnActivity activity = AppHost.start().get();
        click(activity, R.id.btn_countries);
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        MainActivity list = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // All five rows must come from the cache file, since nothing loads from the data source
        // now.
        assertEquals(5, list.getListView().getCount());
    }

    @Test
    public void connectThenDisconnect() throws Exception {
        VpnActivity activity = AppHost.start().get();
        click(activity, R.id.btn_connect);
        assertEquals("Disconnect", text(activity, R.id.connect_disconnect));
        assertEquals(activity.getColor(R.color.primary_connected), ((TextView) activity.findViewById(R.id.connect_disconnect)).getCurrentTextColor());
        assertEquals("United States", OpenVPNService.tunnel.mName);
        assertEquals("127.0.0.12", OpenVPNService.tunnel.host);
        assertEquals("udp", OpenVPNService.tunnel.protocol);

        // Tapping the connect area while connected disconnects.
        click(activity, R.id.connect_layout);
        assertNull(OpenVPNService.tunnel);
        assertEquals("Connect", text(activity, R.id.connect_vpn_txt));

        // A non-null prepare result means consent is still needed, so connect opens the consent
        // screen. Answering it with RESULT_CANCELED must hide the wheel and leave the button at
        // Connect.
        ShadowVpnService.setPrepareResult(new Intent()); // the user declines the VPN
        click(activity, R.id.btn_connect);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(View.GONE, activity.findViewById(R.id.connecting_wheel).getVisibility());
        assertEquals("Connect", text(activity, R.id.connect_disconnect));
    }

    @Test
    public void tcpPreferenceOrSilentUdpServerTakesTheFallbackConfig() throws Exception {
        prefs.edit().putBoolean("useTcpProtocol", true).apply();
        ActivityController<VpnActivity> controller = AppHost.start();
        click(controller.get(), R.id.btn_connect);
        assertEquals("tcp", OpenVPNService.tunnel.protocol);

        // This click disconnects before the UDP check is made to fail.
        click(controller.get(), R.id.btn_connect);
        prefs.edit().putBoolean("useTcpProtocol", false).apply();
        // AppHost runs the UDP responder only on 41194. Moving that number in the data to 41195
        // leaves the check unanswered, so connect falls back to TCP even with the preference off.
        data("41194", "41195");
        controller.pause().resume();
        AppHost.settle();
        click(controller.get(), R.id.btn_connect);
        assertEquals("tcp", OpenVPNService.tunnel.protocol);
    }

    @Test
    public void configThatCannotBeParsedLeavesNoTunnel() throws Exception {
        String broken = Base64.getEncoder().encodeToString("remote 127.0.0.9\n<ca>\nno end\n".getBytes());
        // The pattern skips configData values that start with p, so premium markers stay in place.
        // Every other server gets a config whose ca block never ends.
        data("\"configData\": \"[^p][^\"]*\"", "\"configData\": \"" + broken + "\"");
        VpnActivity activity = AppHost.start().get();
        click(activity, R.id.btn_connect);
        assertNull(OpenVPNService.tunnel);
        assertEquals(activity.getString(R.string.server_error_loading_profile), ShadowToast.getTextOfLatestToast());
        assertEquals("Connect", text(activity, R.id.connect_disconnect));
    }

    @Test
    public void freeLimitShowsUnpaidPurchasePromptAndConnectsNothing() throws Exception {
        prefs.edit().putInt("free_connection_counter", 5).apply();
        VpnActivity activity = AppHost.start().get();
        click(activity, R.id.btn_connect);
        // Pressing the positive button tries the purchase; its failure must leave the flag false
        // and connect nothing.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.settle();
        assertEquals("The purchase was not completed", ShadowToast.getTextOfLatestToast());
        assertFalse(prefs.getBoolean("user_payed_for_subscription", false));
        assertNull(OpenVPNService.tunnel);

        // Dialogs are reset so the later check can only see a new dialog.
        ShadowAlertDialog.reset();
        // With the counter back at zero, the 30-day total alone must bring the prompt back.
        prefs.edit().putInt("free_connection_counter", 0).putLong("total_30_days_service", OpenVPNService.c + 1).apply();
        click(activity, R.id.btn_connect);
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(OpenVPNService.tunnel);
    }

    @Test
    public void connectAutomaticConnectsOnStart() throws Exception {
        // The preference is set before start, so the connect must happen during start-up.
        prefs.edit().putBoolean("connect automatic", true).apply();
        VpnActivity activity = AppHost.start().get();
        assertNotNull(OpenVPNService.tunnel);
        assertEquals("Disconnect", text(activity, R.id.connect_disconnect));
    }

    @Test
    public void usageFollowsItsPreferencesAndHidesOncePaid() throws Exception {
        VpnActivity activity = AppHost.start().get();
        // 256L << 20 is 256 MiB. With both counts at that value the text reads 512.00 MB, half of
        // the 1.00 GB shown at start.
        prefs.edit().putLong("total_30_days_service", 256L << 20).putLong("total_current_session_service", 256L << 20).apply();
        AppHost.settle();
        assertEquals("Free data left: 512.00 MB", text(activity, R.id.usage));

        // Settling lets the preference change reach the screen before the hidden views are
        // checked.
        prefs.edit().putBoolean("user_payed_for_subscription", true).apply();
        AppHost.settle();
        assertEquals(View.GONE, activity.findViewById(R.id.purchase).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.usage).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.reset).getVisibility());
    }

    @Test
    public void pickerListsServersWithinLimitAndReconnectsToTheChoice() throws Exception {
        VpnActivity activity = AppHost.start().get();
        click(activity, R.id.btn_connect);
        click(activity, R.id.select_server_layout);
        // Five rows: the Best Connection head row and the servers after it, with Japan at position
        // 3.
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_list);
        assertEquals(5, list.getCount());
        assertEquals("Best Connection", list.getItemAtPosition(0).toString());
        assertEquals("Japan", list.getItemAtPosition(3).toString());
        // The dialog's click listener uses only the position, so a null view is enough.
        list.performItemClick(null, 3, 3);
        AppHost.settle();
        // The choice is saved as the region JP, and the tunnel moves to Japan's server.
        assertEquals("JP", prefs.getString("default_region_to_connect", null));
        assertEquals("Japan", text(activity, R.id.country_name));
        assertEquals("127.0.0.31", OpenVPNService.tunnel.host);
    }

    @Test
    public void serverListChoiceConnectsAndStaysOnResume() throws Exception {
        ActivityController<VpnActivity> controller = AppHost.start();
        click(controller.get(), R.id.btn_countries);
        Intent intent = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        MainActivity list = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        list.getListView().performItemClick(null, 3, 3);
        // The result is handed back by hand, as the system would do after MainActivity finishes.
        shadowOf(controller.get()).receiveResult(intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        AppHost.settle();
        assertEquals("127.0.0.31", OpenVPNService.tunnel.host);

        // A resume must keep the list choice rather than fall back to the best connection.
        controller.pause().resume();
        AppHost.settle();
        assertEquals("Japan", text(controller.get(), R.id.country_name));
        assertEquals("127.0.0.31", OpenVPNService.tunnel.host);
    }

    @Test
    public void regionChangedInSettingsReconnectsOnResume() throws Exception {
        ActivityController<VpnActivity> controller = AppHost.start();
        click(controller.get(), R.id.btn_connect);
        click(controller.get(), R.id.btn_settings);
        Intent intent = shadowOf(controller.get()).getNextStartedActivity();
        ActivitySetting settings = Robolectric.buildActivity(ActivitySetting.class, intent).setup().get();
        ListPreference region = (ListPreference) settings.findPreference("default_region_to_connect");
        // Settings entries follow the picker's order, with Best Connection first, so Japan is
        // again index 3.
        assertEquals("Japan", region.getEntries()[3]);
        // setValueIndex writes the region preference, and the resume then applies it.
        region.setValueIndex(3);
        controller.pause().resume();
        AppHost.settle();
        assertEquals("127.0.0.31", OpenVPNService.tunnel.host);
    }

    @Test
    public void browserShowsTheServerAndLoadsTheTypedAddress() throws Exception {
        VpnActivity activity = AppHost.start().get();
        click(activity, R.id.proxy_search);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        ProxyBrowserActivity browser = Robolectric.buildActivity(ProxyBrowserActivity.class, intent).setup().get();
        assertEquals("United States (127.0.0.12)", text(browser, R.id.proxy_server));
        EditText address = browser.findViewById(R.id.proxy_address);
        address.setText("127.0.0.1:8080");
        address.onEditorAction(EditorInfo.IME_ACTION_GO);
        assertEquals("http://127.0.0.1:8080", shadowOf((WebView) browser.findViewById(R.id.proxy_web)).getLastLoadedUrl());
    }
}
