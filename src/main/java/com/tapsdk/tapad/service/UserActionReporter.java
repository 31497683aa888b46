/*
 * Builds a JSON report of user actions together with media, app and device details, and posts it
 * to the ad service's user activity endpoint. The single method collects values from TapAdConfig,
 * DeviceUtils and several singletons, assembles the body, then maps the response to its data
 * payload. A JSONException stops the building, and the body is still posted with the fields added
 * before it.
 */
package com.tapsdk.tapad.service;

import io.reactivex.Observable;
import io.reactivex.functions.Function;

import com.tapsdk.tapad.ContextHolder;
import com.tapsdk.tapad.HttpServiceManager;
import com.tapsdk.tapad.TapAdConfig;
import com.tapsdk.tapad.UserAction;
import com.tapsdk.tapad.internal.network.BaseResponse;
import com.tapsdk.tapad.internal.network.HttpService;
import com.tapsdk.tapad.internal.network.parse.ResponseType;
import com.tapsdk.tapad.internal.utils.DeviceIdManager;
import com.tapsdk.tapad.internal.utils.DeviceUtils;
import com.tapsdk.tapad.model.entities.UserActionResult;

import java.util.Arrays;
import java.util.HashMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserActionReporter {

    public Observable<UserActionResult> reportUserActions(UserAction[] userActions, TapAdConfig tapAdConfig) {
        // Uses the HTTP service registered under the name "TapAdSDK" in HttpServiceManager.
        HttpService service = HttpServiceManager.getInstance().getService("TapAdSDK");
        JSONObject json = new JSONObject();
        try {
            // api_version
            json.put("api_version", "1");
            // media
            JSONObject media = new JSONObject();
            media.put("media_id", tapAdConfig.mMediaId);
            // request_id
            json.put("request_id", UUID.randomUUID());
            // media -> app
            JSONObject app = new JSONObject();
            app.put("package_name", DeviceUtils.getPackageName(ContextHolder.appContext));
            app.put("app_version", DeviceUtils.getAppVersion(ContextHolder.appContext));
            // The channel is sent only when it is non-null and non-empty.
            if (tapAdConfig.gameChannel != null && tapAdConfig.gameChannel.length() > 0) {
                app.put("channel", tapAdConfig.gameChannel);
            }
            media.put("app", app);

            json.put("media", media);
            // device
            JSONObject device = new JSONObject();
            // os_type is fixed at 1 for every report from this code.
            device.put("os_type", 1);
            device.put("os_version", DeviceUtils.getOsVersion());
            device.put("model", DeviceUtils.getModel());
            device.put("brand", DeviceUtils.getBrand());
            int[] screenSize = DeviceUtils.getScreenSize(ContextHolder.appContext);
            device.put("screen_width", screenSize[0]);
            device.put("screen_height", screenSize[1]);
            // The device IMEI is read only when phone-state access is allowed; otherwise a
            // non-empty value supplied through the controller is sent, and with neither the key is
            // left out.
            if (tapAdConfig.mCustomController.isCanUsePhoneState()) {
                device.put("imei", DeviceUtils.getImei(ContextHolder.appContext));
            } else {
                String devImei = tapAdConfig.mCustomController.getDevImei();
                if (devImei != null && devImei.length() > 0) {
                    device.put("imei", devImei);
                }
            }
            device.put("android_id", DeviceUtils.getAndroidId(ContextHolder.appContext, tapAdConfig));
            // oaid and taptap_id go out as empty strings, and both system times as 0.
            device.put("oaid", "");
            device.put("device_id", DeviceIdManager.INSTANCE.getDeviceId());
            device.put("taptap_id", "");
            device.put("language", DeviceUtils.getLanguage());
            // device_type is 2 for tablets and 1 otherwise.
            device.put("device_type", DeviceUtils.isTablet(ContextHolder.appContext) ? 2 : 1);
            device.put("country", DeviceUtils.getCountry());
            device.put("device_name", DeviceUtils.getDeviceName());
            device.put("physical_memory_byte", DeviceUtils.getPhysicalMemory());
            device.put("system_update_time", 0);
            device.put("system_boot_time", 0);
            String cachedTapOpenId = TapOpenIdManager.getInstance().getTapOpenId();
            if (cachedTapOpenId != null && cachedTapOpenId.length() > 0) {
                device.put("tap_open_id", cachedTapOpenId);
            }
            String[] installedPackages = InstalledPackageManager.getInstance().getInstalledPackages();
            if (installedPackages.length > 0) {
                // Sent as a single string, e.g. packages a.b and c.d become "[a.b, c.d]"; with
                // none installed the key is left out.
                device.put("installed_package", Arrays.toString(installedPackages));
            }

            json.put("device", device);
            // user_action
            JSONArray userActionArray = new JSONArray();
            // Null entries are skipped, so an array of only nulls, or an empty one, yields an
            // empty user_action list.
            for (UserAction userAction : userActions) {
                if (userAction != null) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("action_type", userAction.actionType);
                    jsonObject.put("action_time", userAction.actionTime);
                    jsonObject.put("amount", userAction.amount);
                    jsonObject.put("is_win", userAction.winStatus);
                    userActionArray.put(jsonObject);
                }
            }
            json.put("user_action", userActionArray);
        } catch (JSONException e) {
            // do nothing
        }

        // The body is posted as JSON to /user_activities/report with empty maps for postJson's two
        // map arguments.
        return service.postJson(new ResponseType<BaseResponse<UserActionResult>>() {
        }, "/user_activities/report", new HashMap<>(), new HashMap<>(), json).map(new Function<BaseResponse<UserActionResult>, UserActionResult>() {
            @Override
            public UserActionResult apply(BaseResponse<UserActionResult> userActionResultBaseResponse) throws Exception {
                // Only the response's data field reaches subscribers; the rest of the BaseResponse
                // is dropped.
                return userActionResultBaseResponse.data;
            }
        });
    }
}
