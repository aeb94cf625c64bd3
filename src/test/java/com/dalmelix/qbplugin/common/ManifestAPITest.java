package com.dalmelix.qbplugin.common;

import com.auth0.exception.APIException;
import com.dalmelix.qbplugin.PluginFixture;
import com.dalmelix.stubs.VendorServices;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class ManifestAPITest {
    private VendorServices services;
    private ManifestAPI api;

    @BeforeEach
    void startServices() throws Exception {
        services = PluginFixture.services();
        api = new ManifestAPI(services.manifest.url("/").toString());
    }

    @AfterEach
    void stopServices() throws Exception {
        services.stop();
    }

    @Test
    void listsIdNamePairsSortedByName() throws Exception {
        // Pairs are id then name, ordered by name without regard to case: "arena Tactics" comes
        // before "Demo Game" although D sorts before a by character code, and z-arena shows the id
        // plays no part.
        assertArrayEquals(new String[][]{{"z-arena", "arena Tactics"}, {"demo-game", "Demo Game"}},
                api.requestProducts("demo-client", "demo-secret"));
        assertArrayEquals(new String[][]{{"beta", "Beta"}, {"live", "Live"}},
                api.requestEnvironments("demo-client", "demo-secret", "demo-game"));
        assertArrayEquals(new String[][]{{"mac", "Mac"}, {"windows", "Windows"}},
                api.requestRepositories("demo-client", "demo-secret", "demo-game", "live"));
    }

    @Test
    void retriesWithANewTokenWhenTheCachedOneIsRefused() throws Exception {
        api.requestProducts("demo-client", "demo-secret");
        services.stop();
        services = PluginFixture.services();
        ManifestAPI restarted = new ManifestAPI(services.manifest.url("/").toString());

        // The new ManifestAPI still reuses the earlier token, which the restarted service refuses;
        // one refused and one accepted manifest request make the count of 2.
        assertEquals(2, restarted.requestProducts("demo-client", "demo-secret").length);
        assertEquals(2, services.manifest.getRequestCount());
    }

    @Test
    void refusesAWrongSecret() {
        APIException e = assertThrows(APIException.class, () -> api.requestProducts("demo-client", "wrong"));
        assertEquals(401, e.getStatusCode());
    }
}
