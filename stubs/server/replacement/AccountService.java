// The in-memory replacement of the app's servers, for running and testing the app here: this file is the
// account service at https://transit-account.example/api/account/<op> (registration with an e-mailed code,
// sign-in, password recovery and change, profile, login e-mail, notification settings). Errors carry the
// codes the app knows; the session travels in the qmx_session cookie.
package replacement;

import static replacement.ReplacementServer.ACCOUNT;
import static replacement.ReplacementServer.fail;
import static replacement.ReplacementServer.json;

import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

import replacement.ReplacementServer.Account;
import replacement.ReplacementServer.Call;

final class AccountService {
    private static final String BASE = "/api/account/";
    private static final Duration CODE_LIFE = Duration.ofMinutes(10), PROOF_LIFE = Duration.ofMinutes(30);
    private static final int RESEND_AFTER = 60, MAX_ATTEMPTS = 5;
    private static final List<String> PURPOSES = Arrays.asList("register", "recovery", "change_email");
    private static final List<String> NOTIFICATIONS = Arrays.asList("serviceNotifications", "chatNotifications",
            "businessNotifications", "marketingNotifications");

    private final ReplacementServer server;
    /** Codes waiting for email/verify, by email + purpose. */
    private final Map<String, Code> codes = new HashMap<>();
    /** verificationToken -> what it proves. */
    private final Map<String, Proof> proofs = new HashMap<>();

    private static final class Code {
        final String code, accountId; final Instant sent; int attempts;
        Code(String code, String accountId, Instant sent) { this.code = code; this.accountId = accountId; this.sent = sent; }
    }

    private static final class Proof {
        final String email, purpose, accountId; final Instant expires;
        Proof(String email, String purpose, String accountId, Instant expires) { this.email = email; this.purpose = purpose; this.accountId = accountId; this.expires = expires; }
    }

    AccountService(ReplacementServer server) {
        this.server = server;
        server.on(ACCOUNT, "POST", BASE + "email/send", this::sendCode);
        server.on(ACCOUNT, "POST", BASE + "email/verify", this::verifyCode);
        server.on(ACCOUNT, "POST", BASE + "register", this::register);
        server.on(ACCOUNT, "POST", BASE + "login", this::login);
        server.on(ACCOUNT, "POST", BASE + "logout", this::logout);
        server.on(ACCOUNT, "POST", BASE + "password/reset", this::resetPassword);
        server.on(ACCOUNT, "POST", BASE + "password/change", this::changePassword);
        server.on(ACCOUNT, "GET", BASE + "me", this::me);
        server.on(ACCOUNT, "PATCH", BASE + "profile/identity", this::identity);
        server.on(ACCOUNT, "POST", BASE + "profile/phone", this::phone);
        server.on(ACCOUNT, "POST", BASE + "profile/email", this::changeEmail);
        server.on(ACCOUNT, "GET", BASE + "settings", this::settings);
        server.on(ACCOUNT, "PATCH", BASE + "settings", this::updateSettings);
    }

    private static String email(JSONObject body, String key) { return body.optString(key).trim().toLowerCase(Locale.ROOT); }

    private static boolean validEmail(String email) { return email.length() <= 254 && email.matches("[^\\s@]+@[^\\s@]+\\.[^\\s@]+"); }

    private static boolean validPassword(String password) { return password.length() >= 10 && password.length() <= 128; }

    /** Sets the session cookie exactly as the app accepts it. */
    private static JSONObject withSession(Call call, String token, JSONObject out) {
        call.responseHeader("Set-Cookie", "qmx_session=" + token + "; Path=/; Secure; HttpOnly; Max-Age="
                + ReplacementServer.SESSION_LIFE.getSeconds());
        return out;
    }

    private static JSONObject ok() { return json("ok", true); }

    private JSONObject user(Account account) {
        return json("id", account.id, "displayName", account.displayName, "email", account.email,
                "phone", account.phone, "tagline", account.tagline);
    }

    private JSONObject sendCode(Call call) {
        JSONObject body = call.body();
        String email = email(body, "email"), purpose = body.optString("purpose");
        if (!validEmail(email)) throw fail(400, "invalid_email");
        if (!PURPOSES.contains(purpose)) throw fail(400, "invalid_request");
        String accountId = null;
        if (purpose.equals("change_email")) {
            accountId = call.requireUser().id;
            if (server.byEmail(email) != null) throw fail(409, "account_exists");
        } else if (purpose.equals("register") && server.byEmail(email) != null) {
            throw fail(409, "account_exists");
        } else if (purpose.equals("recovery") && server.byEmail(email) == null) {
            throw fail(404, "account_not_registered");
        }
        Code previous = codes.get(email + " " + purpose);
        if (previous != null && server.now().isBefore(previous.sent.plusSeconds(RESEND_AFTER))) throw fail(429, "wait_60_seconds");
        String code = server.digits(6);
        server.mail(email, purpose, code);
        codes.put(email + " " + purpose, new Code(code, accountId, server.now()));
        return json("ok", true, "resendAfter", RESEND_AFTER);
    }

    private JSONObject verifyCode(Call call) {
        JSONObject body = call.body();
        String email = email(body, "email"), purpose = body.optString("purpose"), digits = body.optString("code");
        if (!PURPOSES.contains(purpose)) throw fail(400, "invalid_request");
        if (!digits.matches("[0-9]{6}")) throw fail(400, "invalid_code");
        String accountId = purpose.equals("change_email") ? call.requireUser().id : null;
        String key = email + " " + purpose;
        Code code = codes.get(key);
        if (code == null || !server.now().isBefore(code.sent.plus(CODE_LIFE))
                || (accountId != null && !accountId.equals(code.accountId))) {
            codes.remove(key);
            throw fail(400, "expired_or_missing");
        }
        if (!code.code.equals(digits)) {
            if (++code.attempts >= MAX_ATTEMPTS) { codes.remove(key); throw fail(429, "too_many_attempts"); }
            throw fail(400, "wrong_code");
        }
        codes.remove(key);
        String token = server.randomToken();
        proofs.put(token, new Proof(email, purpose, accountId, server.now().plus(PROOF_LIFE)));
        return json("ok", true, "verificationToken", token);
    }

    /** Takes (uses up) a verificationToken for this purpose and e-mail (any e-mail when null); fails with missingCode when unknown or expired. */
    private Proof takeProof(String token, String purpose, String email, String missingCode) {
        Proof proof = proofs.get(token);
        if (proof == null || !proof.purpose.equals(purpose) || !server.now().isBefore(proof.expires)) throw fail(400, missingCode);
        if (email != null && !proof.email.equals(email)) throw fail(400, "email_not_verified");
        proofs.remove(token);
        return proof;
    }

    private JSONObject register(Call call) {
        JSONObject body = call.body();
        String email = email(body, "email"), name = body.optString("displayName").trim(), password = body.optString("password");
        if (!validEmail(email) || name.isEmpty() || name.length() > 80 || !validPassword(password)) throw fail(400, "invalid_registration");
        if (server.byEmail(email) != null) throw fail(409, "account_exists");
        takeProof(body.optString("verificationToken"), "register", email, "expired_or_missing");
        Account account = server.createAccount(email, name, password);
        return withSession(call, server.openSession(account), json("ok", true, "user", user(account)));
    }

    private JSONObject login(Call call) {
        JSONObject body = call.body();
        Account account = server.byEmail(email(body, "identifier"));
        if (account == null) throw fail(404, "account_not_registered");
        if (!account.checkPassword(body.optString("password"))) throw fail(401, "invalid_credentials");
        return withSession(call, server.openSession(account), json("ok", true, "user", user(account)));
    }

    private JSONObject logout(Call call) {
        server.endSession(call.token());
        call.responseHeader("Set-Cookie", "qmx_session=; Path=/; Secure; HttpOnly; Max-Age=0");
        return ok();
    }

    private JSONObject resetPassword(Call call) {
        JSONObject body = call.body();
        String password = body.optString("password");
        if (!validPassword(password)) throw fail(400, "invalid_reset");
        Proof proof = takeProof(body.optString("verificationToken"), "recovery", null, "expired_or_invalid_reset");
        Account account = server.byEmail(proof.email);
        if (account == null) throw fail(404, "account_not_registered");
        if (account.checkPassword(password)) throw fail(400, "invalid_reset");
        account.setPassword(password);
        server.endSessions(account);
        return ok();
    }

    private JSONObject changePassword(Call call) {
        Account account = call.requireUser();
        JSONObject body = call.body();
        String current = body.optString("currentPassword"), next = body.optString("newPassword");
        if (!account.checkPassword(current)) throw fail(403, "wrong_current_password");
        if (!validPassword(next) || next.equals(current)) throw fail(400, "invalid_new_password");
        account.setPassword(next);
        return rotate(call, account);
    }

    /** Ends every session of the account (the caller's too) and sets a new one. */
    private JSONObject rotate(Call call, Account account) {
        server.endSessions(account);
        return withSession(call, server.openSession(account), json("ok", true, "user", user(account)));
    }

    private JSONObject me(Call call) { return json("ok", true, "user", user(call.requireUser())); }

    private JSONObject identity(Call call) {
        Account account = call.requireUser();
        JSONObject body = call.body();
        String name = body.optString("displayName").trim(), tagline = body.optString("tagline").trim();
        if (name.isEmpty() || name.length() > 80 || tagline.length() > 200) throw fail(400, "invalid_profile");
        account.displayName = name;
        account.tagline = tagline;
        return json("ok", true, "user", user(account));
    }

    private JSONObject phone(Call call) {
        Account account = call.requireUser();
        JSONObject body = call.body();
        if (!account.checkPassword(body.optString("currentPassword"))) throw fail(403, "wrong_current_password");
        String phone = body.optString("phone");
        if (!phone.matches("\\+[0-9]{9,15}")) throw fail(400, "invalid_phone");
        account.phone = phone;
        return json("ok", true, "user", user(account));
    }

    private JSONObject changeEmail(Call call) {
        Account account = call.requireUser();
        JSONObject body = call.body();
        String email = email(body, "newEmail");
        if (!account.checkPassword(body.optString("currentPassword"))) throw fail(403, "wrong_current_password");
        if (!validEmail(email)) throw fail(400, "invalid_email");
        Proof proof = takeProof(body.optString("verificationToken"), "change_email", email, "expired_or_missing");
        if (!account.id.equals(proof.accountId)) throw fail(400, "email_not_verified");
        if (server.byEmail(email) != null) throw fail(409, "account_exists");
        account.email = email;
        return rotate(call, account);
    }

    private JSONObject settings(Call call) throws Exception {
        Account account = call.requireUser();
        return json("ok", true, "settings", new JSONObject(account.settings.toString()));
    }

    private JSONObject updateSettings(Call call) throws Exception {
        Account account = call.requireUser();
        JSONObject body = call.body();
        for (String key : NOTIFICATIONS) if (body.opt(key) instanceof Boolean) account.settings.put(key, body.getBoolean(key));
        return json("ok", true, "settings", new JSONObject(account.settings.toString()));
    }
}
