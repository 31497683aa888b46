/*
 * Checks UserActionReporter against a MockWebServer registered as the "TapAdSDK" HttpService. The
 * tests cover the report's path and JSON body, which optional fields appear only when they have a
 * value, and how a failed HTTP status reaches the stream as an IOException. Robolectric's
 * application serves as the context, so the package name, screen size and preferences come from
 * the test environment.
 */
package com.tapsdk.tapad.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;

import com.tapsdk.tapad.ContextHolder;
import com.tapsdk.tapad.HttpServiceManager;
import com.tapsdk.tapad.TapAdConfig;
import com.tapsdk.tapad.TapAdCustomController;
import com.tapsdk.tapad.UserAction;
import com.tapsdk.tapad.internal.network.HttpService;
import com.tapsdk.tapad.internal.utils.DeviceIdManager;
import com.tapsdk.tapad.model.entities.UserActionResult;

import java.io.IOException;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UserActionReporterTest {
    @Rule
    public final MockWebServer server = new MockWebServer();

    /**
     * Shared by a test's reports: setUp fixes the media id, and report() swaps in its own custom
     * controller.
     */
    private final TapAdConfig config = new TapAdConfig();

    @Before
    public void setUp() {
        // DeviceIdManager, TapOpenIdManager and InstalledPackageManager all read this context, so
        // it is set before any report.
        ContextHolder.appContext = RuntimeEnvironment.getApplication();
        // Registered again in each test because the rule gives the server a new port each time;
        // the new entry replaces the old one.
        HttpServiceManager.getInstance().registerService("TapAdSDK",
                new HttpService("http://" + server.getHostName() + ":" + server.getPort()));
        config.mMediaId = 1001;
    }

    /**
     * Sends one report with no actions, phone-state reading turned off and the given imei from the
     * controller, and returns the JSON body the server received.
     */
    private JSONObject report(String imei) throws Exception {
        config.mCustomController = new TapAdCustomController() {
            @Override
            public boolean isCanUsePhoneState() {
                return false;
            }

            @Override
            public String getDevImei() {
                return imei;
            }
        };
        // Queued before the call because blockingSingle waits for the response; an empty data
        // object is enough to parse.
        server.enqueue(new MockResponse().setBody("{\"data\":{}}"));
        new UserActionReporter().reportUserActions(new UserAction[0], config).blockingSingle();
        return new JSONObject(server.takeRequest().getBody().readUtf8());
    }

    @Test
    public void postsTheReportAndYieldsTheResponsesData() throws Exception {
        UserAction purchase = new UserAction();
        purchase.actionType = 3;
        purchase.actionTime = 1700000000L;
        purchase.amount = 600;
        purchase.winStatus = 1;
        server.enqueue(new MockResponse().setBody("{\"code\":0,\"data\":{}}"));

        // The null entry must be dropped, leaving one action in the body.
        UserActionResult result = new UserActionReporter()
                .reportUserActions(new UserAction[]{purchase, null}, config).blockingSingle();
        assertNotNull(result);

        RecordedRequest request = server.takeRequest();
        assertEquals("/user_activities/report", request.getPath());
        JSONObject body = new JSONObject(request.getBody().readUtf8());
        assertEquals(1001, body.getJSONObject("media").getLong("media_id"));
        assertEquals("com.tapsdk.tapad", body.getJSONObject("media").getJSONObject("app").getString("package_name"));
        JSONObject device = body.getJSONObject("device");
        // The id is made once and then read back, so calling getDeviceId here yields the same id
        // the report sent.
        assertEquals(DeviceIdManager.INSTANCE.getDeviceId(), device.getString("device_id"));
        assertEquals(ContextHolder.appContext.getResources().getDisplayMetrics().widthPixels, device.getInt("screen_width"));
        // With the default controller the imei key is present even though its value is empty; in
        // the next test an empty imei from getDevImei leaves the key out.
        assertEquals("", device.getString("imei"));
        JSONArray actions = body.getJSONArray("user_action");
        assertEquals(1, actions.length());
        // Comparing the whole object as a string checks the snake_case names, is_win for
        // winStatus, and the key order.
        assertEquals("{\"action_type\":3,\"action_time\":1700000000,\"amount\":600,\"is_win\":1}", actions.get(0).toString());
    }

    @Test
    public void sendsTheOptionalFieldsOnlyWhenThereAreSome() throws Exception {
        // First report: every optional source has a value, so channel, imei, tap_open_id and
        // installed_package all appear.
        config.gameChannel = "taptap";
        SharedPreferences preferences = ContextHolder.appContext.getSharedPreferences("tapad_sdk", Context.MODE_PRIVATE);
        // commit writes synchronously, so the report reads the new value.
        preferences.edit().putString("tap_open_id", "open-1").commit();
        JSONObject body = report("864");
        assertEquals("taptap", body.getJSONObject("media").getJSONObject("app").getString("channel"));
        JSONObject device = body.getJSONObject("device");
        assertEquals("864", device.getString("imei"));
        assertEquals("open-1", device.getString("tap_open_id"));
        // Only this app's own package is installed here, sent as the string form of a one-element
        // list.
        assertEquals("[com.tapsdk.tapad]", device.getString("installed_package"));

        // Second report: an empty channel, no open id, no installed packages and an empty imei,
        // each of which must leave its key out.
        config.gameChannel = "";
        preferences.edit().remove("tap_open_id").commit();
        // Removing the app's own package leaves the installed list empty.
        shadowOf(ContextHolder.appContext.getPackageManager()).removePackage("com.tapsdk.tapad");
        body = report("");
        assertFalse(body.getJSONObject("media").getJSONObject("app").has("channel"));
        device = body.getJSONObject("device");
        assertFalse(device.has("imei"));
        assertFalse(device.has("tap_open_id"));
        assertFalse(device.has("installed_package"));
    }

    @Test
    public void aFailedResponseIsAnErrorOnTheStream() {
        server.enqueue(new MockResponse().setResponseCode(500));
        // A 500 makes HttpService throw IOException inside subscribe, and Observable.create passes
        // that on to onError.
        new UserActionReporter().reportUserActions(new UserAction[0], config).test().assertError(IOException.class);
    }
}
