// Stand-in for the vendor's manifest service and sign-in service, serving the clients, products,
// environments and repositories of a data file. The sign-in service is reached through the JVM's
// https proxy settings, with a certificate for its host name in a trust store that this writes.
package com.dalmelix.stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

public class VendorServices {
    private static final String SIGN_IN_HOST = "auth.vendor.example";
    private static final String TRUST_STORE_PASSWORD = "changeit";
    private static final ObjectMapper JSON = new ObjectMapper();

    public final MockWebServer manifest = new MockWebServer();
    public final MockWebServer signIn = new MockWebServer();
    private final JsonNode data;
    private final File trustStore;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();

    /** Usage: VendorServices data.json manifestPort signInPort truststore.p12 */
    public static void main(String[] args) throws Exception {
        VendorServices services = new VendorServices(new File(args[0]), new File(args[3]));
        services.start(Integer.parseInt(args[1]), Integer.parseInt(args[2]));
        System.out.println("Manifest service on " + services.manifest.url("/manifest/"));
        System.out.print("Sign-in service for " + SIGN_IN_HOST + "; the plugin's JVM takes:");
        services.jvmProperties().forEach((name, value) -> System.out.print(" -D" + name + "=" + value));
        System.out.println();
        Thread.currentThread().join();
    }

    public VendorServices(File dataFile, File trustStore) throws IOException {
        this.data = JSON.readTree(dataFile);
        this.trustStore = trustStore;
    }

    /** Starts both services; port 0 takes a free one. */
    public void start(int manifestPort, int signInPort) throws IOException, GeneralSecurityException {
        HeldCertificate certificate = new HeldCertificate.Builder()
                .commonName(SIGN_IN_HOST)
                .addSubjectAlternativeName(SIGN_IN_HOST)
                .build();
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setCertificateEntry(SIGN_IN_HOST, certificate.certificate());
        try (OutputStream out = new FileOutputStream(trustStore)) {
            store.store(out, TRUST_STORE_PASSWORD.toCharArray());
        }
        HandshakeCertificates serverCertificates = new HandshakeCertificates.Builder()
                .heldCertificate(certificate)
                .build();
        signIn.useHttps(serverCertificates.sslSocketFactory(), true);
        signIn.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return "CONNECT".equals(request.getMethod()) ? peek() : token(request);
            }

            @Override
            public MockResponse peek() {
                return new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END);
            }
        });
        manifest.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return manifest(request);
            }
        });
        manifest.start(manifestPort);
        signIn.start(signInPort);
    }

    /** The settings that point the plugin's JVM at the sign-in service. */
    public Map<String, String> jvmProperties() {
        return Map.of("https.proxyHost", "localhost",
                "https.proxyPort", String.valueOf(signIn.getPort()),
                "javax.net.ssl.trustStore", trustStore.getAbsolutePath(),
                "javax.net.ssl.trustStorePassword", TRUST_STORE_PASSWORD);
    }

    public void stop() throws IOException {
        manifest.shutdown();
        signIn.shutdown();
    }

    private MockResponse token(RecordedRequest request) {
        if (!"POST".equals(request.getMethod()) || !"/oauth/token".equals(request.getPath())) {
            return answer(404, error("not_found"));
        }
        try {
            JsonNode body = JSON.readTree(request.getBody().readUtf8());
            // Only client_id and client_secret are read here; grant_type, which an OAuth 2.0 token
            // request must carry, is ignored in this stub, so any body with a known client and its
            // secret gets a token.
            JsonNode secret = data.path("clients").path(body.path("client_id").asText());
            if (!secret.isTextual() || !secret.asText().equals(body.path("client_secret").asText())) {
                return answer(401, error("access_denied"));
            }
        } catch (IOException e) {
            return answer(400, error("invalid_request"));
        }
        String token = UUID.randomUUID().toString();
        tokens.add(token);
        return answer(200, JSON.createObjectNode()
                .put("access_token", token)
                .put("token_type", "Bearer")
                .put("expires_in", 86400));
    }

    private MockResponse manifest(RecordedRequest request) {
        String authorization = request.getHeader("Authorization");
        if (authorization == null || !tokens.contains(authorization.replaceFirst("^Bearer ", ""))) {
            return answer(401, error("unauthorized"));
        }
        HttpUrl url = request.getRequestUrl();
        if (!url.encodedPath().matches("/manifest/(product|env|repository)")) {
            return answer(404, error("not_found"));
        }
        String kind = url.pathSegments().get(1);
        String product = url.queryParameter("product");
        String env = url.queryParameter("env");
        ArrayNode items = JSON.createArrayNode();
        for (JsonNode p : data.path("products")) {
            if (kind.equals("product")) {
                items.add(item(p));
            } else if (product == null || product.equals(p.path("product").asText())) {
                for (JsonNode e : p.path("environments")) {
                    if (env != null && !env.equals(e.path("env").asText())) {
                        continue;
                    }
                    if (kind.equals("env")) {
                        items.add(item(e));
                    } else {
                        e.path("repositories").forEach(r -> items.add(item(r)));
                    }
                }
            }
        }
        return answer(200, items);
    }

    /** An entry's own values, without the entries that it holds. */
    private static ObjectNode item(JsonNode entry) {
        ObjectNode item = JSON.createObjectNode();
        entry.fields().forEachRemaining(field -> {
            if (field.getValue().isValueNode()) {
                item.set(field.getKey(), field.getValue());
            }
        });
        return item;
    }

    private static JsonNode error(String code) {
        return JSON.createObjectNode().put("error", code);
    }

    private static MockResponse answer(int code, JsonNode body) {
        return new MockResponse()
                .setResponseCode(code)
                .setHeader("Content-Type", "application/json")
                .setBody(body.toString());
    }
}
