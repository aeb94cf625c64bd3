/*
 * Client for the manifest web service under a configurable audience URL. Each public request
 * method gets a bearer token from requestToken, which caches tokens per client id and secret in a
 * map shared by all instances. It then builds a URL under <audience>manifest/ and passes it to
 * requestPairStr, which retries once with a fresh token after a status from 401 to 498.
 * getItemsFromJsonString turns the JSON reply into an items array. requestPairList reduces that
 * array to sorted id/name pairs, and requestJSONObject searches it for one object by id.
 */
package com.dalmelix.qbplugin.common;

import com.auth0.client.auth.AuthAPI;
import com.auth0.exception.Auth0Exception;
import com.auth0.json.auth.TokenHolder;
import com.auth0.net.AuthRequest;
import com.dalmelix.qbplugin.common.MiniJSON.JSONObject;
import com.dalmelix.qbplugin.common.MiniJSON.MJSONException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class ManifestAPI {
    /**
     * Token cache shared by every instance in the JVM, keyed by makeKey(clientId, secret). An
     * entry stays until requestPairStr removes it after a 401 to 498 reply.
     */
    private final static Map<String, String> cache = new Hashtable<>();
    public static final String DEF_AUDIENCE_URL = "https://axis.vendor.example/";
    private String audienceUrl = DEF_AUDIENCE_URL;

    public ManifestAPI(String audienceUrl) {
        if (audienceUrl != null) {
            this.audienceUrl = audienceUrl;
        }
        this.audienceUrl = this.audienceUrl.trim();
        if (this.audienceUrl.indexOf("//") < 0) {
            this.audienceUrl = "https://" + this.audienceUrl;
        }
        if (!this.audienceUrl.endsWith("/")) {
            this.audienceUrl = this.audienceUrl + "/";
        }
        System.out.println("DETERMINE MANIFEST URL= " + this.audienceUrl);
    }

    /**
     * Reads only the first line of audience.txt and trims it. A missing file, an empty first line
     * or a read error all yield DEF_AUDIENCE_URL.
     */
    public static String determineAudience(File basePath) {
        File audienceCheckF = new File(basePath, "audience.txt");
        System.out.println("DETERMINE @ " + audienceCheckF.getAbsolutePath());
        String determined = DEF_AUDIENCE_URL;
        if (audienceCheckF.exists()) {
            String line;
            try (BufferedReader reader = new BufferedReader(new FileReader(audienceCheckF))) {
                line = reader.readLine();
                if (line != null && line.length() > 0) {
                    determined = line.trim();
                }
            } catch (IOException e) {
            }
        }
        System.out.println("DETERMINE D " + determined);
        return determined;
    }

    public String getAudienceUrl() {
        return this.audienceUrl;
    }

    public String requestToken(String clientId, String secret) throws Auth0Exception {
        if (clientId == null || secret == null || clientId.length() == 0) {
            throw new Auth0Exception("Missing credentials");
        }
        // Interned key so that concurrent requests for the same credentials share one lock
        String cacheKey = makeKey(clientId, secret).intern();
        // The lookup and the fetch share one lock, so concurrent callers with the same credentials
        // make a single token request. A null or empty token is returned but not cached, so the
        // next call asks again.
        synchronized (cacheKey) {
            String oldToken = cache.get(cacheKey);
            if (oldToken != null && oldToken.length() > 0) {
                return oldToken;
            }

            AuthAPI api = new AuthAPI("auth.vendor.example", clientId, secret);
            AuthRequest req = api.requestToken(this.audienceUrl);
            TokenHolder holder = req.execute();
            String newToken = holder.getAccessToken();
            if (newToken != null && newToken.length() > 0) {
                cache.put(cacheKey, newToken);
            }
            return newToken;
        }
    }

    /**
     * A top-level array is wrapped so both reply shapes are read through "items": [{"env":"a"}]
     * becomes {"items":[{"env":"a"}]}. An object reply must already carry "items", and text
     * starting with anything else gives an empty array.
     */
    private static Object[] getItemsFromJsonString(String jsonDoc) throws MJSONException {
        JSONObject obj = null;
        jsonDoc = jsonDoc.trim();
        if (jsonDoc.startsWith("[")) {
            jsonDoc = "{\"items\":" + jsonDoc + "}";
            obj = new MiniJSON().parseObject(jsonDoc);
        } else if (jsonDoc.startsWith("{")) {
            obj = new MiniJSON().parseObject(jsonDoc);
        } else {
            return new Object[0];
        }
        return obj.getCheckedArray("items");
    }

    private String requestPairStr(String clientId, String secret, HttpUrl url, String token) throws IOException {
        System.err.println("Plugin: URL=" + url);
        Request request = new Request.Builder()
                .url(url)
                .header("User-Agent", "ManifestAPI")
                .addHeader("Accept", "application/json; q=0.5")
                .addHeader("Authorization", "Bearer " + token)
                .build();

        OkHttpClient client = new OkHttpClient.Builder().build();

        Response resp = client.newCall(request).execute();
        System.err.println("Plugin: CODE=" + resp.code());
        // Only statuses 401 to 498 trigger the retry. 400, 499 and every other code except 200,
        // such as 201 or 500, fall to the last branch and throw.
        if (resp.code() > 400 && resp.code() < 499) {
            resp.close();
            // Drop the cached token and retry once with a fresh one
            if (clientId == null || secret == null || clientId.length() <= 0 || secret.length() <= 0) {
                throw new IOException("Not authorized.  Enter new credentials.");
            }
            String cacheKey = makeKey(clientId, secret).intern();
            synchronized (cacheKey) {
                cache.remove(cacheKey);
            }
            String newToken = requestToken(clientId, secret);
            if (newToken == null || newToken.length() == 0) {
                throw new IOException("Not authorized.  Credentials failed.");
            }

            // The retry passes null credentials, so a second 401 to 498 reply throws "Not
            // authorized. Enter new credentials." instead of looping.
            return requestPairStr(null, null, url, newToken);
        } else if (resp.code() == 200) {
            return resp.body().string();
        } else {
            resp.close();
            throw new IOException("Failed request: " + resp.code());
        }
    }

    /**
     * Each object in items becomes {id, name} taken from idKey and nameKey, and non-object entries
     * are skipped. Pairs are sorted by name ignoring case, so "beta" and "Alpha" come out Alpha
     * first.
     */
    private String[][] requestPairList(String clientId, String secret, HttpUrl url, String token, String idKey, String nameKey) throws IOException {
        String result = requestPairStr(clientId, secret, url, token);
        try {
            Object[] items = getItemsFromJsonString(result);

            List<String[]> objs = new ArrayList<String[]>();
            for (Object o : items) {
                if (o instanceof JSONObject) {
                    JSONObject item = (JSONObject) o;
                    String id = item.getCheckedString(idKey);
                    String name = item.getCheckedString(nameKey);
                    objs.add(new String[]{id, name});
                }
            }
            Collections.sort(objs, new Comparator<String[]>() {
                public int compare(String[] o1, String[] o2) {
                    return (o1[1].compareToIgnoreCase(o2[1]));
                }
            });

            return objs.toArray(new String[0][]);
        } catch (MJSONException e) {
            System.err.println("Plugin: ERR=" + e.getMessage());
            throw new IOException(e);
        }
    }

    /**
     * Returns the first item whose idKey value equals idVal exactly, with case counting, or null
     * when none matches; callers must handle the null.
     */
    public JSONObject requestJSONObject(String clientId, String secret, HttpUrl url, String token, String idKey, String idVal) throws IOException {
        String result = requestPairStr(clientId, secret, url, token);
        try {
            Object[] items = getItemsFromJsonString(result);

            for (Object o : items) {
                if (o instanceof JSONObject) {
                    JSONObject item = (JSONObject) o;
                    String id = item.getCheckedString(idKey);
                    if (idVal.equals(id)) {
                        return item;
                    }
                }
            }
        } catch (MJSONException e) {
            System.err.println("Plugin: ERR=" + e.getMessage());
            throw new IOException(e);
        }
        return null;
    }

    public String[][] requestProducts(String clientId, String secret) throws IOException {
        String token = requestToken(clientId, secret);
        if (token == null || token.length() == 0) {
            throw new IOException("Not authorized");
        }

        HttpUrl baseUrl = HttpUrl.parse(this.audienceUrl + "manifest/");
        HttpUrl url = baseUrl.newBuilder().addPathSegments("product").build();

        return requestPairList(clientId, secret, url, token, "product", "name");
    }

    /**
     * HttpUrl encodes the query parameter, giving for example …/manifest/env?product=p.
     */
    public String[][] requestEnvironments(String clientId, String secret, String product) throws IOException {
        String token = requestToken(clientId, secret);
        if (token == null || token.length() == 0) {
            throw new IOException("Not authorized");
        }
        if (product == null || product.length() == 0) {
            throw new IOException("No Product");
        }

        HttpUrl baseUrl = HttpUrl.parse(this.audienceUrl + "manifest/");
        HttpUrl url = baseUrl.newBuilder()
                .addPathSegments("env")
                .addQueryParameter("product", product)
                .build();

        return requestPairList(clientId, secret, url, token, "env", "name");
    }

    public String[][] requestRepositories(String clientId, String secret, String product, String env) throws IOException {
        String token = requestToken(clientId, secret);
        if (token == null || token.length() == 0) {
            throw new IOException("Not authorized");
        }
        if (product == null || product.length() == 0) {
            throw new IOException("No Product");
        }
        if (env == null || env.length() == 0) {
            throw new IOException("No Environment");
        }


        HttpUrl baseUrl = HttpUrl.parse(this.audienceUrl + "manifest/");
        HttpUrl url = baseUrl.newBuilder()
                .addPathSegments("repository")
                .addQueryParameter("product", product)
                .addQueryParameter("env", env)
                .build();

        return requestPairList(clientId, secret, url, token, "repository", "name");
    }

    /**
     * Key for both the token cache and the interned lock, made by joining client id and secret
     * with "/".
     */
    private static String makeKey(String clientId, String secret) {
        return clientId + "/" + secret;
    }

    /**
     * Queries the env endpoint with both product and env, then picks the item whose "env" value
     * equals environmentId. A null result means the reply listed no such environment.
     */
    public JSONObject requestEnvironment(String clientId, String secret, String productId, String environmentId) throws IOException {
        String token = requestToken(clientId, secret);
        if (token == null || token.length() == 0) {
            throw new IOException("Not authorized");
        }
        if (productId == null || productId.length() == 0) {
            throw new IOException("No Product");
        }
        if (environmentId == null || environmentId.length() == 0) {
            throw new IOException("No Environment");
        }

        HttpUrl baseUrl = HttpUrl.parse(this.audienceUrl + "manifest/");
        HttpUrl url = baseUrl.newBuilder()
                .addPathSegments("env")
                .addQueryParameter("product", productId)
                .addQueryParameter("env", environmentId)
                .build();

        return requestJSONObject(clientId, secret, url, token, "env", environmentId);
    }
}
