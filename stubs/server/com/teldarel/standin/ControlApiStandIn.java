// Stand-in for the LMAO VPN control API (BuildConfig.CONTROL_API_BASE_URL, api.control-service.example)
// and for the update host updates.example (GET /client-updates.json), served by one HTTPS server.
// All state is kept in memory; it exists for tests and the start example. Billing always answers
// "unpaid", test-access codes are always refused, and only the /stand-in/ test calls grant VPN access
// or mark crypto invoices paid.
package com.teldarel.standin;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.*;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.*;
import java.nio.file.*;
import java.security.*;
import java.security.spec.ECGenParameterSpec;
import java.time.*;
import java.time.temporal.ChronoUnit;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.regex.*;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.net.ssl.*;
import org.json.*;

/**
 * Holds all state in plain maps. Routes are registered in the constructor and matched by dispatch,
 * and each handler runs under this instance's lock with the caller's session resolved from a
 * Bearer token. A Failure thrown anywhere becomes a JSON error reply with its own status.
 */
public final class ControlApiStandIn {
    static final SecureRandom RANDOM = new SecureRandom();
    /**
     * Opens both the PKCS12 keystore and its key entry in main.
     */
    static final char[] KEYSTORE_PASSWORD = "stand-in".toCharArray();
    /**
     * Sent with each signed policy and by the key route, so a client can match the key to the
     * signature.
     */
    static final String POLICY_KEY_ID = "transport-policy-v1";
    /**
     * attach enforces this for every account; the maxDevices field that entitlement reports is
     * computed separately, as 3 for premium and 1 otherwise.
     */
    static final int DEVICE_LIMIT = 3;
    /**
     * Takes 64 hex digits in either case with an optional 0x prefix; normalizeHash later maps all
     * of these spellings to one key.
     */
    static final Pattern TX_HASH = Pattern.compile("(0x)?[0-9a-fA-F]{64}");

    /**
     * xrayKey is unpadded base64url and wireGuardKey standard base64, each made from 32 random
     * bytes by server(), so they change on every run.
     */
    record Server(String id, String country, String city, String flag, int latencyMs, int baseLoad, boolean premiumOnly,
                  String xrayKey, String wireGuardKey) {}
    record Product(String id, String name, String priceUsd, int priceRub, Integer days, int savingsPercent) {}
    record Network(String id, String name, String kind, boolean available, List<String> tokens, String address) {}
    record DeviceCode(Account account, Instant expiresAt) {}
    /**
     * path is the matcher of the route's pattern, so id() reads its first capture group and only
     * works on routes that have one. text() trims the value and gives an empty string for a
     * missing key.
     */
    record Call(Session session, Matcher path, JSONObject body) {
        String id() { return path.group(1); }
        String text(String key) { return body.optString(key).trim(); }
    }
    record Reply(int status, byte[] body) {}
    /**
     * A route with auth needs a known Bearer token; a route without it still receives the session
     * when a valid token is sent.
     */
    record Route(String method, Pattern path, boolean auth, Handler handler) {}
    interface Handler { Reply handle(Call call) throws Exception; }

    @SuppressWarnings("serial")
    static final class Failure extends RuntimeException {
        final int status;
        Failure(int status, String code) { super(code, null, false, false); this.status = status; }
    }

    /** What a session (while anonymous) or an account has been granted. */
    static class Grants { Instant vpnUntil, premiumUntil; boolean lifetime; }

    /**
     * token is the Bearer credential, and id is the public handle used by device removal and
     * rewarded grants. While account is set, grants() reads the account's fields instead of the
     * session's own.
     */
    static final class Session extends Grants {
        final String id = uuid(), token = randomUrl(32), platform;
        Account account;
        String deviceName;
        Instant joinedAt;
        Session(String platform) { this.platform = platform; }
    }

    /**
     * The password is kept only as a PBKDF2 hash under a random per-account salt. devices keeps
     * insertion order, so snapshots list the devices in the order they joined.
     */
    static final class Account extends Grants {
        final String id = uuid(), email;
        final byte[] salt = randomBytes(16), passwordHash;
        final boolean admin;
        final Set<Session> devices = new LinkedHashSet<>();
        final List<Message> messages = new ArrayList<>();
        Account(String email, String password, boolean admin) {
            this.email = email; this.admin = admin; passwordHash = hash(salt, password);
        }
        /**
         * Throws on an empty conversation; supportInbox filters those out before calling it.
         */
        Message last() { return messages.get(messages.size() - 1); }
    }

    static final class Message {
        final String id = uuid(), accountId, sender, body;
        final Instant createdAt = now();
        Instant readByUserAt, readByAdminAt;
        Message(String accountId, String sender, String body) { this.accountId = accountId; this.sender = sender; this.body = body; }
        JSONObject json() {
            // Read times that are not yet set come out as JSON null through obj.
            return obj("id", id, "accountId", accountId, "sender", sender, "body", body, "createdAt", createdAt,
                "readByUserAt", readByUserAt, "readByAdminAt", readByAdminAt);
        }
    }

    /** An Xray lease or, with wireGuard set, a WireGuard tunnel. */
    static final class Lease {
        final String id = uuid();
        final Session session; final Server server; final boolean wireGuard; final JSONObject config;
        /**
         * Renewal moves expiresAt, and DELETE or detach sets revoked; revoked leases stay in the
         * map.
         */
        Instant expiresAt; boolean revoked;
        Lease(Session session, Server server, boolean wireGuard, JSONObject config) {
            this.session = session; this.server = server; this.wireGuard = wireGuard; this.config = config;
        }
    }

    static final class Invoice {
        final String id = uuid();
        final Session session; final Network network; final String token; final Product product;
        /**
         * markedPaidHash is set only by the test-only paid call, and transactionHash once
         * confirmInvoice succeeds.
         */
        final Instant expiresAt = now().plus(Duration.ofMinutes(30));
        String markedPaidHash, transactionHash;
        Invoice(Session session, Network network, String token, Product product) {
            this.session = session; this.network = network; this.token = token; this.product = product;
        }
    }

    /**
     * Fixed catalog whose keys are fresh on each run. The last two servers are premiumOnly, so
     * leases on them need premium.
     */
    final List<Server> servers = List.of(
        server("de-fra-01", "Германия", "Франкфурт", "🇩🇪", 38, 31, false),
        server("nl-ams-01", "Нидерланды", "Амстердам", "🇳🇱", 44, 24, false),
        server("fi-hel-01", "Финляндия", "Хельсинки", "🇫🇮", 29, 17, true),
        server("us-nyc-01", "США", "Нью-Йорк", "🇺🇸", 112, 42, true));
    /**
     * A null day count marks the lifetime product. cryptoOptions reports the first product, the
     * monthly one, as the headline price.
     */
    final List<Product> products = List.of(
        new Product("monthly", "1 месяц", "3", 250, 30, 0),
        new Product("yearly", "1 год", "29", 2400, 365, 20),
        new Product("lifetime", "Навсегда", "54", 4490, null, 0));
    /**
     * Recipient addresses are random on each run. The third network is unavailable and has an
     * empty address, so createInvoice refuses it.
     */
    final List<Network> networks = List.of(
        new Network("ethereum", "Ethereum", "evm", true, List.of("usdc", "usdt"), "0x" + HexFormat.of().formatHex(randomBytes(20))),
        new Network("ton", "TON", "ton", true, List.of("usdt"), "UQ" + randomUrl(36).substring(2)),
        new Network("solana", "Solana", "solana", false, List.of("usdc"), ""));
    /**
     * Sessions are indexed by token for Bearer lookup and by id for device removal and rewarded
     * grants; accounts by normalized email for login and by id for support conversations.
     */
    final Map<String, Session> sessionsByToken = new HashMap<>(), sessionsById = new HashMap<>();
    final Map<String, Account> accountsByEmail = new HashMap<>(), accountsById = new HashMap<>();
    final Map<String, Lease> leases = new HashMap<>();
    final Map<String, DeviceCode> deviceCodes = new HashMap<>();
    /**
     * settledHashes maps a normalized transaction hash to the invoice it paid, so one hash cannot
     * pay two invoices.
     */
    final Map<String, Invoice> invoices = new HashMap<>(), settledHashes = new HashMap<>();
    final List<Route> routes = new ArrayList<>();
    final KeyPair policyKey;
    /**
     * Drives WireGuard address assignment; it is only read and incremented in createLease, under
     * the dispatch lock.
     */
    long tunnelSeq;

    /**
     * Fails at once if the updates file cannot be read, and makes a fresh P-256 signing key for
     * this run. It then seeds an admin account when a setting is given and registers the routes.
     * dispatch tries the routes in the order they are added here.
     */
    ControlApiStandIn(Path updatesFile, String adminSetting) throws Exception {
        if (!Files.isReadable(updatesFile)) throw new IllegalArgumentException("cannot read " + updatesFile);
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        policyKey = generator.generateKeyPair();
        if (!adminSetting.isBlank()) {
            // Splits at the first colon, so the password may itself contain colons. No colon, or a
            // colon at the start (an empty email), is refused.
            int colon = adminSetting.indexOf(':');
            if (colon <= 0) throw new IllegalArgumentException("standin.admin must be email:password");
            addAccount(new Account(normalizeEmail(adminSetting.substring(0, colon)), adminSetting.substring(colon + 1), true));
        }
        route("POST", "/v1/sessions/anonymous", false, this::createSession);
        route("GET", "/v1/entitlements/me", true, c -> ok(obj("entitlement", entitlement(c.session()))));
        // Every code is refused, but only after authentication has passed.
        route("POST", "/v1/test-access/activate", true, c -> { throw fail(400, "invalid_test_access_code"); });
        route("GET", "/v1/servers", false, c -> serverCatalog());
        route("GET", "/v1/transport-policy", false, c -> transportPolicy());
        route("POST", "/v1/transports/xray/leases", true, c -> createLease(c, false));
        route("POST", "/v1/transports/xray/leases/([^/]+)/renew", true, c -> renewLease(c, false));
        // Only flags the lease. Because ownLease still finds revoked leases, a repeated DELETE
        // also answers 200.
        route("DELETE", "/v1/transports/xray/leases/([^/]+)", true, c -> { ownLease(c, false).revoked = true; return ok(obj()); });
        route("POST", "/v1/tunnels", true, c -> createLease(c, true));
        route("POST", "/v1/tunnels/([^/]+)/renew", true, c -> renewLease(c, true));
        route("DELETE", "/v1/tunnels/([^/]+)", true, c -> { ownLease(c, true).revoked = true; return ok(obj()); });
        // Register and login need an existing session token; that session becomes a device of the
        // account.
        route("POST", "/v1/accounts/register", true, this::register);
        route("POST", "/v1/accounts/login", true, this::login);
        route("GET", "/v1/accounts/me", true, c -> { requireAccount(c); return ok(snapshot(c.session())); });
        route("POST", "/v1/accounts/device-codes", true, this::createDeviceCode);
        route("POST", "/v1/accounts/device-codes/redeem", true, this::redeemDeviceCode);
        route("DELETE", "/v1/accounts/devices/([^/]+)", true, this::removeDevice);
        route("POST", "/v1/accounts/logout", true, c -> { requireAccount(c); detach(c.session()); return ok(obj()); });
        route("POST", "/v1/accounts/logout-all", true, c -> {
            // Copies the device set first, because detach removes each session from it.
            List.copyOf(requireAccount(c).devices).forEach(this::detach);
            return ok(obj());
        });
        route("POST", "/v1/account/link-codes", true, c -> createLinkCode());
        route("GET", "/v1/support/messages", true, c -> readConversation(requireAccount(c), false));
        route("POST", "/v1/support/messages", true, c -> postMessage(requireAccount(c), "user", c));
        route("GET", "/v1/support/conversations", true, this::supportInbox);
        // The id in these admin paths is the user's account id.
        route("GET", "/v1/support/conversations/([^/]+)/messages", true, c -> readConversation(conversationAccount(c), true));
        route("POST", "/v1/support/conversations/([^/]+)/messages", true, c -> postMessage(conversationAccount(c), "support", c));
        route("GET", "/v1/billing/crypto/options", false, c -> cryptoOptions());
        route("POST", "/v1/billing/crypto/invoices", true, this::createInvoice);
        route("POST", "/v1/billing/crypto/invoices/([^/]+)/confirm", true, this::confirmInvoice);
        // These routes skip authentication and name their target by the session id in the body or
        // the invoice id in the path.
        route("POST", "/stand-in/rewarded-grants", false, this::rewardedGrant);
        route("POST", "/stand-in/invoices/([^/]+)/paid", false, this::markInvoicePaid);
        route("GET", "/stand-in/transport-policy-key", false, c -> ok(obj("keyId", POLICY_KEY_ID,
            "publicKey", Base64.getEncoder().encodeToString(policyKey.getPublic().getEncoded()))));
        // Re-reads the file on each request and sends its bytes unchanged, still labelled as JSON
        // by handle.
        route("GET", "/client-updates.json", false, c -> new Reply(200, Files.readAllBytes(updatesFile)));
    }

    /**
     * Compiles each pattern once; dispatch requires it to match the whole raw path.
     */
    void route(String method, String path, boolean auth, Handler handler) {
        routes.add(new Route(method, Pattern.compile(path), auth, handler));
    }

    // ---- HTTP plumbing ----

    void handle(HttpExchange exchange) {
        // try-with-resources closes the exchange after the reply. A Failure becomes its own status
        // and code, and any other exception is printed and becomes a 500. An error while sending
        // is only printed, because part of the reply may already be out.
        try (exchange) {
            Reply reply;
            try {
                reply = dispatch(exchange);
            } catch (Failure failure) {
                reply = error(failure.status, failure.getMessage());
            } catch (Exception e) {
                e.printStackTrace();
                reply = error(500, "internal_error");
            }
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(reply.status(), reply.body().length);
            exchange.getResponseBody().write(reply.body());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Scans the routes in order against the raw, still percent-encoded path. If a route matches
     * the path but no route matches the method too, the answer is 405; if no route matches the
     * path, it is 404. Only the first route that matches both gets the body read and the session
     * looked up.
     */
    Reply dispatch(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getRawPath(), method = exchange.getRequestMethod();
        boolean knownPath = false;
        for (Route route : routes) {
            Matcher matcher = route.path().matcher(path);
            if (!matcher.matches()) continue;
            knownPath = true;
            if (!route.method().equals(method)) continue;
            // The body is read before the lock is taken, so a slow upload does not block other
            // requests.
            String text = new String(exchange.getRequestBody().readAllBytes(), UTF_8);
            String auth = Objects.requireNonNullElse(exchange.getRequestHeaders().getFirst("Authorization"), "");
            synchronized (this) {
                // A missing header, a header without the Bearer prefix and an unknown token all
                // leave session null; routes without auth then run with a null session.
                Session session = auth.startsWith("Bearer ") ? sessionsByToken.get(auth.substring(7).trim()) : null;
                if (route.auth() && session == null) throw fail(401, "unauthorized");
                JSONObject body;
                try {
                    // A blank body counts as an empty object. Text that is not a JSON object gives
                    // 400.
                    body = text.isBlank() ? obj() : new JSONObject(text);
                } catch (JSONException e) {
                    throw fail(400, "invalid_request");
                }
                // The handler runs while the lock is still held, so requests from the eight worker
                // threads change state one at a time.
                return route.handler().handle(new Call(session, matcher, body));
            }
        }
        throw knownPath ? fail(405, "method_not_allowed") : fail(404, "not_found");
    }

    static Failure fail(int status, String code) { return new Failure(status, code); }
    static Reply reply(int status, JSONObject json) { return new Reply(status, json.toString().getBytes(UTF_8)); }
    static Reply ok(JSONObject json) { return reply(200, json); }
    /**
     * Every error reply is a JSON object whose single error field holds the code.
     */
    static Reply error(int status, String code) { return reply(status, obj("error", code)); }

    /** A JSON object from key/value pairs: null becomes JSON null, an Instant an ISO string, a collection an array. */
    static JSONObject obj(Object... pairs) {
        JSONObject json = new JSONObject();
        try {
            // Arguments alternate key and value; an odd count or a key that is not a String
            // throws.
            for (int i = 0; i < pairs.length; i += 2) json.put((String) pairs[i], value(pairs[i + 1]));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return json;
    }

    static Object value(Object v) {
        if (v == null) return JSONObject.NULL;
        // Instants are cut to whole seconds first, so 12:00:00.750Z is written as 12:00:00Z.
        // Collections are converted element by element, recursively, and anything else passes
        // through unchanged.
        if (v instanceof Instant instant) return instant.truncatedTo(ChronoUnit.SECONDS).toString();
        if (!(v instanceof Collection<?> items)) return v;
        JSONArray array = new JSONArray();
        items.forEach(item -> array.put(value(item)));
        return array;
    }

    // ---- sessions and entitlements ----

    Reply createSession(Call c) {
        // A missing or blank platform becomes android. The new session has no grants, so its
        // entitlement is free and without VPN access.
        Session session = new Session(c.text("platform").isEmpty() ? "android" : c.text("platform"));
        sessionsByToken.put(session.token, session);
        sessionsById.put(session.id, session);
        return reply(201, obj("session", obj("id", session.id), "accessToken", session.token, "entitlement", entitlement(session)));
    }

    /**
     * While signed in, the account's grants replace the session's own, which stay untouched until
     * detach clears them.
     */
    static Grants grants(Session s) { return s.account != null ? s.account : s; }
    /**
     * lifetime overrides any date, and a premiumUntil in the past counts as no premium.
     */
    static boolean premium(Grants g) { return g.lifetime || (g.premiumUntil != null && g.premiumUntil.isAfter(now())); }
    /**
     * Premium alone gives VPN access, even with no vpnUntil.
     */
    static boolean vpnAccess(Grants g) { return premium(g) || (g.vpnUntil != null && g.vpnUntil.isAfter(now())); }

    static JSONObject entitlement(Session s) {
        Grants g = grants(s);
        boolean premium = premium(g);
        // An anonymous session reports one active device.
        return obj("planId", premium ? "premium" : "free", "planName", premium ? "Premium" : "Free", "adsEnabled", !premium,
            "activeDevices", s.account != null ? s.account.devices.size() : 1, "maxDevices", premium ? 3 : 1,
            "vpnAccessActive", vpnAccess(g), "vpnAccessUntil", g.vpnUntil, "premiumUntil", g.premiumUntil,
            "lifetimePremium", g.lifetime);
    }

    // ---- servers, leases, tunnels, policy ----

    Reply serverCatalog() {
        List<JSONObject> list = new ArrayList<>();
        for (Server s : servers) {
            // Only leases that are neither revoked nor expired count; each one adds 5 points of
            // load, capped at 100. For example, base 31 with 3 live leases gives 46.
            long active = leases.values().stream().filter(l -> l.server == s && !l.revoked && l.expiresAt.isAfter(now())).count();
            list.add(obj("id", s.id(), "country", s.country(), "city", s.city(), "flag", s.flag(), "latencyMs", s.latencyMs(),
                "loadPercent", Math.min(100, s.baseLoad() + 5 * active), "premiumOnly", s.premiumOnly(), "status", "active"));
        }
        return ok(obj("environment", "stand-in", "servers", list));
    }

    /** Access checks shared by leases and tunnels; returns the expiry a new or renewed lease gets. */
    static Instant leaseExpiry(Session session, Server server) {
        Grants g = grants(session);
        if (!vpnAccess(g)) throw fail(403, "vpn_access_required");
        if (server.premiumOnly() && !premium(g)) throw fail(403, "premium_required");
        Instant expiry = now().plus(Duration.ofMinutes(30));
        // A lease lasts 30 minutes, but without premium it is cut at vpnUntil: 10 minutes of
        // access left gives a 10-minute lease. Without premium, vpnAccess has already made sure
        // vpnUntil is set, so this comparison never sees null.
        return premium(g) || expiry.isBefore(g.vpnUntil) ? expiry : g.vpnUntil;
    }

    Reply createLease(Call c, boolean wireGuard) {
        // A WireGuard key must be standard base64 that decodes to exactly 32 bytes.
        if (wireGuard && !isWireGuardKey(c.text("clientPublicKey"))) throw fail(400, "invalid_public_key");
        Server server = servers.stream().filter(s -> s.id().equals(c.text("serverId"))).findFirst()
            .orElseThrow(() -> fail(404, "server_not_found"));
        // The server is looked up before access is checked, so an unknown server gives 404 before
        // any 403.
        Instant expiry = leaseExpiry(c.session(), server);
        JSONObject config = wireGuard
            ? obj("serverPublicKey", server.wireGuardKey(), "endpoint", "127.0.0.1:51820",
                "endpointCandidates", List.of("127.0.0.1:51821", "127.0.0.1:51820"),
                "assignedAddresses", List.of("10.66.0." + (2 + tunnelSeq++ % 253) + "/32"), "dnsServers", List.of("10.66.0.1"),
                "allowedIps", List.of("0.0.0.0/0"), "mtu", 1280, "persistentKeepaliveSeconds", 25)
            : obj("address", "127.0.0.1", "port", 8443, "clientId", uuid(), "publicKey", server.xrayKey(),
                "shortId", HexFormat.of().formatHex(randomBytes(4)), "path", "/xhttp", "serverName", "api.control-service.example",
                "expectedExitIp", "127.0.0.1");
        Lease lease = new Lease(c.session(), server, wireGuard, config);
        lease.expiresAt = expiry;
        leases.put(lease.id, lease);
        return reply(201, leaseJson(lease, true));
    }

    Reply renewLease(Call c, boolean wireGuard) {
        Lease lease = ownLease(c, wireGuard);
        // A revoked lease can still be deleted, but not renewed.
        if (lease.revoked) throw fail(404, wireGuard ? "tunnel_not_found" : "lease_not_found");
        // Renewal does not extend from the old expiry; it restarts the window from now, clipped as
        // in leaseExpiry.
        lease.expiresAt = leaseExpiry(c.session(), lease.server);
        // Renewing an Xray lease returns the full lease with its config again; renewing a tunnel
        // returns only its id and new expiry.
        return ok(leaseJson(lease, !wireGuard));
    }

    /** A lease or tunnel of the calling session, revoked ones included (so DELETE is idempotent). */
    Lease ownLease(Call c, boolean wireGuard) {
        Lease lease = leases.get(c.id());
        // Another session's lease, or a tunnel id used on a lease route (or the other way round),
        // answers 404 just like an unknown id.
        if (lease == null || lease.wireGuard != wireGuard || lease.session != c.session()) {
            throw fail(404, wireGuard ? "tunnel_not_found" : "lease_not_found");
        }
        return lease;
    }

    static JSONObject leaseJson(Lease l, boolean full) {
        // The id field is named tunnelId for WireGuard and leaseId for Xray.
        String idKey = l.wireGuard ? "tunnelId" : "leaseId";
        return full ? obj(idKey, l.id, "serverId", l.server.id(), "expiresAt", l.expiresAt, "config", l.config)
            : obj(idKey, l.id, "expiresAt", l.expiresAt);
    }

    static boolean isWireGuardKey(String key) {
        try {
            // The standard decoder throws on characters outside its alphabet, such as the
            // base64url ones, and that counts as an invalid key.
            return Base64.getDecoder().decode(key).length == 32;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * Signs the exact payload bytes with SHA256withECDSA, which gives a DER signature, and sends
     * the payload and signature as unpadded base64url, so a client verifies these bytes rather
     * than re-serialized JSON. Each request issues a fresh payload that is valid for 7 days.
     */
    Reply transportPolicy() throws Exception {
        Instant now = now();
        JSONObject wireGuard = obj("enabled", true, "totalConnectTimeoutMs", 24000, "endpointConnectTimeoutMs", 8000,
            "maximumEndpointCandidates", 3);
        byte[] payload = obj("schemaVersion", 1, "policyVersion", 1, "issuedAt", now, "expiresAt", now.plus(Duration.ofDays(7)),
            "transports", obj("wireGuard", wireGuard)).toString().getBytes(UTF_8);
        Signature signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign(policyKey.getPrivate());
        signer.update(payload);
        Base64.Encoder url = Base64.getUrlEncoder().withoutPadding();
        return ok(obj("keyId", POLICY_KEY_ID, "algorithm", "ES256-DER", "payload", url.encodeToString(payload),
            "signature", url.encodeToString(signer.sign())));
    }

    // ---- accounts ----

    Reply register(Call c) {
        // The email is trimmed and lowercased and needs exactly one @ with text on both sides and
        // no whitespace. The password is read untrimmed and needs at least 8 characters.
        if (c.session().account != null) throw fail(409, "already_signed_in");
        String email = normalizeEmail(c.text("email")), password = c.body().optString("password");
        if (!email.matches("[^@\\s]+@[^@\\s]+")) throw fail(400, "invalid_email");
        if (password.length() < 8) throw fail(400, "weak_password");
        if (accountsByEmail.containsKey(email)) throw fail(409, "email_taken");
        // A new account has no devices yet, so attach's limit check cannot refuse here.
        attach(c, addAccount(new Account(email, password, false)));
        return reply(201, snapshot(c.session()));
    }

    Reply login(Call c) {
        if (c.session().account != null) throw fail(409, "already_signed_in");
        Account account = accountsByEmail.get(normalizeEmail(c.text("email")));
        // An unknown email and a wrong password get the same reply, and MessageDigest.isEqual
        // takes the same time wherever the hashes differ.
        if (account == null || !MessageDigest.isEqual(account.passwordHash, hash(account.salt, c.body().optString("password")))) {
            // 403 rather than 401: the JDK's HttpURLConnection drops the body of a 401 to a streamed POST.
            throw fail(403, "invalid_credentials");
        }
        attach(c, account);
        return ok(snapshot(c.session()));
    }

    Reply createDeviceCode(Call c) {
        Account account = requireAccount(c);
        String code;
        // Draws 7-digit codes padded with leading zeros (42 becomes 0000042) until it finds one
        // that is not in the map. Expired codes are never removed, so they still block reuse.
        do code = String.format(Locale.ROOT, "%07d", RANDOM.nextInt(10_000_000)); while (deviceCodes.containsKey(code));
        DeviceCode deviceCode = new DeviceCode(account, now().plus(Duration.ofMinutes(5)));
        deviceCodes.put(code, deviceCode);
        return ok(obj("code", code, "expiresAt", deviceCode.expiresAt()));
    }

    Reply redeemDeviceCode(Call c) {
        DeviceCode code = deviceCodes.get(c.text("code"));
        if (code == null) throw fail(400, "invalid_login_code");
        // A code works until, but not at, its expiry, which is five minutes after it was made.
        if (!now().isBefore(code.expiresAt())) throw fail(410, "login_code_expired");
        // Unknown and expired codes are reported before the caller's sign-in state is checked.
        if (c.session().account != null) throw fail(409, "already_signed_in");
        // If attach throws at the device limit, the code is kept and can be tried again.
        attach(c, code.account());
        deviceCodes.remove(c.text("code")); // single use: a second redemption finds no code
        return ok(snapshot(c.session()));
    }

    Reply removeDevice(Call c) {
        Session device = sessionsById.get(c.id());
        // For an unknown id this answers 404 even to a signed-out caller, because requireAccount
        // is only reached once a device is found.
        if (device == null || device.account != requireAccount(c)) throw fail(404, "device_not_found");
        // A device cannot remove itself this way; logout does that.
        if (device == c.session()) throw fail(400, "cannot_remove_current_device");
        detach(device);
        return ok(obj());
    }

    static Reply createLinkCode() {
        StringBuilder code = new StringBuilder();
        // Eight characters, each drawn from A to Z and 0 to 9.
        RANDOM.ints(8, 0, 36).forEach(i -> code.append("ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".charAt(i)));
        return reply(201, obj("code", code.toString(), "expiresAt", now().plus(Duration.ofMinutes(10))));
    }

    Account addAccount(Account account) {
        accountsByEmail.put(account.email, account);
        accountsById.put(account.id, account);
        return account;
    }

    /** Joins the calling session to the account as a device; the account's entitlement applies from then on. */
    static void attach(Call c, Account account) {
        // Checks only the limit; each caller has already made sure the session has no account.
        if (account.devices.size() >= DEVICE_LIMIT) throw fail(409, "device_limit_reached");
        Session session = c.session();
        session.account = account;
        session.deviceName = c.text("deviceName").isEmpty() ? "Android" : c.text("deviceName");
        session.joinedAt = now();
        account.devices.add(session);
    }

    /** The session leaves its account and starts over as a free anonymous session; its leases and tunnels end. */
    void detach(Session session) {
        // session.account must be set. Each caller guarantees this through requireAccount or by
        // taking the session from an account's devices.
        session.account.devices.remove(session);
        session.account = null;
        // The session's own grants are cleared too, so access it had before signing in is also
        // lost.
        session.vpnUntil = session.premiumUntil = null;
        session.lifetime = false;
        // Revoked leases stay in the map, so serverCatalog stops counting them and renewal answers
        // 404.
        leases.values().stream().filter(l -> l.session == session).forEach(l -> l.revoked = true);
    }

    static Account requireAccount(Call c) {
        if (c.session().account == null) throw fail(403, "account_required");
        return c.session().account;
    }

    /**
     * Needs a signed-in session. A device's createdAt is the time it joined the account, not the
     * time the session was made.
     */
    static JSONObject snapshot(Session session) {
        Account account = session.account;
        List<JSONObject> devices = account.devices.stream()
            .map(d -> obj("id", d.id, "name", d.deviceName, "platform", d.platform, "createdAt", d.joinedAt)).toList();
        return obj("account", obj("id", account.id, "email", account.email, "activeDevices", account.devices.size(),
                "deviceLimit", DEVICE_LIMIT, "isSupportAdmin", account.admin, "devices", devices),
            "session", obj("id", session.id), "entitlement", entitlement(session));
    }

    // ---- support ----

    static Account requireAdmin(Call c) {
        if (c.session().account == null || !c.session().account.admin) throw fail(403, "support_admin_required");
        return c.session().account;
    }

    Account conversationAccount(Call c) {
        requireAdmin(c);
        // Any existing account id opens a conversation, even one with no messages.
        return Optional.ofNullable(accountsById.get(c.id())).orElseThrow(() -> fail(404, "conversation_not_found"));
    }

    /**
     * Stamps, with the time of this read, only the other side's messages that are still unread:
     * the admin view marks user messages, the user view support messages. All messages are
     * returned either way.
     */
    Reply readConversation(Account account, boolean asAdmin) {
        for (Message m : account.messages) {
            if (asAdmin && m.sender.equals("user") && m.readByAdminAt == null) m.readByAdminAt = now();
            if (!asAdmin && m.sender.equals("support") && m.readByUserAt == null) m.readByUserAt = now();
        }
        List<JSONObject> messages = account.messages.stream().map(Message::json).toList();
        return ok(obj("conversation", obj("account", accountRef(account), "messages", messages)));
    }

    Reply postMessage(Account account, String sender, Call c) {
        String text = c.text("message");
        // The trimmed text must be 1 to 2000 characters.
        if (text.isEmpty() || text.length() > 2000) throw fail(400, "invalid_message");
        Message message = new Message(account.id, sender, text);
        // The author's own message counts as read by them at creation, so it never shows as unread
        // to its sender.
        if (sender.equals("user")) message.readByUserAt = message.createdAt; else message.readByAdminAt = message.createdAt;
        account.messages.add(message);
        return reply(201, obj("message", message.json()));
    }

    Reply supportInbox(Call c) {
        requireAdmin(c);
        // Lists accounts that have at least one message, newest last message first. unreadCount
        // counts user messages that no admin has read.
        List<JSONObject> list = accountsById.values().stream().filter(a -> !a.messages.isEmpty())
            .sorted(Comparator.comparing((Account a) -> a.last().createdAt).reversed())
            .map(a -> obj("account", accountRef(a), "lastMessage", a.last().json(),
                "unreadCount", a.messages.stream().filter(m -> m.sender.equals("user") && m.readByAdminAt == null).count()))
            .toList();
        return ok(obj("conversations", list));
    }

    static JSONObject accountRef(Account a) { return obj("id", a.id, "email", a.email); }

    // ---- crypto billing ----

    Reply cryptoOptions() {
        // The product without a day count gets durationDays null and lifetime true.
        List<JSONObject> productList = products.stream().map(p -> obj("id", p.id(), "name", p.name(), "priceUsd", p.priceUsd(),
            "priceRub", p.priceRub(), "durationDays", p.days(), "lifetime", p.days() == null, "savingsPercent", p.savingsPercent())).toList();
        // Each token's symbol is its id in upper case.
        List<JSONObject> networkList = networks.stream().map(n -> obj("id", n.id(), "name", n.name(), "kind", n.kind(),
            "available", n.available(), "tokens", n.tokens().stream().map(t -> obj("id", t, "symbol", t.toUpperCase())).toList()))
            .toList();
        Product monthly = products.get(0);
        // The top-level priceUsd and premiumDays repeat the first product.
        return ok(obj("priceUsd", monthly.priceUsd(), "premiumDays", monthly.days(), "products", productList, "networks", networkList));
    }

    Reply createInvoice(Call c) {
        String token = c.text("token");
        // Network id, availability and token support are checked together, so any mismatch gives
        // the same error; an unknown product then gives invalid_product.
        Network network = networks.stream().filter(n -> n.id().equals(c.text("network")) && n.available() && n.tokens().contains(token))
            .findFirst().orElseThrow(() -> fail(400, "crypto_network_not_configured"));
        Product product = products.stream().filter(p -> p.id().equals(c.text("productId"))).findFirst()
            .orElseThrow(() -> fail(400, "invalid_product"));
        Invoice invoice = new Invoice(c.session(), network, token, product);
        invoices.put(invoice.id, invoice);
        return reply(201, obj("invoice", invoiceJson(invoice)));
    }

    Reply confirmInvoice(Call c) {
        Invoice invoice = invoices.get(c.id());
        // Only the session that created the invoice may confirm it; any other session gets the
        // same 404 as for a missing id.
        if (invoice == null || invoice.session != c.session()) throw fail(404, "invoice_not_found");
        String given = c.text("transactionHash"), hash = normalizeHash(given);
        // Confirming an already paid invoice again with its own hash just repeats the answer.
        if (invoice.transactionHash != null && hash.equals(normalizeHash(invoice.transactionHash))) return ok(paidInvoice(invoice));
        // After the repeat check, the order is expiry, hash format, use on another invoice, then
        // whether the test-only call marked this hash. For example, a well-formed hash sent before
        // the invoice is marked paid gives 409 transaction_not_confirmed.
        if (!now().isBefore(invoice.expiresAt)) throw fail(410, "crypto_invoice_expired");
        if (!TX_HASH.matcher(given).matches()) throw fail(400, "invalid_transaction_hash");
        if (settledHashes.containsKey(hash)) throw fail(409, "crypto_transaction_already_used");
        if (!hash.equals(invoice.markedPaidHash)) throw fail(409, "transaction_not_confirmed");
        // Payment credits the account when the session is signed in, otherwise the session itself.
        Grants g = grants(c.session());
        if (invoice.product.days() == null) {
            g.lifetime = true;
        } else {
            // A day product extends from the current premium end when that is still ahead,
            // otherwise from now: 10 days left plus a 30-day plan gives 40 days. Lifetime only
            // sets the flag and leaves premiumUntil as it is.
            Instant from = g.premiumUntil != null && g.premiumUntil.isAfter(now()) ? g.premiumUntil : now();
            g.premiumUntil = from.plus(Duration.ofDays(invoice.product.days()));
        }
        // The hash is stored as given, while settledHashes is keyed by its normalized form.
        invoice.transactionHash = given;
        settledHashes.put(hash, invoice);
        return ok(paidInvoice(invoice));
    }

    JSONObject paidInvoice(Invoice invoice) {
        return obj("invoice", invoiceJson(invoice), "entitlement", entitlement(invoice.session));
    }

    static JSONObject invoiceJson(Invoice i) {
        // The price becomes a decimal with two places, so 29 is shown as 29.00.
        String address = i.network.address(), amount = new BigDecimal(i.product.priceUsd()).setScale(2).toPlainString();
        String walletUri = i.network.kind().equals("ton") ? "ton://transfer/" + address + "?amount=" + amount
            : i.network.id() + ":" + address + "?amount=" + amount;
        // Status is worked out on each read: paid once confirmed, otherwise pending until expiry,
        // then expired.
        String status = i.transactionHash != null ? "paid" : now().isBefore(i.expiresAt) ? "pending" : "expired";
        return obj("invoiceId", i.id, "network", i.network.id(), "networkName", i.network.name(), "token", i.token,
            "tokenSymbol", i.token.toUpperCase(), "productId", i.product.id(), "productName", i.product.name(),
            "amount", amount, "payerAddress", "", "recipientAddress", address, "walletUri", walletUri, "expiresAt", i.expiresAt,
            "status", status, "transactionHash", i.transactionHash);
    }

    static String normalizeHash(String hash) {
        String lower = hash.toLowerCase(Locale.ROOT);
        // Lowercasing first means a 0X prefix is stripped as well, so 0xAB and ab give the same
        // key.
        return lower.startsWith("0x") ? lower.substring(2) : lower;
    }

    // ---- test-only calls (nothing in the app sends these) ----

    Reply rewardedGrant(Call c) {
        // Finds the session by its public id from the body, not by token, and adds two hours to
        // whichever grants apply, stacking on time still left: 30 minutes left becomes 2 h 30 min.
        Session session = sessionsById.get(c.text("sessionId"));
        if (session == null) throw fail(404, "session_not_found");
        Grants g = grants(session);
        Instant from = g.vpnUntil != null && g.vpnUntil.isAfter(now()) ? g.vpnUntil : now();
        g.vpnUntil = from.plus(Duration.ofHours(2));
        return ok(obj("entitlement", entitlement(session)));
    }

    Reply markInvoicePaid(Call c) {
        Invoice invoice = invoices.get(c.id());
        if (invoice == null) throw fail(404, "invoice_not_found");
        // Checks only the format, and stores the normalized hash that confirmInvoice compares
        // against. Invoices that are expired or already paid can still be marked.
        if (!TX_HASH.matcher(c.text("transactionHash")).matches()) throw fail(400, "invalid_transaction_hash");
        invoice.markedPaidHash = normalizeHash(c.text("transactionHash"));
        return ok(obj());
    }

    // ---- helpers ----

    static Server server(String id, String country, String city, String flag, int latency, int load, boolean premiumOnly) {
        return new Server(id, country, city, flag, latency, load, premiumOnly,
            Base64.getUrlEncoder().withoutPadding().encodeToString(randomBytes(32)), Base64.getEncoder().encodeToString(randomBytes(32)));
    }

    static Instant now() { return Instant.now(); }
    static String uuid() { return UUID.randomUUID().toString(); }
    static String normalizeEmail(String email) { return email.trim().toLowerCase(Locale.ROOT); }
    static byte[] randomBytes(int n) { byte[] b = new byte[n]; RANDOM.nextBytes(b); return b; }
    static String randomUrl(int n) { return Base64.getUrlEncoder().withoutPadding().encodeToString(randomBytes(n)); }

    /**
     * PBKDF2 with HMAC-SHA256, 10,000 iterations and a 256-bit output; login recomputes it with
     * the stored salt and compares.
     */
    static byte[] hash(byte[] salt, String password) {
        try {
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(new PBEKeySpec(password.toCharArray(), salt, 10_000, 256)).getEncoded();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Expects the keystore path and then the updates file path, and reads the admin seed from the
     * standin.admin system property. It serves HTTPS on loopback port 443 through one context for
     * every path, with eight worker threads.
     */
    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: ControlApiStandIn <keystore.p12> <client-updates.json>");
            System.exit(2);
        }
        ControlApiStandIn standIn = new ControlApiStandIn(Path.of(args[1]), System.getProperty("standin.admin", ""));
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Path.of(args[0]))) {
            keyStore.load(in, KEYSTORE_PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, KEYSTORE_PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        // Null trust managers and a null random source select the platform defaults.
        tls.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 443), 64);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", standIn::handle);
        server.setExecutor(Executors.newFixedThreadPool(8));
        server.start();
        System.out.println("stand-in listening");
    }
}
