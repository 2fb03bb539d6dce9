/*
 * Stand-in for the account service that the login module (com.raltalin.ondemand.login.SBSApiClient)
 * signs in against: the v3/janrain/*, v3/member/* and v3/video_policy/display endpoints, and the
 * stream lookup v3/video_stream (util/SbsVideoHelper) from a catalogue file (stubs/data/video_streams.txt).
 * It runs on 127.0.0.1 with the JDK's HTTP server and keeps its accounts, passwords, verification and
 * reset codes, access and session tokens and the social tokens it accepts in memory.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class LoginServer {

    /**
     * Served for v3/video_policy/display?policy=tc.
     */
    private static final String TERMS_HTML = "<h2>Terms of use</h2>"
            + "<p>By creating an account you agree to use the service for personal viewing only"
            + " and to keep your password to yourself.</p>"
            + "<p>We keep your e-mail address, display name, gender and year of birth to run your account.</p>";

    private static final class Account {
        String email;
        String password;
        String givenName;
        String familyName;
        String username;
        String gender;
        String birthday;
        String lang;
        int newsletter;
        boolean verified;
        /** The code last mailed out, until the account is verified. */
        String verificationCode;
        int verificationMails;
    }

    /** A user as a social provider knows them; email is null when the provider gave none. */
    private static final class SocialUser {
        final String social;
        final String userId;
        final String email;

        SocialUser(String social, String userId, String email) {
            this.social = social;
            this.userId = userId;
            this.email = email;
        }
    }

    private static final class Reply {
        final int status;
        final String type;
        final String body;

        Reply(int status, String type, String body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    private final SecureRandom random = new SecureRandom();
    /** Keyed by the lower-case e-mail address, as are the token maps' values. */
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, String> accessTokens = new HashMap<>();
    private final Map<String, String> sessions = new HashMap<>();
    private final Map<String, String> resetCodes = new HashMap<>();
    /** "social:token" to the provider's user. */
    private final Map<String, SocialUser> socialTokens = new HashMap<>();
    /** "social:userId" to the e-mail key of the linked account. */
    private final Map<String, String> socialLinks = new HashMap<>();
    /** Video id to the JSON that v3/video_stream answers for it. */
    private final Map<String, String> streams = new HashMap<>();
    private HttpServer server;

    public static void main(String[] args) throws IOException {
        LoginServer server = new LoginServer();
        if (args.length > 1) {
            server.loadStreams(new File("stubs/data/video_streams.txt"), args[1]);   // the race-data stand-in's address
        }
        int port = server.start(args.length > 0 ? Integer.parseInt(args[0]) : 18081);
        System.out.println("Login server stand-in on http://127.0.0.1:" + port + "/");
    }

    /**
     * Starts serving on 127.0.0.1; port 0 picks a free one. Returns the bound port.
     */
    public synchronized int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    // ---------------------------------------------------------------------------------------------
    // The server's own API, for seeding accounts and reading what it "mailed"
    // ---------------------------------------------------------------------------------------------

    /**
     * Adds a member. A null gender or birthday leaves that profile field missing.
     */
    public synchronized void addAccount(String email, String password, String displayName, String gender, String birthday, boolean verified) {
        Account account = new Account();
        account.email = email;
        account.password = password;
        account.username = displayName;
        account.gender = gender;
        account.birthday = birthday;
        account.verified = verified;
        if (!verified) {
            mailVerificationCode(account);
        }
        accounts.put(key(email), account);
    }

    /**
     * Makes the server accept token as a sign-in of the provider's user userId ("google" or
     * "facebook"). email may be null for a provider user who shared none.
     */
    public synchronized void addSocialToken(String social, String token, String userId, String email) {
        socialTokens.put(social + ":" + token, new SocialUser(social, userId, email));
    }

    /** The verification code last mailed to the account, or null once it is verified. */
    public synchronized String verificationCode(String email) {
        Account account = accounts.get(key(email));
        return account == null ? null : account.verificationCode;
    }

    public synchronized int verificationMailsSent(String email) {
        Account account = accounts.get(key(email));
        return account == null ? 0 : account.verificationMails;
    }

    /** The password reset code mailed to the account and not used yet, or null. */
    public synchronized String resetCode(String email) {
        for (Map.Entry<String, String> entry : resetCodes.entrySet()) {
            if (entry.getValue().equals(key(email))) {
                return entry.getKey();
            }
        }
        return null;
    }

    /** The e-mail address a session token was issued to, or null for an unknown token. */
    public synchronized String sessionEmail(String sessionToken) {
        String email = sessions.get(sessionToken);
        return email == null ? null : accounts.get(email).email;
    }

    public synchronized boolean isVerified(String email) {
        Account account = accounts.get(key(email));
        return account != null && account.verified;
    }

    /**
     * Reads the stream catalogue: a line per video id, the id, a tab and the JSON reply (its stream
     * providers); mediaServer takes the place of ${SERVER} in it.
     */
    public synchronized void loadStreams(File catalogue, String mediaServer) throws IOException {
        for (String line : Files.readAllLines(catalogue.toPath(), StandardCharsets.UTF_8)) {
            String[] fields = line.split("\t", 2);
            if (fields.length == 2 && !line.startsWith("#")) {
                streams.put(fields[0], fields[1].replace("${SERVER}", mediaServer));
            }
        }
    }

    // ---------------------------------------------------------------------------------------------
    // HTTP
    // ---------------------------------------------------------------------------------------------

    private void handle(HttpExchange exchange) throws IOException {
        try {
            Map<String, String> p = new HashMap<>();
            parse(exchange.getRequestURI().getRawQuery(), p);
            if ("POST".equals(exchange.getRequestMethod())) {
                parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
            }
            // Every request carries the app's context, and all but the stream lookup the device.
            String request = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
            Reply reply = empty(p.get("context")) || empty(p.get("device")) && !request.equals("GET /v3/video_stream")
                    ? error(400, "context and device are required")
                    : answer(request, p);
            byte[] body = reply.body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", reply.type);
            exchange.sendResponseHeaders(reply.status, body.length);
            exchange.getResponseBody().write(body);
        } finally {
            exchange.close();
        }
    }

    private synchronized Reply answer(String request, Map<String, String> p) {
        boolean express = "1".equals(p.get("express"));
        switch (request) {
            case "POST /v3/janrain/auth_native_traditional": return signIn(p.get("user"), p.get("pass"), express);
            case "POST /v3/janrain/social_authenticate": return socialAuthenticate(p.get("token"), p.get("social"), express);
            case "GET /v3/janrain/social_info": return socialInfo(p.get("token"), p.get("social"));
            case "POST /v3/janrain/social_process": return socialProcess(p.get("token"), p.get("social"), p.get("override_email"), p.get("lang"), express);
            case "POST /v3/janrain/social_link": return socialLink(p.get("social_token"), p.get("social"), p.get("access_token"));
            case "GET /v3/member/availability": return availability(p.get("type"), p.get("data"));
            case "POST /v3/member/register": return register(p);
            case "GET /v3/member/verificationstatus": return verificationStatus(p.get("auth_token"));
            case "GET /v3/member/profilestatus": return profileStatus(p.get("auth_token"));
            case "GET /v3/member/completelogin": return completeLogin(p.get("auth_token"));
            case "GET /v3/member/resendverification": return resendVerification(p.get("email"), p.get("auth_token"));
            case "POST /v3/member/verifyaccount": return verifyAccount(p.get("code"));
            case "GET /v3/member/forgotpassword": return forgotPassword(p.get("detail"));
            case "POST /v3/member/changepassword": return changePassword(p.get("code"), p.get("password"));
            case "POST /v3/member/profileupdate": return profileUpdate(p);
            case "GET /v3/video_policy/display": return "tc".equals(p.get("policy"))
                    ? new Reply(200, "text/html; charset=utf-8", TERMS_HTML) : error(404, "unknown policy");
            case "GET /v3/video_stream": return streams.containsKey(p.get("id"))
                    ? new Reply(200, "application/json; charset=utf-8", streams.get(p.get("id"))) : error(404, "unknown video");
            default: return error(404, "unknown endpoint " + request);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Endpoints
    // ---------------------------------------------------------------------------------------------

    /**
     * A wrong e-mail or password gets a reply without user_state.
     */
    private Reply signIn(String email, String password, boolean express) {
        Account account = accounts.get(key(email));
        if (account == null || account.password == null || !account.password.equals(password)) {
            return ok(map("error", "invalid_credentials", "message", "Incorrect e-mail address or password"));
        }
        return ok(authResponse(account, express));
    }

    /**
     * A token this server doesn't know, or a provider user with no account yet, gets a reply
     * without user_state.
     */
    private Reply socialAuthenticate(String token, String social, boolean express) {
        SocialUser user = socialTokens.get(social + ":" + token);
        Account account = user == null ? null : linkedAccount(user);
        Map<String, Object> response = account == null ? map("message", "No account for this social login") : authResponse(account, express);
        return ok(map("social_authenticate", map("response", response)));
    }

    /**
     * tokenvalid is true only for a known token whose provider user shared an e-mail address.
     */
    private Reply socialInfo(String token, String social) {
        SocialUser user = socialTokens.get(social + ":" + token);
        boolean valid = user != null && user.email != null;
        return ok(map("social_info", map("response", map("data", map("tokenvalid", valid, "email", valid ? user.email : "")))));
    }

    /**
     * Signs in the provider's user, creating and linking an account on first use. An address the
     * provider gave counts as verified (and links an account that already has it); an address the
     * user typed must be verified by mail and must not be taken.
     */
    private Reply socialProcess(String token, String social, String overrideEmail, String lang, boolean express) {
        SocialUser user = socialTokens.get(social + ":" + token);
        if (user == null) {
            return error(400, "unknown social token");
        }
        Account account = linkedAccount(user);
        if (account == null) {
            String email = empty(overrideEmail) ? user.email : overrideEmail;
            if (empty(email)) {
                return error(400, "an e-mail address is required");
            }
            boolean fromProvider = email.equalsIgnoreCase(user.email);
            account = accounts.get(key(email));
            if (account != null && !fromProvider) {
                return error(400, "e-mail address already registered");
            }
            if (account == null) {
                account = new Account();
                account.email = email;
                account.lang = lang;
                account.verified = fromProvider;
                if (!fromProvider) {
                    mailVerificationCode(account);
                }
                accounts.put(key(email), account);
            }
            socialLinks.put(user.social + ":" + user.userId, key(email));
        }
        return ok(map("social_process", map("response", authResponse(account, express))));
    }

    /**
     * Links the provider's user to the account signed in with accessToken, unless that user is
     * already linked to another account.
     */
    private Reply socialLink(String socialToken, String social, String accessToken) {
        SocialUser user = socialTokens.get(social + ":" + socialToken);
        String email = accessTokens.get(accessToken);
        boolean linked = false;
        if (user != null && email != null) {
            String linkedTo = socialLinks.get(user.social + ":" + user.userId);
            linked = linkedTo == null || linkedTo.equals(email);
            if (linked) {
                socialLinks.put(user.social + ":" + user.userId, email);
            }
        }
        return ok(map("social_link", map("response", map("link_result", linked))));
    }

    private Reply availability(String type, String data) {
        if (empty(data)) {
            return error(400, "data is required");
        }
        boolean available;
        if ("email".equals(type)) {
            available = !accounts.containsKey(key(data));
        } else if ("username".equals(type)) {
            available = accountByUsername(data) == null;
        } else {
            return error(400, "type must be email or username");
        }
        return ok(map("availability", map("response", map("available", available))));
    }

    private Reply register(Map<String, String> p) {
        String email = p.get("email");
        if (empty(email) || empty(p.get("password")) || empty(p.get("username"))) {
            return error(400, "email, password and username are required");
        }
        if (accounts.containsKey(key(email))) {
            return error(400, "e-mail address already registered");
        }
        if (accountByUsername(p.get("username")) != null) {
            return error(400, "display name already taken");
        }
        Account account = new Account();
        account.email = email;
        account.password = p.get("password");
        account.givenName = p.get("givenName");
        account.familyName = p.get("familyName");
        account.username = p.get("username");
        account.gender = p.get("gender");
        account.birthday = p.get("birthday");
        account.lang = p.get("lang");
        mailVerificationCode(account);
        accounts.put(key(email), account);
        return ok(map("register", map("response", map("status", "success"))));
    }

    private Reply verificationStatus(String authToken) {
        Account account = accountByAccessToken(authToken);
        if (account == null) {
            return error(401, "unknown auth_token");
        }
        return ok(map("verificationstatus", map("response", map("emailVerified", account.verified))));
    }

    private Reply profileStatus(String authToken) {
        Account account = accountByAccessToken(authToken);
        if (account == null) {
            return error(401, "unknown auth_token");
        }
        List<String> missing = missing(account);
        return ok(map("profilestatus", map("response", map("complete", missing.isEmpty(), "missing", missing))));
    }

    /**
     * Issues a session only for a verified account with a complete profile.
     */
    private Reply completeLogin(String authToken) {
        Account account = accountByAccessToken(authToken);
        if (account == null) {
            return error(401, "unknown auth_token");
        }
        if (!account.verified || !missing(account).isEmpty()) {
            return error(403, "account not verified or profile incomplete");
        }
        return ok(map("completelogin", map("response", map("sessionid", newToken(sessions, account)))));
    }

    private Reply resendVerification(String email, String authToken) {
        Account account = empty(authToken) ? accounts.get(key(email)) : accountByAccessToken(authToken);
        if (account == null) {
            return error(400, "unknown user");
        }
        if (!account.verified) {
            mailVerificationCode(account);
        }
        return ok(map("resendverification", map("response", map("status", account.verified ? "verified" : "sent"))));
    }

    private Reply verifyAccount(String code) {
        for (Account account : accounts.values()) {
            if (!empty(code) && code.equals(account.verificationCode)) {
                account.verified = true;
                account.verificationCode = null;
                return ok(map("verifyaccount", map("response", map("status", "success", "message", "Your account has been verified."))));
            }
        }
        return ok(map("verifyaccount", map("response", map("status", "error", "message", "This verification code is not valid."))));
    }

    private Reply forgotPassword(String detail) {
        Account account = accounts.get(key(detail));
        if (account == null) {
            return error(400, "unknown user");
        }
        // No e-mail goes out here, unlike the account service's password reset mail. Any earlier
        // code for the account is dropped, and the new one is only stored for resetCode() to read.
        resetCodes.values().remove(key(detail));
        resetCodes.put(newCode(), key(detail));
        return ok(map("forgotpassword", map("response", map("status", "sent"))));
    }

    /**
     * The reply has no "response" level. A used or unknown code gives status false.
     */
    private Reply changePassword(String code, String password) {
        String email = code == null ? null : resetCodes.get(code);
        boolean changed = email != null && !empty(password);
        if (changed) {
            resetCodes.remove(code);
            accounts.get(email).password = password;
        }
        return ok(map("changepassword", map("status", changed)));
    }

    private Reply profileUpdate(Map<String, String> p) {
        Account account = accountByAccessToken(p.get("auth_token"));
        if (account == null) {
            return error(401, "unknown auth_token");
        }
        if (!empty(p.get("gender"))) {
            account.gender = p.get("gender");
        }
        if (!empty(p.get("birthday"))) {
            account.birthday = p.get("birthday");
        }
        if (!empty(p.get("newsletter"))) {
            account.newsletter = Integer.parseInt(p.get("newsletter"));
        }
        return ok(map("profileupdate", map("response", map("status", "success"))));
    }

    // ---------------------------------------------------------------------------------------------
    // Helpers
    // ---------------------------------------------------------------------------------------------

    /**
     * access_token, capture_user and user_state. An express sign-in also gets a sessiontoken when
     * the account is verified and its profile complete; a plain one finishes through completelogin.
     */
    private Map<String, Object> authResponse(Account account, boolean express) {
        List<String> missing = missing(account);
        Map<String, Object> userState = map(
                "verificationstatus", map("emailVerified", account.verified),
                "profilestatus", map("complete", missing.isEmpty(), "missing", missing));
        if (express && account.verified && missing.isEmpty()) {
            userState.put("sessiontoken", newToken(sessions, account));
        }
        Map<String, Object> captureUser = map("email", account.email, "givenName", account.givenName,
                "familyName", account.familyName, "displayName", account.username,
                "gender", account.gender, "birthday", account.birthday);
        return map("access_token", newToken(accessTokens, account), "capture_user", captureUser, "user_state", userState);
    }

    private static List<String> missing(Account account) {
        List<String> missing = new ArrayList<>();
        if (empty(account.gender)) {
            missing.add("gender");
        }
        if (empty(account.birthday)) {
            missing.add("birthday");
        }
        return missing;
    }

    private Account linkedAccount(SocialUser user) {
        String email = socialLinks.get(user.social + ":" + user.userId);
        return email == null ? null : accounts.get(email);
    }

    private Account accountByAccessToken(String token) {
        String email = token == null ? null : accessTokens.get(token);
        return email == null ? null : accounts.get(email);
    }

    private Account accountByUsername(String username) {
        for (Account account : accounts.values()) {
            if (username.equalsIgnoreCase(account.username)) {
                return account;
            }
        }
        return null;
    }

    private void mailVerificationCode(Account account) {
        if (account.verificationCode == null) {
            account.verificationCode = newCode();
        }
        account.verificationMails++;
    }

    private String newToken(Map<String, String> tokens, Account account) {
        String token = newCode() + newCode();
        tokens.put(token, key(account.email));
        return token;
    }

    private String newCode() {
        return String.format(Locale.ROOT, "%016x", random.nextLong());
    }

    private static String key(String email) {
        return email == null ? "" : email.trim().toLowerCase(Locale.ROOT);
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    private static void parse(String encoded, Map<String, String> p) {
        if (empty(encoded)) {
            return;
        }
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            p.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    private static Reply ok(Map<String, Object> body) {
        return new Reply(200, "application/json; charset=utf-8", json(body));
    }

    private static Reply error(int status, String message) {
        return new Reply(status, "application/json; charset=utf-8", json(map("error", message)));
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    static String json(Object value) {
        StringBuilder sb = new StringBuilder();
        if (value == null || value instanceof Boolean || value instanceof Number) {
            sb.append(value);
        } else if (value instanceof Map) {
            sb.append('{');
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                sb.append(sb.length() > 1 ? "," : "").append(json(String.valueOf(entry.getKey()))).append(':').append(json(entry.getValue()));
            }
            sb.append('}');
        } else if (value instanceof List) {
            sb.append('[');
            for (Object item : (List<?>) value) {
                sb.append(sb.length() > 1 ? "," : "").append(json(item));
            }
            sb.append(']');
        } else {
            sb.append('"');
            for (char c : value.toString().toCharArray()) {
                if (c == '"' || c == '\\') {
                    sb.append('\\').append(c);
                } else if (c < 0x20) {
                    sb.append(String.format(Locale.ROOT, "\\u%04x", (int) c));
                } else {
                    sb.append(c);
                }
            }
            sb.append('"');
        }
        return sb.toString();
    }
}
