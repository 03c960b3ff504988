/*
 * Fetches remote config from stub servers and checks that it set push_tcp_server and
 * feed_refresh_time. After the servers close, it overwrites two keys and calls
 * ConfigManager.applyConfig to show that the kept copy is applied again without any network.
 */
package com.uc.vadda.manager;

import static org.junit.Assert.assertEquals;

import com.uc.vadda.ServerHost;
import com.uc.vadda.common.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServers;

/** The fetched remote config (AES data) sets the keys the app reads, and the kept copy is applied again at the next start. */
@RunWith(RobolectricTestRunner.class)
public class ConfigManagerTest {

    @Test
    public void fetchedConfigIsAppliedAndKeptForTheNextStart() throws Exception {
        String api;
        try (StubServers servers = ServerHost.startServers()) {
            api = servers.apiUrl();
            // Cleared first, so the equality below proves the fetch itself wrote the push address.
            AppConfig.writeValue("push_tcp_server", "");
            new ConfigManager().fetchConfig();
            assertEquals(servers.pushAddress(), AppConfig.readValue("push_tcp_server"));
            assertEquals(30, AppConfig.getInt("feed_refresh_time"));
        }
        // Both keys change after the servers are gone, so getting back 30 and the API address can
        // only come from the kept copy.
        AppConfig.writeValue("config_domain_app", "");
        AppConfig.writeValue("feed_refresh_time", "5");
        ConfigManager.applyConfig();
        assertEquals(30, AppConfig.getInt("feed_refresh_time"));
        assertEquals(api, AppConfig.readValue("config_domain_app"));
    }
}
