// Stand-in for the app's online services, on localhost over HTTPS: the REST API ({endpoint}),
// the OpenID Connect sign-in (issuer), the content registry and book file delivery, the cover
// images and the activity stream. It works on the users, licences and books in stubs/server/data
// and keeps profiles, shelves, favourites and tokens in memory.
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class StandInServer {

    private static final char[] STORE_PASSWORD = "standin".toCharArray();
    private static final String HOME_ACCESS = "polyglutt-preschool-home-access";
    private static boolean trusted;

    // seconds an access token and id token are valid; tests may shorten it
    public long tokenLifetime = 3600;
    // what the app uploaded, for tests to look at
    public final List<JsonElement> readLog = Collections.synchronizedList(new ArrayList<>());
    public final List<JsonElement> activityEvents = Collections.synchronizedList(new ArrayList<>());
    /** When the last answer was sent (milliseconds), so that a test can wait until the app's requests are done. */
    public volatile long lastAnswered;

    private final HttpsServer server;
    private final ExecutorService executor;
    private final Path data;
    private final String base;
    private final KeyPair signingKey;
    private final SecureRandom random = new SecureRandom();

    private final Map<String, JsonObject> usersByName = new LinkedHashMap<>();
    private final Map<Integer, JsonObject> books = new LinkedHashMap<>();
    private final JsonObject licences;
    private final JsonArray categories;

    private final Map<Integer, Profile> profiles = new LinkedHashMap<>();
    private final Map<String, List<Shelf>> predefinedBySubscription = new HashMap<>();
    private int nextId = 1000;

    private final Map<String, Grant> codes = new ConcurrentHashMap<>();
    private final Map<String, Grant> accessTokens = new ConcurrentHashMap<>();
    private final Map<String, Grant> refreshTokens = new ConcurrentHashMap<>();
    private final Map<String, Grant> contentTokens = new ConcurrentHashMap<>();

    // an issued code or token: whom it is for and until when (seconds)
    private static class Grant {
        String sub, clientId, redirectUri, nonce, challenge, challengeMethod, bookUid;
        long exp;
    }

    private static class Profile {
        int id;
        String uid, sub, subscription, name, avatar;
        List<Shelf> shelves = new ArrayList<>();  // the favourite shelf first, then the user's own
    }

    private static class Shelf {
        int id;
        String name, icon, type, mainLanguage;
        List<Integer> bookIds = new ArrayList<>();
    }

    public static StandInServer start(int port) throws Exception {
        trustInThisJvm();
        return new StandInServer(port, Path.of(System.getProperty("standin.data", "stubs/server/data")));
    }

    public String baseUrl() {
        return base;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        StandInServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8443);
        System.out.println(s.baseUrl());
    }

    private StandInServer(int port, Path data) throws Exception {
        this.data = data;
        for (JsonElement u : readJson("users.json").getAsJsonArray()) {
            usersByName.put(u.getAsJsonObject().get("username").getAsString(), u.getAsJsonObject());
        }
        for (JsonElement b : readJson("books.json").getAsJsonArray()) {
            books.put(b.getAsJsonObject().get("id").getAsInt(), b.getAsJsonObject());
        }
        licences = readJson("licences.json").getAsJsonObject();
        categories = readJson("categories.json").getAsJsonArray();

        for (Map.Entry<String, JsonElement> e : readJson("predefined-shelves.json").getAsJsonObject().entrySet()) {
            List<Shelf> list = new ArrayList<>();
            for (JsonElement s : e.getValue().getAsJsonArray()) {
                list.add(shelfFrom(s.getAsJsonObject(), "predefined"));
            }
            predefinedBySubscription.put(e.getKey(), list);
        }
        for (JsonObject user : usersByName.values()) {
            if (!user.has("profiles")) continue;
            for (JsonElement p : user.getAsJsonArray("profiles")) {
                JsonObject o = p.getAsJsonObject();
                Profile profile = newProfile(user.get("sub").getAsString(), o.get("subscription").getAsString(),
                        o.get("name").getAsString(), o.get("avatar").getAsString());
                if (o.has("favorites")) {
                    for (JsonElement id : o.getAsJsonArray("favorites")) profile.shelves.get(0).bookIds.add(id.getAsInt());
                }
                if (o.has("shelves")) {
                    for (JsonElement s : o.getAsJsonArray("shelves")) profile.shelves.add(shelfFrom(s.getAsJsonObject(), "userdefined"));
                }
            }
        }

        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        signingKey = generator.generateKeyPair();

        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(keyStore(), STORE_PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
        ssl.init(kmf.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "standin-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
        base = "https://localhost:" + server.getAddress().getPort();
    }

    // ---------------------------------------------------------------------------------------
    // Certificate for localhost and trust of it in this JVM

    // The key store holding the certificate for localhost, made once with the JDK's keytool. Read
    // once per JVM, so that the server and the trust use the same one while other JVMs make theirs.
    private static KeyStore keyStore;

    private static synchronized KeyStore keyStore() throws Exception {
        if (keyStore != null) return keyStore;
        Path file = Path.of(System.getProperty("java.io.tmpdir"), "standin-server-localhost.p12");
        if (!Files.exists(file)) {
            Path tmp = Files.createTempFile("standin-server", ".p12");
            Files.delete(tmp);
            Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-alias", "localhost", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12",
                    "-keystore", tmp.toString(), "-storepass", "standin", "-keypass", "standin")
                    .redirectErrorStream(true).start();
            String output = new String(p.getInputStream().readAllBytes());
            if (p.waitFor() != 0) throw new IOException("keytool failed: " + output);
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        }
        keyStore = KeyStore.getInstance(file.toFile(), STORE_PASSWORD);
        return keyStore;
    }

    // Makes HttpsURLConnection, SSLContext.getDefault() and clients built later on the platform
    // trust manager (OkHttp) trust the server's certificate, besides the JDK's own CAs.
    public static synchronized void trustInThisJvm() throws Exception {
        if (trusted) return;
        // SunJSSE reads its EC group parameters from the first security provider, once. Under
        // Robolectric that is Conscrypt, which can't give them, so SunJSSE starts up without it.
        Provider conscrypt = Security.getProvider("Conscrypt");
        if (conscrypt != null) Security.removeProvider("Conscrypt");
        SSLContext early = SSLContext.getInstance("TLS", "SunJSSE");
        early.init(null, null, null);
        early.createSSLEngine();
        if (conscrypt != null) Security.insertProviderAt(conscrypt, 1);
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        Path cacerts = Path.of(System.getProperty("java.home"), "lib", "security", "cacerts");
        if (Files.exists(cacerts)) {
            KeyStore ca = KeyStore.getInstance(cacerts.toFile(), "changeit".toCharArray());
            for (String alias : Collections.list(ca.aliases())) {
                if (ca.isCertificateEntry(alias)) trust.setCertificateEntry(alias, ca.getCertificate(alias));
            }
        }
        trust.setCertificateEntry("standin-localhost", keyStore().getCertificate("localhost"));
        Path file = Files.createTempFile("standin-trust", ".p12");
        file.toFile().deleteOnExit();
        try (OutputStream out = Files.newOutputStream(file)) {
            trust.store(out, STORE_PASSWORD);
        }
        System.setProperty("javax.net.ssl.trustStore", file.toString());
        System.setProperty("javax.net.ssl.trustStorePassword", new String(STORE_PASSWORD));
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");

        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
        tmf.init(trust);
        SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
        context.init(null, tmf.getTrustManagers(), null);
        SSLContext.setDefault(context);
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
        trusted = true;
    }

    // ---------------------------------------------------------------------------------------
    // Routing

    private static class Answer extends Exception {
        final int status;
        Answer(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            route(ex, new Call(ex));
        } catch (Answer a) {
            send(ex, a.status, "text/plain; charset=utf-8", a.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e));
        } finally {
            ex.close();
            lastAnswered = System.currentTimeMillis();
        }
    }

    // One request and the groups of the route pattern it matched last.
    private static class Call {
        final String method, path;
        Matcher m;

        Call(HttpExchange ex) {
            method = ex.getRequestMethod();
            path = ex.getRequestURI().getPath();
        }

        boolean is(String wanted, String regex) {
            m = Pattern.compile(regex).matcher(path);
            return method.equals(wanted) && m.matches();
        }

        String g(int i) {
            return m.group(i);
        }
    }

    private void route(HttpExchange ex, Call c) throws Exception {
        Map<String, String> q = parseForm(ex.getRequestURI().getRawQuery());
        // sign-in
        if (c.is("GET", "/oidc/authorize")) {
            authorizePage(ex, q, null);
        } else if (c.is("POST", "/oidc/authorize")) {
            authorizeSubmit(ex, parseForm(body(ex)));
        } else if (c.is("POST", "/oidc/v2/token")) {
            token(ex, parseForm(body(ex)));
        } else if (c.is("GET", "/oidc/v2/keys")) {
            keys(ex);
        }
        // help pages, covers and book files behind a content token need no bearer token
        else if (c.is("GET", "/api/v2/help/(app|about|guidelines)")) {
            helpPage(ex, c.g(1), q.getOrDefault("subscription", "polyglutt-school"));
        } else if (c.is("GET", "/web/(share|booktalk|submissions|additional)")) {
            send(ex, 200, "text/html; charset=utf-8", WebPages.page(c.g(1), q, books.values()));
        } else if (c.is("GET", "/web/(manage-users|competition|feedback)")) {
            send(ex, 200, "text/html; charset=utf-8", WebPages.plainPage(c.g(1)));
        } else if (c.is("GET", "/covers/([^/]+)")) {
            sendFile(ex, safePath(data.resolve("covers"), c.g(1)));
        } else if (c.is("GET", "/content/([^/]+)/(.+)")) {
            Grant g = contentTokens.get(q.getOrDefault("token", ""));
            if (g == null || g.exp < now() || !g.bookUid.equals(c.g(1))) throw new Answer(403, "Forbidden");
            if (c.g(2).equals("book.epub")) sendEpub(ex, c.g(1));
            else sendFile(ex, safePath(data.resolve("books").resolve(c.g(1)), c.g(2)));
        } else if (c.is("POST", "/api/v2/readlog")) {
            checkBasic(ex);
            JsonElement logs = jsonBody(ex);
            if (!logs.isJsonArray()) throw new Answer(400, "Expected an array");
            readLog.addAll(logs.getAsJsonArray().asList());
            send(ex, 204, null, null);
        } else if (c.path.matches("/(api|registry|functions)/.*")) {
            synchronized (this) {
                routeApi(ex, c, q, bearerUser(ex));
            }
        } else {
            throw new Answer(404, "Not found");
        }
    }

    private void routeApi(HttpExchange ex, Call c, Map<String, String> q, JsonObject user) throws Exception {
        String sub = user.get("sub").getAsString();
        if (c.is("GET", "/api/v2/user")) {
            sendJson(ex, 200, userInfo(user));
        } else if (c.is("GET", "/api/v3/profiles")) {
            String type = q.containsKey("subscription") ? subscription(user, q) : null;
            JsonArray a = new JsonArray();
            for (Profile p : profiles.values()) {
                if (p.sub.equals(sub) && (type == null || p.subscription.equals(type))) a.add(profileJson(p));
            }
            sendJson(ex, 200, a);
        } else if (c.is("POST", "/api/v2/profiles")) {
            JsonObject b = jsonBody(ex).getAsJsonObject();
            String type = b.get("subscription").getAsString();
            if (!subscriptionsOf(user).contains(type)) throw new Answer(403, "Not your subscription");
            Profile p = newProfile(sub, type, b.get("name").getAsString(), b.get("avatar").getAsString());
            sendJson(ex, 201, profileJson(p));
        } else if (c.is("PATCH", "/api/v1/profiles/(\\d+)")) {
            Profile p = profile(user, c.g(1));
            JsonObject b = jsonBody(ex).getAsJsonObject();
            if (b.has("name")) p.name = b.get("name").getAsString();
            if (b.has("avatar")) p.avatar = b.get("avatar").getAsString();
            sendJson(ex, 200, profileJson(p));
        } else if (c.is("DELETE", "/api/v1/profiles/(\\d+)")) {
            profiles.remove(profile(user, c.g(1)).id);
            send(ex, 204, null, null);
        } else if (c.is("GET", "/api/v1/categories")) {
            sendJson(ex, 200, categoriesFor(subscription(user, q)));
        } else if (c.is("GET", "/api/v6/profiles/(\\d+)/bookshelves")) {
            sendJson(ex, 200, shelvesJson(profile(user, c.g(1))));
        } else if (c.is("POST", "/api/v1/profiles/(\\d+)/bookshelfs")) {
            Profile p = profile(user, c.g(1));
            Shelf s = shelfFrom(jsonBody(ex).getAsJsonObject(), "userdefined");
            p.shelves.add(s);
            ex.getResponseHeaders().set("Location", base + "/api/v1/profiles/" + p.id + "/bookshelfs/" + s.id);
            sendJson(ex, 201, shelfJson(s, p.subscription));
        } else if (c.is("PATCH", "/api/v1/profiles/(\\d+)/bookshelfs/(\\d+)")) {
            Shelf s = ownShelf(profile(user, c.g(1)), c.g(2));
            JsonObject b = jsonBody(ex).getAsJsonObject();
            if (b.has("name")) s.name = b.get("name").getAsString();
            if (b.has("icon")) s.icon = b.get("icon").getAsString();
            if (b.has("main_language")) s.mainLanguage = b.get("main_language").getAsString();
            send(ex, 204, null, null);
        } else if (c.is("DELETE", "/api/v1/profiles/(\\d+)/bookshelfs/(\\d+)")) {
            Profile p = profile(user, c.g(1));
            p.shelves.remove(ownShelf(p, c.g(2)));
            send(ex, 204, null, null);
        } else if (c.is("POST", "/api/v2/profiles/(\\d+)/bookshelfs/(\\d+)/books")) {
            Profile p = profile(user, c.g(1));
            changeShelf(ex, p, ownShelf(p, c.g(2)), true);
        } else if (c.is("POST", "/api/v1/profiles/(\\d+)/bookshelves/(\\d+)/books/delete")) {
            Profile p = profile(user, c.g(1));
            changeShelf(ex, p, ownShelf(p, c.g(2)), false);
        } else if (c.is("POST", "/api/v1/profiles/(\\d+)/favorites")) {
            Profile p = profile(user, c.g(1));
            int id = jsonBody(ex).getAsJsonObject().get("id").getAsInt();
            if (availability(p.subscription, id).equals("none")) throw new Answer(404, "No such book");
            List<Integer> favorites = p.shelves.get(0).bookIds;
            if (!favorites.contains(id)) favorites.add(id);
            send(ex, 204, null, null);
        } else if (c.is("DELETE", "/api/v1/profiles/(\\d+)/favorites/(\\d+)")) {
            Profile p = profile(user, c.g(1));
            if (!p.shelves.get(0).bookIds.remove(Integer.valueOf(c.g(2)))) throw new Answer(404, "Not a favourite");
            send(ex, 204, null, null);
        } else if (c.is("GET", "/api/v8/books")) {
            String type = subscription(user, q);
            JsonArray a = new JsonArray();
            for (int id : books.keySet()) {
                if (!availability(type, id).equals("none")) a.add(bookJson(id, type));
            }
            sendJson(ex, 200, a);
        } else if (c.is("GET", "/api/v8/books/(\\d+)")) {
            int id = Integer.parseInt(c.g(1));
            if (!books.containsKey(id)) throw new Answer(404, "No such book");
            sendJson(ex, 200, bookJson(id, subscription(user, q)));
        } else if (c.is("GET", "/api/v1/books/(\\d+)/resourcesUrl")) {
            JsonObject o = new JsonObject();
            o.addProperty("resourcesUrl", contentUrl(licensedBook(user, List.of(subscription(user, q)), c.g(1))));
            sendJson(ex, 200, o);
        } else if (c.is("GET", "/api/books/(\\d+)/resources/(.+)")) {
            String uid = licensedBook(user, subscriptionsOf(user), c.g(1));
            sendFile(ex, safePath(data.resolve("books").resolve(uid), c.g(2)));
        } else if (c.is("GET", "/registry/([^/]+)/contentUrls")) {
            JsonObject book = null;
            for (JsonObject b : books.values()) if (b.get("uid").getAsString().equals(c.g(1))) book = b;
            if (book == null) throw new Answer(404, "No such book");
            JsonObject o = new JsonObject();
            o.addProperty("url", contentUrl(licensedBook(user, subscriptionsOf(user), book.get("id").getAsString())));
            sendJson(ex, 200, o);
        } else if (c.is("POST", "/functions/activity-stream/events")) {
            JsonElement events = jsonBody(ex);
            if (!events.isJsonArray()) throw new Answer(400, "Expected an array");
            for (JsonElement e : events.getAsJsonArray()) {
                if (!e.isJsonObject() || !e.getAsJsonObject().has("type") || !e.getAsJsonObject().has("payload")) throw new Answer(400, "Bad event");
                activityEvents.add(e);
            }
            send(ex, 204, null, null);
        } else {
            throw new Answer(404, "Not found");
        }
    }

    // ---------------------------------------------------------------------------------------
    // Sign-in

    private void authorizePage(HttpExchange ex, Map<String, String> q, String message) throws Exception {
        clientOf(q.get("client_id"), q.get("redirect_uri"));
        if (!"code".equals(q.get("response_type"))) throw new Answer(400, "response_type must be code");
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Sign in</title></head><body><h1>Sign in</h1>");
        if (message != null) html.append("<p>").append(escape(message)).append("</p>");
        html.append("<form method=\"post\" action=\"/oidc/authorize\">");
        for (String name : new String[]{"client_id", "redirect_uri", "response_type", "scope", "state", "nonce", "code_challenge", "code_challenge_method"}) {
            if (q.containsKey(name)) {
                html.append("<input type=\"hidden\" name=\"").append(name).append("\" value=\"").append(escape(q.get(name))).append("\">");
            }
        }
        html.append("<p><label>Username <input name=\"username\"></label></p><p><label>Password <input type=\"password\" name=\"password\"></label></p>")
                .append("<p><button type=\"submit\" name=\"login\" value=\"1\">Sign in</button> <button type=\"submit\" name=\"cancel\" value=\"1\">Cancel</button></p></form></body></html>");
        send(ex, message == null ? 200 : 401, "text/html; charset=utf-8", html.toString());
    }

    private void authorizeSubmit(HttpExchange ex, Map<String, String> f) throws Exception {
        String clientId = clientOf(f.get("client_id"), f.get("redirect_uri"));
        String state = f.containsKey("state") ? "&state=" + encode(f.get("state")) : "";
        if (f.containsKey("cancel")) {
            // Cancelling redirects with cancel=1 and the state, not with the error=access_denied
            // parameter of an OAuth 2.0 error redirect.
            redirect(ex, f.get("redirect_uri") + "?cancel=1" + state);
            return;
        }
        JsonObject user = usersByName.get(f.getOrDefault("username", ""));
        if (user == null || !user.get("password").getAsString().equals(f.get("password"))) {
            authorizePage(ex, f, "Wrong username or password.");
            return;
        }
        Grant g = new Grant();
        g.sub = user.get("sub").getAsString();
        g.clientId = clientId;
        g.redirectUri = f.get("redirect_uri");
        g.nonce = f.get("nonce");
        g.challenge = f.get("code_challenge");
        g.challengeMethod = f.getOrDefault("code_challenge_method", "plain");
        g.exp = now() + 120;
        String code = randomString();
        codes.put(code, g);
        redirect(ex, g.redirectUri + "?code=" + code + state);
    }

    private void token(HttpExchange ex, Map<String, String> f) throws Exception {
        String clientId = f.get("client_id");
        String expectedSecret = clientId != null && clientId.startsWith("polyglutt-") ? "secret-" + clientId.substring(10) : null;
        // The client secret is read only from the form body; an OAuth 2.0 token endpoint also
        // accepts it as HTTP Basic credentials in the Authorization header, which this stub never
        // reads here.
        if (expectedSecret == null || !expectedSecret.equals(f.get("client_secret"))) {
            tokenError(ex, 401, "invalid_client");
            return;
        }
        Grant g;
        String refreshToken;
        String nonce = null;
        if ("authorization_code".equals(f.get("grant_type"))) {
            g = codes.remove(f.getOrDefault("code", ""));
            if (g == null || g.exp < now() || !g.clientId.equals(clientId) || !g.redirectUri.equals(f.get("redirect_uri"))
                    || !pkceMatches(g, f.get("code_verifier"))) {
                tokenError(ex, 400, "invalid_grant");
                return;
            }
            nonce = g.nonce;
            refreshToken = randomString();
            Grant r = new Grant();
            r.sub = g.sub;
            r.clientId = clientId;
            r.exp = now() + 30L * 24 * 3600;
            refreshTokens.put(refreshToken, r);
        } else if ("refresh_token".equals(f.get("grant_type"))) {
            refreshToken = f.getOrDefault("refresh_token", "");
            g = refreshTokens.get(refreshToken);
            if (g == null || g.exp < now() || !g.clientId.equals(clientId)) {
                tokenError(ex, 400, "invalid_grant");
                return;
            }
        } else {
            tokenError(ex, 400, "unsupported_grant_type");
            return;
        }
        JsonObject user = userBySub(g.sub);
        long now = now();
        JsonObject claims = new JsonObject();
        // No discovery document is served under this issuer, since only the listed /oidc paths are
        // routed, so a client must be given the authorize, token and keys endpoints directly.
        claims.addProperty("iss", base + "/oidc");
        claims.addProperty("sub", g.sub);
        claims.addProperty("aud", clientId);
        claims.addProperty("iat", now);
        claims.addProperty("exp", now + tokenLifetime);
        claims.addProperty("jti", randomString());
        String accessToken = jwt(claims);
        Grant a = new Grant();
        a.sub = g.sub;
        a.clientId = clientId;
        a.exp = now + tokenLifetime;
        accessTokens.put(accessToken, a);

        JsonObject idClaims = new JsonObject();
        idClaims.addProperty("iss", base + "/oidc");
        idClaims.addProperty("sub", g.sub);
        idClaims.addProperty("aud", clientId);
        idClaims.addProperty("iat", now);
        idClaims.addProperty("exp", now + tokenLifetime);
        if (nonce != null) idClaims.addProperty("nonce", nonce);
        idClaims.addProperty("preferred_username", user.get("username").getAsString());
        idClaims.addProperty("name", user.get("name").getAsString());

        JsonObject o = new JsonObject();
        o.addProperty("access_token", accessToken);
        o.addProperty("token_type", "Bearer");
        o.addProperty("expires_in", tokenLifetime);
        o.addProperty("refresh_token", refreshToken);
        o.addProperty("id_token", jwt(idClaims));
        // The scope is a fixed value: the grant does not keep the scope asked for at the authorize
        // step, so every token response reports the same two scopes.
        o.addProperty("scope", "openid profile");
        sendJson(ex, 200, o);
    }

    private boolean pkceMatches(Grant g, String verifier) throws Exception {
        if (g.challenge == null) return true;
        if (verifier == null) return false;
        if (g.challengeMethod.equals("plain")) return g.challenge.equals(verifier);
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII));
        return Base64.getUrlEncoder().withoutPadding().encodeToString(hash).equals(g.challenge);
    }

    private void tokenError(HttpExchange ex, int status, String error) throws IOException {
        JsonObject o = new JsonObject();
        o.addProperty("error", error);
        sendJson(ex, status, o);
    }

    private void keys(HttpExchange ex) throws IOException {
        RSAPublicKey pub = (RSAPublicKey) signingKey.getPublic();
        JsonObject key = new JsonObject();
        key.addProperty("kty", "RSA");
        key.addProperty("kid", "standin-1");
        key.addProperty("use", "sig");
        key.addProperty("alg", "RS256");
        key.addProperty("n", b64(unsigned(pub.getModulus().toByteArray())));
        key.addProperty("e", b64(unsigned(pub.getPublicExponent().toByteArray())));
        JsonArray keys = new JsonArray();
        keys.add(key);
        JsonObject o = new JsonObject();
        o.add("keys", keys);
        sendJson(ex, 200, o);
    }

    private String jwt(JsonObject claims) throws Exception {
        String header = b64("{\"alg\":\"RS256\",\"typ\":\"JWT\",\"kid\":\"standin-1\"}".getBytes(StandardCharsets.UTF_8));
        String signingInput = header + "." + b64(claims.toString().getBytes(StandardCharsets.UTF_8));
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(signingKey.getPrivate());
        signature.update(signingInput.getBytes(StandardCharsets.US_ASCII));
        return signingInput + "." + b64(signature.sign());
    }

    // The client id for a known service whose redirect URI matches it.
    private String clientOf(String clientId, String redirectUri) throws Answer {
        if (clientId == null || !clientId.matches("polyglutt-[a-z0-9]+")
                || !("se.calbedex.polyglutt." + clientId.substring(10) + ":/oauth2redirect").equals(redirectUri)) {
            throw new Answer(400, "Unknown client or redirect_uri");
        }
        return clientId;
    }

    private JsonObject bearerUser(HttpExchange ex) throws Answer {
        String header = ex.getRequestHeaders().getFirst("Authorization");
        Grant g = header != null && header.startsWith("Bearer ") ? accessTokens.get(header.substring(7)) : null;
        // A missing, unknown or expired bearer token gets 403 with a plain text body here, where a
        // bearer-token resource server answers 401 with a WWW-Authenticate header.
        if (g == null || g.exp < now()) throw new Answer(403, "Forbidden");
        return userBySub(g.sub);
    }

    private void checkBasic(HttpExchange ex) throws Answer {
        String header = ex.getRequestHeaders().getFirst("Authorization");
        String[] idAndSecret = header != null && header.startsWith("Basic ")
                ? new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2)
                : new String[0];
        if (idAndSecret.length != 2 || !idAndSecret[0].startsWith("polyglutt-")
                || !idAndSecret[1].equals("secret-" + idAndSecret[0].substring(10))) {
            throw new Answer(401, "Unauthorized");
        }
    }

    // ---------------------------------------------------------------------------------------
    // Users, subscriptions, profiles, shelves and books

    private JsonObject userBySub(String sub) throws Answer {
        for (JsonObject u : usersByName.values()) if (u.get("sub").getAsString().equals(sub)) return u;
        throw new Answer(403, "Unknown user");
    }

    private JsonObject userInfo(JsonObject user) {
        JsonObject o = new JsonObject();
        o.addProperty("sub", user.get("sub").getAsString());
        o.addProperty("username", user.get("username").getAsString());
        o.addProperty("name", user.get("name").getAsString());
        JsonArray roles = new JsonArray();
        for (JsonElement r : user.getAsJsonArray("roles")) {
            JsonObject role = new JsonObject();
            role.add("role", r);
            roles.add(role);
        }
        o.add("roles", roles);
        o.addProperty("guest", user.has("guest") && user.get("guest").getAsBoolean());
        JsonArray subscriptions = new JsonArray();
        for (JsonElement t : user.getAsJsonArray("subscriptions")) {
            JsonObject s = new JsonObject();
            s.add("type", t);
            subscriptions.add(s);
        }
        o.add("subscriptions", subscriptions);
        o.add("settings", user.has("settings") ? user.get("settings") : new JsonObject());
        return o;
    }

    // The subscription types a user may use; a guardian also gets home access to preschool books.
    private List<String> subscriptionsOf(JsonObject user) {
        List<String> types = new ArrayList<>();
        for (JsonElement t : user.getAsJsonArray("subscriptions")) types.add(t.getAsString());
        for (JsonElement r : user.getAsJsonArray("roles")) {
            if (r.getAsString().equals("guardian") && !types.contains(HOME_ACCESS)) types.add(HOME_ACCESS);
        }
        return types;
    }

    private String subscription(JsonObject user, Map<String, String> q) throws Answer {
        String type = q.get("subscription");
        if (type == null) throw new Answer(400, "subscription missing");
        if (!subscriptionsOf(user).contains(type)) throw new Answer(403, "Not your subscription");
        return type;
    }

    private Profile newProfile(String sub, String subscription, String name, String avatar) {
        Profile p = new Profile();
        p.id = nextId++;
        p.uid = java.util.UUID.randomUUID().toString();
        p.sub = sub;
        p.subscription = subscription;
        p.name = name;
        p.avatar = avatar;
        Shelf favorites = new Shelf();
        favorites.id = nextId++;
        favorites.name = "Favorites";
        favorites.icon = "heart";
        favorites.type = "favorite";
        favorites.mainLanguage = "";
        p.shelves.add(favorites);
        profiles.put(p.id, p);
        return p;
    }

    private JsonObject profileJson(Profile p) {
        JsonObject o = new JsonObject();
        o.addProperty("id", p.id);
        o.addProperty("uid", p.uid);
        o.addProperty("name", p.name);
        o.addProperty("avatar", p.avatar);
        return o;
    }

    private Profile profile(JsonObject user, String id) throws Answer {
        Profile p = profiles.get(Integer.parseInt(id));
        if (p == null || !p.sub.equals(user.get("sub").getAsString())) throw new Answer(404, "No such profile");
        return p;
    }

    private Shelf shelfFrom(JsonObject o, String type) {
        Shelf s = new Shelf();
        s.id = nextId++;
        s.name = o.get("name").getAsString();
        s.icon = o.has("icon") ? o.get("icon").getAsString() : "star";
        s.type = type;
        s.mainLanguage = o.has("main_language") ? o.get("main_language").getAsString() : "";
        if (o.has("bookIds")) for (JsonElement id : o.getAsJsonArray("bookIds")) s.bookIds.add(id.getAsInt());
        return s;
    }

    // A shelf the profile's user made; other shelves can't be changed.
    private Shelf ownShelf(Profile p, String id) throws Answer {
        for (Shelf s : p.shelves) {
            if (s.id == Integer.parseInt(id)) {
                if (!s.type.equals("userdefined")) throw new Answer(403, "Shelf can't be changed");
                return s;
            }
        }
        throw new Answer(404, "No such shelf");
    }

    // Adds or removes books; answers 207 with a status per book id.
    private void changeShelf(HttpExchange ex, Profile p, Shelf s, boolean add) throws Exception {
        JsonArray result = new JsonArray();
        for (JsonElement e : jsonBody(ex).getAsJsonObject().getAsJsonArray("ids")) {
            int id = e.getAsInt();
            int status;
            if (add) {
                status = availability(p.subscription, id).equals("none") ? 404 : s.bookIds.contains(id) ? 409 : 200;
                if (status == 200) s.bookIds.add(id);
            } else {
                status = s.bookIds.remove(Integer.valueOf(id)) ? 200 : 404;
            }
            JsonObject o = new JsonObject();
            o.addProperty("id", id);
            o.addProperty("status", status);
            result.add(o);
        }
        sendJson(ex, 207, result);
    }

    private JsonArray shelvesJson(Profile p) {
        JsonArray a = new JsonArray();
        a.add(shelfJson(p.shelves.get(0), p.subscription));
        for (Shelf s : predefinedBySubscription.getOrDefault(p.subscription, List.of())) a.add(shelfJson(s, p.subscription));
        for (Shelf s : p.shelves.subList(1, p.shelves.size())) a.add(shelfJson(s, p.subscription));
        return a;
    }

    private JsonObject shelfJson(Shelf s, String subscription) {
        JsonObject o = new JsonObject();
        o.addProperty("id", s.id);
        o.addProperty("name", s.name);
        o.addProperty("icon", s.icon);
        o.addProperty("type", s.type);
        o.addProperty("main_language", s.mainLanguage);
        JsonArray ids = new JsonArray();
        for (int id : s.bookIds) if (!availability(subscription, id).equals("none")) ids.add(id);
        o.add("bookIds", ids);
        return o;
    }

    // "full", "restricted" or "none", from the licences of a subscription type.
    private String availability(String subscription, int bookId) {
        JsonObject licence = licences.getAsJsonObject(subscription);
        if (licence == null || !books.containsKey(bookId)) return "none";
        for (String kind : new String[]{"full", "restricted"}) {
            if (licence.has(kind) && licence.getAsJsonArray(kind).contains(new com.google.gson.JsonPrimitive(bookId))) return kind;
        }
        return "none";
    }

    private JsonObject bookJson(int id, String subscription) {
        JsonObject o = books.get(id).deepCopy();
        if (o.has("cover_url") && o.get("cover_url").getAsString().startsWith("/")) {
            o.addProperty("cover_url", base + o.get("cover_url").getAsString());
        }
        o.addProperty("availability", availability(subscription, id));
        return o;
    }

    // The categories that have at least one book of the subscription.
    private JsonArray categoriesFor(String subscription) {
        JsonArray a = new JsonArray();
        for (JsonElement c : categories) {
            JsonElement categoryId = c.getAsJsonObject().get("id");
            for (int id : books.keySet()) {
                JsonArray bookCategories = books.get(id).getAsJsonArray("categories");
                if (!availability(subscription, id).equals("none") && bookCategories != null && bookCategories.contains(categoryId)) {
                    a.add(c);
                    break;
                }
            }
        }
        return a;
    }

    // The uid of a book that one of the given subscriptions licences.
    private String licensedBook(JsonObject user, List<String> subscriptions, String bookId) throws Answer {
        int id = Integer.parseInt(bookId);
        if (!books.containsKey(id)) throw new Answer(404, "No such book");
        for (String type : subscriptions) {
            if (!availability(type, id).equals("none")) return books.get(id).get("uid").getAsString();
        }
        throw new Answer(403, "Book not licensed");
    }

    // A URL for a book's files, valid for three hours without other authorization.
    private String contentUrl(String uid) {
        Grant g = new Grant();
        g.bookUid = uid;
        g.exp = now() + 3 * 3600;
        String token = randomString();
        contentTokens.put(token, g);
        return base + "/content/" + uid + "/?token=" + token;
    }

    private void helpPage(HttpExchange ex, String page, String subscription) throws IOException {
        String title = page.equals("app") ? "Help" : page.equals("about") ? "About" : "Guide";
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>")
                .append(title).append("</title></head><body><h1>").append(title).append("</h1>");
        if (page.equals("app")) {
            html.append("<p>Choose a profile, then a book. Tap a page to turn it, and the speaker to hear the text.</p>");
        } else if (page.equals("about")) {
            html.append("<p>Books to read and listen to in many languages. Subscription: ").append(escape(subscription)).append(".</p>");
        } else {
            html.append("<p>Books to start with:</p><ul>");
            for (int id : books.keySet()) {
                if (availability(subscription, id).equals("full")) {
                    html.append("<li><a id=\"show-").append(id).append("\" href=\"").append(base).append("/api/showbook?id=").append(id).append("\">")
                            .append(escape(books.get(id).get("title").getAsString())).append("</a> <a id=\"open-").append(id)
                            .append("\" href=\"").append(base).append("/api/openbook?id=").append(id).append("\">Read</a></li>");
                }
            }
            html.append("</ul>");
        }
        send(ex, 200, "text/html; charset=utf-8", html.append("</body></html>").toString());
    }

    // ---------------------------------------------------------------------------------------
    // Files

    private Path safePath(Path root, String relative) throws Answer {
        Path p = root.resolve(relative).normalize();
        if (!p.startsWith(root.normalize()) || !Files.isRegularFile(p)) throw new Answer(404, "Not found");
        return p;
    }

    private static final Map<String, String> TYPES = Map.ofEntries(
            Map.entry("xhtml", "application/xhtml+xml"), Map.entry("html", "text/html"), Map.entry("css", "text/css"),
            Map.entry("js", "application/javascript"), Map.entry("json", "application/json"), Map.entry("xml", "application/xml"),
            Map.entry("opf", "application/oebps-package+xml"), Map.entry("ncx", "application/x-dtbncx+xml"),
            Map.entry("smil", "application/smil+xml"), Map.entry("png", "image/png"), Map.entry("jpg", "image/jpeg"),
            Map.entry("jpeg", "image/jpeg"), Map.entry("svg", "image/svg+xml"), Map.entry("mp3", "audio/mpeg"),
            Map.entry("m4a", "audio/mp4"), Map.entry("mp4", "video/mp4"), Map.entry("woff", "font/woff"),
            Map.entry("ttf", "font/ttf"), Map.entry("otf", "font/otf"));

    private void sendFile(HttpExchange ex, Path file) throws IOException {
        String name = file.getFileName().toString();
        String type = TYPES.getOrDefault(name.substring(name.lastIndexOf('.') + 1).toLowerCase(), "application/octet-stream");
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, Files.size(file));
        try (OutputStream out = ex.getResponseBody()) {
            Files.copy(file, out);
        }
    }

    // Zips a book folder into an EPUB: "mimetype" first and stored, the rest deflated.
    private void sendEpub(HttpExchange ex, String uid) throws Exception {
        Path root = data.resolve("books").resolve(uid);
        if (!Files.isDirectory(root)) throw new Answer(404, "Not found");
        List<Path> files;
        try (Stream<Path> walk = Files.walk(root)) {
            files = walk.filter(Files::isRegularFile).sorted().toList();
        }
        ex.getResponseHeaders().set("Content-Type", "application/epub+zip");
        ex.sendResponseHeaders(200, 0);
        try (ZipOutputStream zip = new ZipOutputStream(ex.getResponseBody())) {
            byte[] mimetype = "application/epub+zip".getBytes(StandardCharsets.US_ASCII);
            ZipEntry first = new ZipEntry("mimetype");
            first.setMethod(ZipEntry.STORED);
            first.setSize(mimetype.length);
            CRC32 crc = new CRC32();
            crc.update(mimetype);
            first.setCrc(crc.getValue());
            zip.putNextEntry(first);
            zip.write(mimetype);
            zip.closeEntry();
            for (Path f : files) {
                String name = root.relativize(f).toString().replace('\\', '/');
                if (name.equals("mimetype")) continue;
                zip.putNextEntry(new ZipEntry(name));
                Files.copy(f, zip);
                zip.closeEntry();
            }
        }
    }

    // ---------------------------------------------------------------------------------------
    // Helpers

    private JsonElement readJson(String name) throws IOException {
        return JsonParser.parseString(Files.readString(data.resolve(name)));
    }

    private static String body(HttpExchange ex) throws IOException {
        return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static JsonElement jsonBody(HttpExchange ex) throws Exception {
        try {
            JsonElement json = JsonParser.parseString(body(ex));
            if (json.isJsonObject() || json.isJsonArray()) return json;
        } catch (RuntimeException e) {
            // answered below
        }
        throw new Answer(400, "Bad JSON");
    }

    private static Map<String, String> parseForm(String s) {
        Map<String, String> map = new HashMap<>();
        if (s == null || s.isEmpty()) return map;
        for (String pair : s.split("&")) {
            int i = pair.indexOf('=');
            String key = URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), StandardCharsets.UTF_8);
            map.put(key, i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    private static void send(HttpExchange ex, int status, String type, String text) throws IOException {
        if (text == null) {
            ex.sendResponseHeaders(status, -1);
            return;
        }
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void sendJson(HttpExchange ex, int status, JsonElement json) throws IOException {
        send(ex, status, "application/json; charset=utf-8", json.toString());
    }

    private static void redirect(HttpExchange ex, String location) throws IOException {
        ex.getResponseHeaders().set("Location", location);
        ex.sendResponseHeaders(302, -1);
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String encode(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private static String b64(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static byte[] unsigned(byte[] bytes) {
        return bytes.length > 1 && bytes[0] == 0 ? java.util.Arrays.copyOfRange(bytes, 1, bytes.length) : bytes;
    }

    private String randomString() {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        return b64(bytes);
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }
}
