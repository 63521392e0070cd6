/*
 * Fetches ad settings from the server's settings endpoint and turns the JSON reply into a
 * SettingsRessource for a caller-supplied callback. getSettings issues a GET through the inherited
 * HTTP client, and its callback hands the body to parseSettings, which walks the top-level keys
 * and passes the provider array to parseProviders. A failed request or a failed parse reaches the
 * listener as onResult(false, null).
 */
package com.privenex.tafad.server;

import android.content.Context;

import com.privenex.tafad.settings.AdProviderResource;
import com.privenex.taflib.Gtaf;
import com.privenex.taflib.helpers.LogHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SettingsController extends ResourceController {

    public static String TAG = SettingsController.class.getSimpleName();


    /**
     * Field names expected in the settings reply; interface constants are implicitly public static
     * final.
     */
    interface JsonKey {
        String adsCacheTimeout = "adsCacheTimeout";
        String settingsCacheTimeout = "settingsCacheTimeout";
        String enabledProviders = "enabledProviders";
        String providerKey = "key";
        String providerPriority = "priority";
    }

    static String RESOURCE_URL = AdServer.API_URL + "/settings";


    public SettingsController(Context context, HttpClient httpClient) {
        super(context, httpClient);
    }

    public void getSettings(final HttpClient.RequestCallback<SettingsRessource> listener) {
        if (Gtaf.isDebug())LogHelper.log(TAG, "getSettings " );

        httpClient().runGetRequest(RESOURCE_URL, new HttpClient.RequestCallback<String>() {
            @Override
            public void onResult(boolean success, String result) {
                if (!success && listener != null) {
                    listener.onResult(false, null);
                    return;
                }
                if (Gtaf.isDebug())LogHelper.log(TAG, "getSettings response " + result );

                try {

                    // new JSONObject throws on a malformed or null body, and the catch below turns
                    // that into a failed result.
                    SettingsRessource settingsRessource = parseSettings(new JSONObject(result));
                    if (listener != null) {
                        listener.onResult(true, settingsRessource);
                    }
                }catch (Exception e) {
                    LogHelper.logx(e);
                    if (listener != null) {
                        listener.onResult(false, null);
                    }
                }
            }
        });
    }


    private SettingsRessource parseSettings(JSONObject json) throws Exception {
        SettingsRessource resource = new SettingsRessource();
        // Keys other than the three known ones are ignored, and a missing key leaves that setting
        // as SettingsRessource's default.
        Iterator<String> iterator = json.keys();
        String key;
        while (iterator.hasNext()) {
            key = iterator.next();
            if (key.equals(JsonKey.adsCacheTimeout)) {
                // getInt throws if the value isn't numeric, which fails the whole parse rather
                // than just this field.
                resource.setAdsCacheTimeout(json.getInt(key));
            } else if (key.equals(JsonKey.settingsCacheTimeout)) {
                resource.setSettingsCacheTimeout(json.getInt(key));
            } else if (key.equals(JsonKey.enabledProviders)) {
               List<AdProviderResource> providers =  parseProviders(json.getJSONArray(key));
               resource.setEnabledProviders(providers);
            }
        }
        return resource;
    }

    private List<AdProviderResource> parseProviders(JSONArray jsonArray) throws Exception {
        List<AdProviderResource> providerResources = new ArrayList<>();
        // Providers keep the array order; priority is only stored here, not used for sorting.
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonProvider = jsonArray.getJSONObject(i);
            AdProviderResource providerResource = new AdProviderResource();
            // Both "key" and "priority" are required, so one incomplete entry aborts parsing of
            // all settings.
            providerResource.setKey(jsonProvider.getString(JsonKey.providerKey));
            providerResource.setPriority(jsonProvider.getInt(JsonKey.providerPriority));

            providerResources.add(providerResource);
        }
        return providerResources;
    }
}
