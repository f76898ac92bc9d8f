/*
 * Stand-in for the app's REST backend, a server this project can't have: an HTTPS server from the
 * JDK on 127.0.0.1:443 under /api/index.php, answering the calls the app makes (see
 * shared/BACKEND.md) from state held in memory for one run. Accounts, sessions, SMS codes,
 * properties, houses, tenancies, charges, payments, invoices and the M-Pesa requests live here;
 * the figures come from Ledger. Its SMS and M-Pesa parts are stand-ins too: no message leaves the
 * machine (each is logged and kept in sms), and no M-Pesa request is ever confirmed by itself.
 */
package backend;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StandInBackend implements HttpHandler {
    public static final String BASE = "/api/index.php";
    static final ZoneId ZONE = ZoneId.of("Africa/Nairobi");
    static final List<String> KINDS = Arrays.asList("deposit", "electricity", "water", "garbage");
    private static final String SERVER_KEY = "standin.backend.server";
    private static StandInBackend instance;
    private static HttpServer server;

    /** Every SMS the backend "sent": {phone, text}. */
    public final List<String[]> sms = new ArrayList<>();
    final Map<String, JSONObject> logins = new LinkedHashMap<>();
    final Map<String, String> tokens = new HashMap<>();
    final Map<String, JSONObject> challenges = new HashMap<>();
    final Map<String, JSONObject> properties = new LinkedHashMap<>();
    final Map<String, JSONObject> units = new LinkedHashMap<>();
    final Map<String, JSONObject> leases = new LinkedHashMap<>();
    final Map<String, JSONObject> payments = new LinkedHashMap<>();
    final Map<String, JSONObject> charges = new LinkedHashMap<>();
    final Map<String, JSONObject> invoices = new LinkedHashMap<>();
    /** M-Pesa requests by request_id; only a test changes their status. */
    public final Map<String, JSONObject> gateway = new LinkedHashMap<>();
    final Map<String, JSONObject> paymentKeys = new HashMap<>();
    final Map<String, JSONObject> chargeRequests = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    final Ledger ledger = new Ledger(this);

    /**
     * Starts the server for this class loader unless it is the one running, stopping one that
     * another class loader started, and returns it with its state emptied.
     */
    public static synchronized StandInBackend start() throws Exception {
        if (server == null || System.getProperties().get(SERVER_KEY) != server) {
            Object old = System.getProperties().get(SERVER_KEY);
            if (old instanceof HttpServer) ((HttpServer) old).stop(0);
            char[] password = System.getProperty("standin.keystore.password").toCharArray();
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(System.getProperty("standin.keystore"))) {
                keys.load(in, password);
            }
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keys, password);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(keyManagers.getKeyManagers(), null, null);
            HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(tls));
            instance = new StandInBackend();
            https.createContext(BASE, instance);
            https.setExecutor(Executors.newCachedThreadPool());
            https.start();
            server = https;
            System.getProperties().put(SERVER_KEY, server);
        }
        instance.reset();
        return instance;
    }

    public synchronized void reset() {
        for (Map<?, ?> table : Arrays.asList(logins, tokens, challenges, properties, units, leases, payments,
                charges, invoices, gateway, paymentKeys, chargeRequests)) {
            table.clear();
        }
        sms.clear();
    }

    /** A failed call: its status and the detail the app shows. */
    static final class Fail extends RuntimeException {
        final int status;

        Fail(int status, String detail) {
            super(detail);
            this.status = status;
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String reply;
        try {
            String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject body = text.isEmpty() ? new JSONObject() : new JSONObject(text);
            Map<String, String> query = new HashMap<>();
            String raw = exchange.getRequestURI().getRawQuery();
            if (raw != null) for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
            synchronized (this) {
                reply = route(exchange.getRequestMethod(), exchange.getRequestURI().getPath().substring(BASE.length()),
                        query, body, exchange.getRequestHeaders()).toString();
            }
        } catch (Fail fail) {
            status = fail.status;
            reply = obj("detail", fail.getMessage()).toString();
        } catch (Exception error) {
            error.printStackTrace();
            status = error instanceof JSONException ? 400 : 500;
            reply = obj("detail", "The request could not be read.").toString();
        }
        byte[] out = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(out);
        }
    }

    private JSONObject route(String method, String path, Map<String, String> query, JSONObject body, Headers headers) throws JSONException {
        String[] seg = path.substring(1).split("/");
        String id = "";
        if (seg.length >= 2 && Arrays.asList("properties", "units", "leases", "charges", "payments", "invoices").contains(seg[0])) {
            id = seg[1];
            seg[1] = "*";
        } else if (seg.length == 3 && seg[0].equals("gateway") && seg[1].equals("status")) {
            id = seg[2];
            seg[2] = "*";
        }
        String key = method + " /" + String.join("/", seg);
        switch (key) {
            case "POST /auth/register/request-code": return requestCode(body.optString("phone"), "owner", "register");
            case "POST /auth/register": return register(body);
            case "POST /auth/login": return login("owner", body);
            case "POST /auth/tenant/login": return login("tenant", body);
            case "POST /auth/owner/sms-reset/request": return requestCode(body.optString("phone"), "owner", "reset");
            case "POST /auth/tenant/sms-reset/request": return requestCode(body.optString("phone"), "tenant", "reset");
            case "POST /auth/owner/sms-reset/confirm": return confirmReset("owner", body);
            case "POST /auth/tenant/sms-reset/confirm": return confirmReset("tenant", body);
            default:
        }
        JSONObject me = signedIn(headers);
        String today = LocalDate.now(ZONE).toString();
        String month = query.containsKey("month") ? month(query.get("month")) : YearMonth.now(ZONE).toString();
        switch (key) {
            case "POST /auth/logout":
                tokens.remove(token(headers));
                return obj();
            case "GET /auth/me":
                return obj("property_kind", me.optString("property_kind"), "reminders_enabled", me.optBoolean("reminders_enabled", true),
                        "must_change_password", me.optBoolean("temporary"));
            case "POST /auth/password":
            case "POST /auth/tenant/password": return changePassword(me, body);
            case "GET /records": return records(me);
            case "GET /dashboard": return ledger.dashboard(me, month);
            case "GET /statement": return ledger.statement(leases.get(me.optString("lease_id")), month);
            case "GET /invoices":
                JSONArray list = new JSONArray();
                for (JSONObject invoice : invoices.values()) {
                    if (mine(invoice, me) && (isTenant(me) || invoice.optString("rent_month").equals(month))) {
                        list.put(ledger.invoiceView(invoice));
                    }
                }
                return obj("invoices", list);
            case "GET /invoices/*": return ledger.invoiceView(row(invoices, id, me));
            case "POST /gateway/pay": return pay(me, body);
            case "GET /gateway/status/*": return row(gateway, id, me);
            case "GET /payments/*/receipt": return receipt(row(payments, id, me), logins.get(me.optString(isTenant(me) ? "owner_id" : "id")));
            case "GET /gateway/requests":
                JSONArray requests = new JSONArray();
                for (JSONObject request : gateway.values()) if (mine(request, me)) requests.put(request);
                return obj("requests", requests);
            default:
        }
        if (isTenant(me)) throw new Fail(403, "Only the house owner can do this.");
        String owner = me.optString("id");
        switch (key) {
            case "PATCH /owner/profile":
                String kind = body.optString("property_kind");
                if (!Arrays.asList("hostels", "apartments", "rentals").contains(kind)) throw new Fail(422, "Choose a property category.");
                me.put("property_kind", kind);
                return obj("property_kind", kind);
            case "PATCH /owner/reminders":
                me.put("reminders_enabled", body.optBoolean("enabled"));
                return obj("reminders_enabled", body.optBoolean("enabled"));
            case "POST /properties": return saveProperty(null, body, owner);
            case "PATCH /properties/*": return saveProperty(row(properties, id, me), body, owner);
            case "POST /units": return saveUnit(null, body, me);
            case "PATCH /units/*": return saveUnit(row(units, id, me), body, me);
            case "POST /properties/*/archive":
            case "POST /units/*/archive":
            case "POST /leases/*/archive":
                return row(table(seg[0]), id, me).put("archived_at", Instant.now().toString());
            case "POST /properties/*/restore":
            case "POST /units/*/restore":
            case "POST /leases/*/restore":
                return row(table(seg[0]), id, me).put("archived_at", JSONObject.NULL);
            case "POST /leases": return createLease(me, body);
            case "PATCH /leases/*/contact": return contact(row(leases, id, me), body);
            case "POST /leases/*/access": return access(row(leases, id, me), body);
            case "POST /leases/*/welcome-sms": return welcome(row(leases, id, me));
            case "POST /leases/*/end": return endLease(row(leases, id, me), body, today);
            case "GET /leases/*/statement": return ledger.statement(row(leases, id, me), month);
            case "POST /charges": return addCharge(me, body);
            case "POST /charges/*/void": return row(charges, id, me).put("voided_at", reason(body, Instant.now().toString()));
            case "POST /payments": return addPayment(me, body, headers.getFirst("Idempotency-Key"));
            case "POST /payments/*/void": return row(payments, id, me).put("void_reason", reason(body, null));
            case "POST /invoices": return createInvoice(me, body);
            case "POST /invoices/*/remind": return remind(row(invoices, id, me));
            default:
                throw new Fail(404, "Not found.");
        }
    }

    // ---- Accounts and sessions ----

    private JSONObject signedIn(Headers headers) {
        String accountId = tokens.get(token(headers));
        if (accountId == null) throw new Fail(401, "Sign in again.");
        return logins.get(accountId);
    }

    private static String token(Headers headers) {
        String value = headers.getFirst("Authorization");
        return value != null && value.startsWith("Bearer ") ? value.substring(7) : "";
    }

    static boolean isTenant(JSONObject me) {
        return me.optString("role").equals("tenant");
    }

    private JSONObject findLogin(String role, String phone) {
        JSONObject found = null;
        for (JSONObject login : logins.values()) {
            if (login.optString("role").equals(role) && login.optString("phone").equals(phone)) found = login;
        }
        return found;
    }

    private JSONObject session(JSONObject login) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, login.optString("id"));
        return obj("access_token", token, "role", login.optString("role"),
                "owner", obj("id", login.optString("id"), "name", login.optString("name")));
    }

    private void revokeSessions(JSONObject login) {
        tokens.values().removeIf(login.optString("id")::equals);
    }

    private JSONObject requestCode(String phone, String role, String purpose) {
        if (phone.trim().isEmpty()) throw new Fail(422, "Enter your phone number.");
        String challengeId = UUID.randomUUID().toString();
        String code = String.format("%06d", random.nextInt(1_000_000));
        challenges.put(challengeId, obj("phone", phone, "role", role, "purpose", purpose, "code", code,
                "expires", System.currentTimeMillis() + 5 * 60_000));
        if (purpose.equals("register") || findLogin(role, phone) != null) {
            sendSms(phone, "Your Keja Flow " + (purpose.equals("register") ? "activation" : "password reset") + " code is " + code + ". It expires in 5 minutes.");
        }
        return obj("challenge_id", challengeId);
    }

    private void checkCode(String challengeId, String purpose, String role, String phone, String code) {
        JSONObject challenge = challenges.get(challengeId);
        if (challenge == null || !challenge.optString("purpose").equals(purpose) || !challenge.optString("role").equals(role)
                || !challenge.optString("phone").equals(phone) || !challenge.optString("code").equals(code)
                || challenge.optLong("expires") < System.currentTimeMillis()) {
            throw new Fail(422, "The code is wrong or has expired. Request a new code.");
        }
        challenges.remove(challengeId);
    }

    private static String password(String value) {
        if (value.length() < 8 || value.length() > 128) throw new Fail(422, "Use 8–128 characters for the password.");
        return value;
    }

    private JSONObject register(JSONObject body) throws JSONException {
        String phone = body.optString("phone");
        checkCode(body.optString("activation_challenge"), "register", "owner", phone, body.optString("activation_code"));
        if (findLogin("owner", phone) != null) throw new Fail(409, "An account with this phone number already exists.");
        if (body.optString("name").trim().isEmpty()) throw new Fail(422, "Enter your name.");
        JSONObject owner = add(logins, obj("role", "owner", "phone", phone, "password", password(body.optString("password")),
                "name", body.optString("name").trim(), "property_kind", "", "reminders_enabled", true));
        return session(owner);
    }

    private JSONObject login(String role, JSONObject body) {
        JSONObject login = findLogin(role, body.optString("phone"));
        if (login == null || !login.optString("password").equals(body.optString("password"))) {
            throw new Fail(401, "Wrong phone number or password.");
        }
        return session(login);
    }

    private JSONObject changePassword(JSONObject me, JSONObject body) throws JSONException {
        if (!me.optString("password").equals(body.optString("current_password"))) throw new Fail(403, "The current password is wrong.");
        setPassword(me, password(body.optString("new_password")));
        return obj("detail", "Password changed.");
    }

    private void setPassword(JSONObject login, String password) throws JSONException {
        login.put("password", password);
        if (isTenant(login)) {
            login.put("temporary", false);
            leases.get(login.optString("lease_id")).put("temporary_password_active", false).put("welcome_sms_state", "accepted");
        }
        revokeSessions(login);
    }

    private JSONObject confirmReset(String role, JSONObject body) throws JSONException {
        String phone = body.optString("phone");
        checkCode(body.optString("challenge_id"), "reset", role, phone, body.optString("code"));
        JSONObject login = findLogin(role, phone);
        if (login == null) throw new Fail(422, "The code is wrong or has expired. Request a new code.");
        setPassword(login, password(body.optString("new_password")));
        return obj("detail", "Password reset.");
    }

    void sendSms(String phone, String text) {
        sms.add(new String[]{phone, text});
        System.out.println("[stand-in SMS to " + phone + "] " + text);
    }

    // ---- Owner records ----

    private Map<String, JSONObject> table(String name) {
        return name.equals("properties") ? properties : name.equals("units") ? units : leases;
    }

    private boolean mine(JSONObject row, JSONObject me) {
        return isTenant(me) ? row.optString(row.has("unit_id") ? "id" : "lease_id").equals(me.optString("lease_id"))
                : row.optString("owner_id").equals(me.optString("id"));
    }

    private JSONObject row(Map<String, JSONObject> table, String id, JSONObject me) {
        JSONObject row = table.get(id);
        if (row == null || !mine(row, me)) throw new Fail(404, "This record was not found.");
        return row;
    }

    private JSONObject records(JSONObject me) throws JSONException {
        JSONObject all = new JSONObject();
        String[] names = {"properties", "units", "leases", "payments", "extra_charges"};
        List<Map<String, JSONObject>> tables = Arrays.asList(properties, units, leases, payments, charges);
        JSONObject lease = leases.get(me.optString("lease_id"));
        JSONObject unit = lease == null ? null : units.get(lease.optString("unit_id"));
        for (int i = 0; i < names.length; i++) {
            JSONArray rows = new JSONArray();
            for (JSONObject row : tables.get(i).values()) {
                boolean visible = !isTenant(me) ? mine(row, me)
                        : i == 0 ? row.optString("id").equals(unit.optString("property_id"))
                        : i == 1 ? row == unit : i == 2 ? row == lease : row.optString("lease_id").equals(lease.optString("id"));
                if (visible) rows.put(row);
            }
            all.put(names[i], rows);
        }
        return all;
    }

    private JSONObject saveProperty(JSONObject property, JSONObject body, String owner) throws JSONException {
        if (body.optString("name").trim().isEmpty()) throw new Fail(422, "Enter a name.");
        if (property == null) property = add(properties, obj("owner_id", owner, "archived_at", JSONObject.NULL));
        return property.put("name", body.optString("name").trim()).put("address", body.optString("address").trim());
    }

    private JSONObject saveUnit(JSONObject unit, JSONObject body, JSONObject me) throws JSONException {
        JSONObject property = properties.get(body.optString("property_id"));
        if (property == null || !mine(property, me) || body.optString("label").trim().isEmpty()) {
            throw new Fail(422, "Choose a property and enter the house number.");
        }
        if (unit == null) unit = add(units, obj("owner_id", me.optString("id"), "archived_at", JSONObject.NULL));
        return unit.put("property_id", property.optString("id")).put("label", body.optString("label").trim())
                .put("house_type", body.optString("house_type"));
    }

    private JSONObject createLease(JSONObject me, JSONObject body) throws JSONException {
        JSONObject unit = units.get(body.optString("unit_id"));
        LocalDate start = date(body.optString("start_date"));
        int dueDay = body.optInt("due_day");
        String phone = body.optString("phone").trim();
        if (unit == null || !mine(unit, me) || body.optString("tenant_name").trim().isEmpty() || phone.isEmpty()
                || body.optLong("rent_minor") <= 0 || dueDay < 1 || dueDay > 28) {
            throw new Fail(422, "Check the tenant details: name, phone, rent and a due day from 1 to 28.");
        }
        for (JSONObject other : leases.values()) {
            if (other.optString("unit_id").equals(unit.optString("id")) && other.isNull("archived_at")
                    && (other.isNull("end_date") || other.optString("end_date").compareTo(start.toString()) >= 0)) {
                throw new Fail(422, "This house already has a tenant.");
            }
        }
        JSONObject lease = add(leases, obj("owner_id", me.optString("id"), "unit_id", unit.optString("id"),
                "tenant_name", body.optString("tenant_name").trim(), "phone", phone, "rent_minor", body.optLong("rent_minor"),
                "due_day", dueDay, "start_date", start.toString(), "start_month", YearMonth.from(start).toString(),
                "end_date", JSONObject.NULL, "end_month", JSONObject.NULL, "ended_at", JSONObject.NULL,
                "archived_at", JSONObject.NULL, "tenant_account_ready", false, "temporary_password_active", true,
                "welcome_sms_state", "sent"));
        add(logins, obj("role", "tenant", "phone", phone, "password", phone, "name", lease.optString("tenant_name"),
                "lease_id", lease.optString("id"), "owner_id", me.optString("id"), "temporary", true));
        return obj("lease", lease, "welcome_sms", welcome(lease));
    }

    private JSONObject tenantLogin(JSONObject lease) {
        for (JSONObject login : logins.values()) if (login.optString("lease_id").equals(lease.optString("id"))) return login;
        throw new Fail(404, "This tenant has no login.");
    }

    private JSONObject welcome(JSONObject lease) throws JSONException {
        if (!lease.optBoolean("temporary_password_active")) throw new Fail(422, "The tenant has already chosen a password.");
        JSONObject login = tenantLogin(lease);
        sendSms(login.optString("phone"), "Welcome to Keja Flow. Sign in as Tenant with phone " + login.optString("phone")
                + " and temporary password " + login.optString("password") + ", then choose your own password.");
        lease.put("welcome_sms_state", "sent");
        return obj("detail", "Login SMS sent to " + login.optString("phone") + ".");
    }

    private JSONObject contact(JSONObject lease, JSONObject body) throws JSONException {
        String phone = body.optString("phone").trim();
        if (phone.isEmpty() || body.optString("tenant_name").trim().isEmpty()) throw new Fail(422, "Enter the tenant's name and phone.");
        JSONObject login = tenantLogin(lease);
        if (!phone.equals(login.optString("phone"))) revokeSessions(login);
        login.put("phone", phone).put("name", body.optString("tenant_name").trim());
        return lease.put("phone", phone).put("tenant_name", body.optString("tenant_name").trim());
    }

    private JSONObject access(JSONObject lease, JSONObject body) throws JSONException {
        JSONObject login = tenantLogin(lease);
        if (body.optString("phone").trim().isEmpty()) throw new Fail(422, "Enter the tenant's phone number.");
        login.put("phone", body.optString("phone").trim()).put("password", password(body.optString("password"))).put("temporary", false);
        revokeSessions(login);
        return lease.put("tenant_account_ready", true).put("temporary_password_active", false);
    }

    private JSONObject endLease(JSONObject lease, JSONObject body, String today) throws JSONException {
        String end = body.optBoolean("immediate") ? today : date(body.optString("end_date")).toString();
        if (end.compareTo(lease.optString("start_date")) < 0) throw new Fail(422, "The end date is before the start date.");
        if (body.optBoolean("immediate")) lease.put("ended_at", Instant.now().atZone(ZONE).toOffsetDateTime().toString());
        return lease.put("end_date", end).put("end_month", end.substring(0, 7));
    }

    private JSONObject addCharge(JSONObject me, JSONObject body) throws JSONException {
        JSONObject earlier = chargeRequests.get(body.optString("request_id"));
        if (earlier != null) return earlier;
        JSONObject lease = row(leases, body.optString("lease_id"), me);
        if (!KINDS.contains(body.optString("kind")) || body.optLong("amount_minor") <= 0) throw new Fail(422, "Choose a charge type and enter an amount.");
        JSONObject charge = add(charges, obj("owner_id", me.optString("id"), "lease_id", lease.optString("id"),
                "kind", body.optString("kind"), "amount_minor", body.optLong("amount_minor"),
                "charge_month", month(body.optString("charge_month")), "note", body.optString("note"), "voided_at", JSONObject.NULL));
        if (!body.optString("request_id").isEmpty()) chargeRequests.put(body.optString("request_id"), charge);
        return charge;
    }

    private static String reason(JSONObject body, String value) {
        if (body.optString("reason").trim().length() < 5) throw new Fail(422, "Give a reason of at least 5 characters.");
        return value == null ? body.optString("reason").trim() : value;
    }

    private JSONObject addPayment(JSONObject me, JSONObject body, String key) throws JSONException {
        if (key != null && paymentKeys.containsKey(key)) return paymentKeys.get(key);
        JSONObject lease = row(leases, body.optString("lease_id"), me);
        JSONObject allocations = body.optJSONObject("allocations");
        long total = 0;
        for (String item : new String[]{"rent", "deposit", "electricity", "water", "garbage"}) {
            long part = allocations == null ? 0 : allocations.optLong(item);
            if (part < 0) throw new Fail(422, "Amounts can't be negative.");
            total += part;
        }
        if (total <= 0 || total != body.optLong("amount_minor") || body.optString("method").isEmpty()) {
            throw new Fail(422, "The amount must equal the items paid for.");
        }
        JSONObject payment = add(payments, obj("owner_id", me.optString("id"), "lease_id", lease.optString("id"),
                "amount_minor", total, "rent_month", month(body.optString("rent_month")),
                "received_date", date(body.optString("received_date")).toString(), "method", body.optString("method"),
                "reference", body.optString("reference"), "allocation_json", allocations.toString(),
                "void_reason", JSONObject.NULL, "created_at", Instant.now().toString()));
        if (key != null) paymentKeys.put(key, payment);
        return payment;
    }

    private JSONObject receipt(JSONObject payment, JSONObject owner) {
        JSONObject lease = leases.get(payment.optString("lease_id"));
        JSONObject unit = units.get(lease.optString("unit_id"));
        return obj("payment", payment, "lease", lease, "owner_name", owner.optString("name"),
                "hostel", properties.get(unit.optString("property_id")).optString("name"), "house", unit.optString("label"),
                "generated_at", Instant.now().toString());
    }

    private JSONObject createInvoice(JSONObject me, JSONObject body) throws JSONException {
        JSONObject lease = row(leases, body.optString("lease_id"), me);
        String rentMonth = month(body.optString("rent_month"));
        String due = date(body.optString("due_date")).toString();
        String invoiceId = UUID.randomUUID().toString();
        JSONObject invoice = obj("id", invoiceId, "owner_id", me.optString("id"), "lease_id", lease.optString("id"),
                "rent_month", rentMonth, "due_date", due, "note", body.optString("note"),
                "reference", "INV-" + rentMonth.replace("-", "") + "-" + invoiceId.substring(0, 6).toUpperCase(),
                "issued_at", Instant.now().toString(), "allocations_due", ledger.owedThrough(lease, rentMonth));
        invoices.put(invoiceId, invoice);
        return ledger.invoiceView(invoice);
    }

    private JSONObject remind(JSONObject invoice) throws JSONException {
        JSONObject view = ledger.invoiceView(invoice);
        sendSms(view.optString("phone"), "Rent reminder: " + Ledger.kes(view.optLong("balance_minor")) + " for "
                + view.optString("rent_month") + " is due on " + view.optString("due_date") + ". Ref " + view.optString("reference") + ".");
        return obj("detail", "Reminder sent to " + view.optString("phone") + ".");
    }

    // ---- M-Pesa stand-in ----

    private JSONObject pay(JSONObject me, JSONObject body) {
        String requestId = body.optString("request_id");
        if (gateway.containsKey(requestId)) return gateway.get(requestId);
        if (!isTenant(me)) throw new Fail(403, "Only a tenant can pay by M-Pesa.");
        long kes = body.optLong("amount_kes");
        if (requestId.isEmpty() || kes < 1 || kes > 150_000 || body.optString("phone").isEmpty()) {
            throw new Fail(422, "Enter whole KES amounts totalling 1–150,000.");
        }
        JSONObject request = obj("id", requestId, "owner_id", me.optString("owner_id"), "lease_id", me.optString("lease_id"),
                "phone", body.optString("phone"), "amount_minor", kes * 100, "rent_month", month(body.optString("rent_month")),
                "allocations", body.optJSONObject("allocations"), "status", "pending", "created_at", Instant.now().toString());
        // The request is only stored as pending. No prompt reaches the payer's phone, as it would
        // for a real M-Pesa request. Nothing here later marks it paid or adds a row to payments
        // for it.
        gateway.put(requestId, request);
        return request;
    }

    // ---- Helpers ----

    private JSONObject add(Map<String, JSONObject> table, JSONObject row) throws JSONException {
        String rowId = UUID.randomUUID().toString();
        table.put(rowId, row.put("id", rowId));
        return row;
    }

    static String month(String value) {
        try {
            return YearMonth.parse(value.trim()).toString();
        } catch (Exception invalid) {
            throw new Fail(422, "Use a month like 2026-01.");
        }
    }

    static LocalDate date(String value) {
        try {
            return LocalDate.parse(value.trim());
        } catch (Exception invalid) {
            throw new Fail(422, "Use a date like 2026-01-31.");
        }
    }

    static JSONObject obj(Object... keysAndValues) {
        JSONObject one = new JSONObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            try {
                one.put((String) keysAndValues[i], keysAndValues[i + 1]);
            } catch (JSONException invalid) {
                throw new IllegalArgumentException(invalid);
            }
        }
        return one;
    }
}
