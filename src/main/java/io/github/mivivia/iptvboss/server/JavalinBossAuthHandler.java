/*
 * Serves the administrator sign-in page and the JSON endpoints behind it: first-run setup,
 * password login with an optional TOTP second step, logout, credential and section-PIN changes,
 * TOTP enrollment and recovery codes, and section unlocking. Most handlers read a JSON body
 * leniently and check a per-client rate limit for their scope before the credential check. They
 * then delegate to the BossAdminSecurity instance of the running XC server and answer with a JSON
 * object whose "status" field names the outcome. Sessions travel in an HttpOnly session cookie,
 * plus an optional trust cookie that restoreTrustedSession can exchange for a fresh session.
 * Setup, password-only login and a verified second factor all finish in establishSession, which
 * sets the cookies and returns the CSRF token the client must echo in the X-XC-CSRF-Token header.
 */
package io.github.mivivia.iptvboss.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.javalin.http.Context;
import io.javalin.http.HttpStatus;

final class JavalinBossAuthHandler {

    /**
     * One shared mapper is used to parse request bodies and to build and serialize every response;
     * Jackson mappers can be shared across threads once configured.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * Request attribute holding a session restored from the trust cookie during this request. It
     * is needed because the new session cookie only goes out in the response, so ctx.cookie cannot
     * see it until the next request.
     */
    static final String SESSION_ATTRIBUTE = "iptvboss.xc.admin-session";

    /**
     * Chooses the setup form while no administrator is configured and the login form afterwards;
     * the page's script then posts to the JSON handlers below.
     */
    void renderGate(Context ctx) {
        BossAdminSecurity security = security();
        boolean setup = !security.isConfigured();
        ctx.contentType("text/html; charset=utf-8");
        ctx.result(page(setup));
    }

    /**
     * Status probe for the page script. It always answers 200 and reports whether setup is still
     * required and whether this request already carries a valid session.
     */
    void status(Context ctx) throws Exception {
        ObjectNode root = MAPPER.createObjectNode();
        root.put("status", "ok");
        root.put("setupRequired", !security().isConfigured());
        root.put("authenticated", isAuthenticated(ctx));
        writeJson(ctx, HttpStatus.OK, root);
    }

    /**
     * The SIGN_IN scope is shared with login, so rejected setup attempts use up the same
     * per-address budget as wrong passwords.
     */
    void setup(Context ctx) throws Exception {
        String clientAddress = clientAddress(ctx);
        if (rejectIfLimited(ctx, AuthRateLimiter.Scope.SIGN_IN, clientAddress)) {
            return;
        }
        JsonNode body = readBody(ctx);
        // Only the username is trimmed; the password and PIN are compared exactly as sent, so
        // surrounding spaces count toward the 12-character minimum.
        String username = body.path("username").asText("").trim();
        String password = body.path("password").asText("");
        String confirmation = body.path("passwordConfirmation").asText("");
        String sectionPin = body.path("sectionPin").asText("");
        String sectionPinConfirmation = body.path("sectionPinConfirmation").asText("");
        boolean trustBrowser = body.path("trustBrowser").asBoolean(false);
        // Any single failed rule rejects the request and counts as a failed attempt. For example,
        // username "ab" fails the length rule, and password "abcdefghijk" (11 characters) fails
        // the minimum even when the confirmation matches.
        if (!password.equals(confirmation) || !sectionPin.equals(sectionPinConfirmation)
                || username.length() < 3 || password.length() < 12
                || !BossAdminSecurity.isValidSectionPin(sectionPin)) {
            rateLimiter().recordFailure(AuthRateLimiter.Scope.SIGN_IN, clientAddress);
            error(ctx, HttpStatus.BAD_REQUEST, "invalid_setup",
                    "Use a username of at least 3 characters, a matching password of at least 12 characters, and a matching 6-digit section PIN.");
            return;
        }
        // A false result is reported as 409 and is not recorded as a rate-limit failure, unlike
        // the validation errors above.
        if (!security().createFirstAdmin(username, password, sectionPin)) {
            error(ctx, HttpStatus.CONFLICT, "setup_complete", "Administrator setup has already been completed.");
            return;
        }
        // The reset state is cleared only after the first administrator has been created, and
        // before the session is issued.
        BossAdminResetState.clearReset();
        rateLimiter().recordSuccess(AuthRateLimiter.Scope.SIGN_IN, clientAddress);
        establishSession(ctx, trustBrowser);
    }

    /**
     * Password login. When TOTP is enabled it stops after the password check and returns a
     * challenge instead of a session.
     */
    void login(Context ctx) throws Exception {
        String clientAddress = clientAddress(ctx);
        if (rejectIfLimited(ctx, AuthRateLimiter.Scope.SIGN_IN, clientAddress)) {
            return;
        }
        JsonNode body = readBody(ctx);
        boolean trustBrowser = body.path("trustBrowser").asBoolean(false);
        // Unlike setup, the username is passed untrimmed, so it must match exactly as typed.
        if (!security().authenticate(body.path("username").asText(""), body.path("password").asText(""))) {
            rateLimiter().recordFailure(AuthRateLimiter.Scope.SIGN_IN, clientAddress);
            error(ctx, HttpStatus.UNAUTHORIZED, "invalid_credentials", "Invalid username or password.");
            return;
        }
        // Success is recorded as soon as the password passes, even when a second factor is still
        // pending; the second step is throttled separately under the MFA scope.
        rateLimiter().recordSuccess(AuthRateLimiter.Scope.SIGN_IN, clientAddress);

        if (security().isTotpEnabled()) {
            BossAdminSecurity.MfaChallenge challenge = security()
                    .beginMfaChallenge(body.path("password").asText(""), trustBrowser);
            if (challenge == null) {
                error(ctx, HttpStatus.UNAUTHORIZED, "invalid_credentials", "Invalid username or password.");
                return;
            }
            ObjectNode root = MAPPER.createObjectNode();
            root.put("status", "mfa_required");
            root.put("challengeToken", challenge.token());
            root.put("expiresInSeconds", challenge.expiresInSeconds());
            // The 202 response sets no cookie. The client must post challengeToken and a code to
            // verifyTotpLogin before the time in expiresInSeconds runs out.
            writeJson(ctx, HttpStatus.ACCEPTED, root);
            return;
        }

        establishSession(ctx, trustBrowser);
    }

    /**
     * Second step of login: it accepts either an authenticator code or a recovery code in the
     * "code" field, counted under the MFA scope.
     */
    void verifyTotpLogin(Context ctx) throws Exception {
        String clientAddress = clientAddress(ctx);
        if (rejectIfLimited(ctx, AuthRateLimiter.Scope.MFA, clientAddress)) {
            return;
        }
        JsonNode body = readBody(ctx);
        BossAdminSecurity.SecondFactorResult result = security().verifySecondFactor(
                body.path("challengeToken").asText(""), body.path("code").asText(""));
        if (!result.valid()) {
            rateLimiter().recordFailure(AuthRateLimiter.Scope.MFA, clientAddress);
            // An expired or unknown challenge gets its own error code so the page can send the
            // user back to the password stage instead of asking for another code.
            if (result.status() == BossAdminSecurity.SecondFactorStatus.CHALLENGE_INVALID_OR_EXPIRED) {
                error(ctx, HttpStatus.UNAUTHORIZED, "mfa_challenge_expired",
                        "Your sign-in attempt expired. Enter your username and password again.");
            } else {
                error(ctx, HttpStatus.UNAUTHORIZED, "invalid_verification_code",
                        "That code wasn't accepted. Authenticator codes expire and cannot be reused; recovery codes work once.");
            }
            return;
        }
        rateLimiter().recordSuccess(AuthRateLimiter.Scope.MFA, clientAddress);
        establishSession(ctx, result.trustBrowser());
    }

    /**
     * Logout requires the session's CSRF token in the header, so a cross-site request cannot sign
     * the user out. It revokes the session and the trust token on the server, then expires both
     * cookies.
     */
    void logout(Context ctx) throws Exception {
        BossAdminSecurity.AdminSession session = session(ctx);
        if (!security().isValidCsrf(session, ctx.header("X-XC-CSRF-Token"))) {
            error(ctx, HttpStatus.FORBIDDEN, "csrf_rejected", "The request could not be verified.");
            return;
        }
        security().revokeSession(session.token());
        security().revokeTrustedBrowser(trustedBrowserToken(ctx));
        clearCookie(ctx, "IPTVBOSS_XC_SESSION");
        clearCookie(ctx, "IPTVBOSS_XC_TRUST");
        ObjectNode root = MAPPER.createObjectNode();
        root.put("status", "ok");
        writeJson(ctx, HttpStatus.OK, root);
    }

    /**
     * Changes the username, the password, or both. A blank new password keeps the current one, so
     * a request that also keeps the same username is rejected as "no_changes".
     */
    void updateAccount(Context ctx) throws Exception {
        JsonNode body = readBody(ctx);
        String username = body.path("username").asText("").trim();
        String currentPassword = body.path("currentPassword").asText("");
        String newPassword = body.path("newPassword").asText("");
        String confirmation = body.path("passwordConfirmation").asText("");
        // Shape checks run before the rate-limit check and record nothing, so malformed requests
        // neither consume nor get blocked by the ACCOUNT_CHANGE budget.
        if (username.length() < 3 || username.length() > 64) {
            error(ctx, HttpStatus.BAD_REQUEST, "invalid_username", "Username must contain between 3 and 64 characters.");
            return;
        }
        if (!newPassword.equals(confirmation)) {
            error(ctx, HttpStatus.BAD_REQUEST, "password_mismatch", "The new passwords do not match.");
            return;
        }
        // A blank new password skips the length rule; any non-blank value needs at least 12
        // characters. For example, "short" with a matching confirmation is rejected here.
        if (!newPassword.isBlank() && newPassword.length() < 12) {
            error(ctx, HttpStatus.BAD_REQUEST, "invalid_password", "A new password must contain at least 12 characters.");
            return;
        }
        if (username.equals(security().username()) && newPassword.isBlank()) {
            error(ctx, HttpStatus.BAD_REQUEST, "no_changes", "Enter a new username or password.");
            return;
        }
        String clientAddress = clientAddress(ctx);
        if (rejectIfLimited(ctx, AuthRateLimiter.Scope.ACCOUNT_CHANGE, clientAddress)) {
            return;
        }
        if (!security().changeCredentials(currentPassword, username, newPassword)) {
            rateLimiter().recordFailure(AuthRateLimiter.Scope.ACCOUNT_CHANGE, clientAddress);
            error(ctx, HttpStatus.UNAUTHORIZED, "invalid_credentials", "Current password is incorrect.");
            return;
        }
        rateLimiter().recordSuccess(AuthRateLimiter.Scope.ACCOUNT_CHANGE, clientAddress);
        // After a successful change both cookies are expired and the response redirects, so the
        // browser has to sign in again with the new credentials.
        clearCookie(ctx, "IPTVBOSS_XC_SESSION");
        clearCookie(ctx, "IPTVBOSS_XC_TRUST");
        ObjectNode root = MAPPER.createObjectNode();
        root.put("status", "ok");
        root.put("message", "Administrator credentials updated. Sign in again.");
        root.put("redirect", "/boss.php");
        writeJson(ctx, HttpStatus.OK, root);
    }

    /**
     * Reports whether TOTP is on and how many recovery codes are left, without revealing the codes
     * themselves.
     */
    void totpStatus(Context ctx) throws Exception {
        ObjectNode root = MAPPER.createObjectNode();
        root.put("status", "ok");
        root.put("enabled", security().isTotpEnabled());
        root.put("recoveryCodesRemaining", security().recoveryCodesRemaining());
        writeJson(ctx, HttpStatus.OK, root);
    }

    /**
     * Starting enrollment requires the current password. The returned token ties the later
     * enableTotp call to this enrollment.
     */
    void beginTotpEnrollment(Context ctx) throws Exception {
        String clientAddress = clientAddress(ctx);
        if (rejectIfLimited(ctx, AuthRateLimiter.Scope.ACCOUNT_CHANGE, clientAddress)) {
            return;
        }
        JsonNode body = readBody(ctx);
        BossAdminSecurity.TotpEnrollment enrollment =
                security().beginTotpEnrollment(body.path("currentPassword").asText(""));
        // A null enrollment covers both a wrong password and TOTP already being enabled. Both
        // cases get one message and both are counted as failures.
        if (enrollment == null) {
            rateLimiter().recordFailure(AuthRateLimiter.Scope.ACCOUNT_CHANGE, clientAddress);
            error(ctx, HttpStatus.UNAUTHORIZED, "enrollment_rejected",
                    "Current password is incorrect or two-factor authentication is already enabled.");
            return;
        }
        rateLimiter().recordSuccess(AuthRateLimiter.Scope.ACCOUNT_CHANGE, clientAddress);
        ObjectNode root = MAPPER.createObjectNode();
        root.put("status", "enrollment_started");
        root.put("enrollmentToken", enrollment.token());
        root.put("manualKey", enrollment.manualKey());
        // The provisioning URI and QR data URI carry the same secret as manualKey, so this
        // response is the only place the client receives it.
        root.put("otpauthUri", enrollment.provisioningUri());
        root.put("qrCodeDataUri", enrollment.qrCodeDataUri());
        root.put("expiresInSeconds", enrollment.expiresInSeconds());
        writeJson(ctx, HttpStatus.OK, root);
    }

    /**
     * Confirms enrollment with a code from the app. It is throttled under the MFA scope because it
     * checks a one-time code.
     */
    void enableTotp(Context ctx) throws Exception {
        String clientAddress = clientAddress(ctx);
        if (rejectIfLimited(ctx, AuthRateLimiter.Scope.MFA, clientAddress)) {
            return;
        }
        JsonNode body = readBody(ctx);
        BossAdminSecurity.RecoveryCodeSet recoveryCodes =
                security().enableTotp(body.path("enrollmentToken").asText(""), body.path("code").asText(""));
        if (recoveryCodes == null) {
            rateLimiter().recordFailure(AuthRateLimiter.Scope.MFA, clientAddress);
            error(ctx, HttpStatus.UNAUTHORIZED, "invalid_verification_code",
                    "Invalid or expired authenticator code.");
            return;
        }
        rateLimiter().recordSuccess(AuthRateLimiter.Scope.MFA, clientAddress);
        // Enabling TOTP expires both cookies, so the next sign-in has to pass the new second
        // factor.
        clearAuthenticationCookies(ctx);
        writeRecoveryCodes(ctx, "enabled", "Two-factor authentication enabled. Save these recovery codes now.", recoveryCodes);
    }

    /**
     * Regenerating recovery codes requires both the current password and a code; the new set is
     * returned once in the response body.
     */
    void regenerateRecoveryCodes(Context ctx) throws Exception {
        String clientAddress = clientAddress(ctx);
        if (rejectIfLimited(ctx, AuthRateLimiter.Scope.ACCOUNT_CHANGE, clientAddress)) {
            return;
        }
        JsonNode body = readBody(ctx);
        BossAdminSecurity.RecoveryCodeSet recoveryCodes = security().regenerateRecoveryCodes(
                body.path("currentPassword").asText(""), body.path("code").asText(""));
        if (recoveryCodes == null) {
            rateLimiter().recordFailure(AuthRateLimiter.Scope.ACCOUNT_CHANGE, clientAddress);
            error(ctx, HttpStatus.UNAUTHORIZED, "verification_rejected",
                    "Current password or authenticator code is invalid.");
            return;
        }
        rateLimiter().recordSuccess(AuthRateLimiter.Scope.ACCOUNT_CHANGE, clientAddress);
        clearAuthenticationCookies(ctx);
        writeRecoveryCodes(ctx, "regenerated", "New recovery codes generated. Previous codes no longer work.", recoveryCodes);
    }

    /**
     * Turning TOTP off requires the password and a verification code, then forces a fresh sign-in
     * by expiring the cookies.
     */
    void disableTotp(Context ctx) throws Exception {
        String clientAddress = clientAddress(ctx);
        if (rejectIfLimited(ctx, AuthRateLimiter.Scope.ACCOUNT_CHANGE, clientAddress)) {
            return;
        }
        JsonNode body = readBody(ctx);
        if (!security().disableTotp(body.path("currentPassword").asText(""), body.path("code").asText(""))) {
            rateLimiter().recordFailure(AuthRateLimiter.Scope.ACCOUNT_CHANGE, clientAddress);
            error(ctx, HttpStatus.UNAUTHORIZED, "verification_rejected",
                    "Current password or verification code is invalid.");
            return;
        }
        rateLimiter().recordSuccess(AuthRateLimiter.Scope.ACCOUNT_CHANGE, clientAddress);
        clearAuthenticationCookies(ctx);
        ObjectNode root = MAPPER.createObjectNode();
        root.put("status", "disabled");
        root.put("message", "Two-factor authentication disabled. Sign in again.");
        root.put("redirect", "/boss.php");
        writeJson(ctx, HttpStatus.OK, root);
    }

    /**
     * Shared success body for enabling TOTP and regenerating recovery codes. The plain codes are
     * written into the "recoveryCodes" array, and a redirect sends the user back to sign in.
     */
    private void writeRecoveryCodes(Context ctx, String status, String message,
                                    BossAdminSecurity.RecoveryCodeSet recoveryCodes) throws Exception {
        ObjectNode root = MAPPER.createObjectNode();
        root.put("status", status);
        root.put("message", message);
        root.put("redirect", "/boss.php");
        ArrayNode codes = root.putArray("recoveryCodes");
        recoveryCodes.codes().forEach(codes::add);
        writeJson(ctx, HttpStatus.OK, root);
    }

    /**
     * Expires the session and trust cookies together; logout and updateAccount expire the same two
     * cookies inline.
     */
    private void clearAuthenticationCookies(Context ctx) {
        clearCookie(ctx, "IPTVBOSS_XC_SESSION");
        clearCookie(ctx, "IPTVBOSS_XC_TRUST");
    }

    void sectionSecurityStatus(Context ctx) throws Exception {
        writeJson(ctx, HttpStatus.OK, sectionSecurityResponse("ok", "Section security loaded."));
    }

    /**
     * Updates the section PIN and which console sections it locks, and requires the current
     * account password. A blank PIN skips the six-digit format check and is passed on as-is.
     */
    void updateSectionSecurity(Context ctx) throws Exception {
        JsonNode body = readBody(ctx);
        String currentPassword = body.path("currentPassword").asText("");
        String sectionPin = body.path("sectionPin").asText("");
        String confirmation = body.path("sectionPinConfirmation").asText("");
        if (!sectionPin.equals(confirmation)) {
            error(ctx, HttpStatus.BAD_REQUEST, "pin_mismatch", "The section PINs do not match.");
            return;
        }
        if (!sectionPin.isBlank() && !BossAdminSecurity.isValidSectionPin(sectionPin)) {
            error(ctx, HttpStatus.BAD_REQUEST, "invalid_pin", "Section PIN must contain exactly 6 digits.");
            return;
        }
        // Lock flags missing from the body fall back to the stored policy, because path() yields a
        // missing node and asBoolean returns the default. For example, {"locks":{"users":true}}
        // changes only the users flag and keeps the other seven as stored.
        BossAdminSecurity.SectionLockPolicy current = security().sectionLockPolicy();
        JsonNode locks = body.path("locks");
        BossAdminSecurity.SectionLockPolicy policy = new BossAdminSecurity.SectionLockPolicy(
                locks.path("logViewing").asBoolean(current.logViewing()),
                locks.path("logDownloading").asBoolean(current.logDownloading()),
                locks.path("metadata").asBoolean(current.metadata()),
                locks.path("serverSettings").asBoolean(current.serverSettings()),
                locks.path("users").asBoolean(current.users()),
                locks.path("pairedDevices").asBoolean(current.pairedDevices()),
                locks.path("linkRestore").asBoolean(current.linkRestore()),
                locks.path("apiKeys").asBoolean(current.apiKeys()));
        // As in updateAccount, the rate limit is checked only after the request passes its shape
        // checks.
        String clientAddress = clientAddress(ctx);
        if (rejectIfLimited(ctx, AuthRateLimiter.Scope.ACCOUNT_CHANGE, clientAddress)) {
            return;
        }
        if (!security().updateSectionSecurity(currentPassword, sectionPin, policy)) {
            rateLimiter().recordFailure(AuthRateLimiter.Scope.ACCOUNT_CHANGE, clientAddress);
            error(ctx, HttpStatus.UNAUTHORIZED, "invalid_credentials", "Current account password is incorrect.");
            return;
        }
        rateLimiter().recordSuccess(AuthRateLimiter.Scope.ACCOUNT_CHANGE, clientAddress);
        // The response reads the policy back from security, so it shows what was stored rather
        // than what was sent.
        writeJson(ctx, HttpStatus.OK, sectionSecurityResponse("updated", "Section security updated."));
    }

    /**
     * Exchanges the section PIN for a short-lived unlock token, throttled under its own
     * ADMIN_UNLOCK scope.
     */
    void unlockSections(Context ctx) throws Exception {
        String clientAddress = clientAddress(ctx);
        if (rejectIfLimited(ctx, AuthRateLimiter.Scope.ADMIN_UNLOCK, clientAddress)) {
            return;
        }
        JsonNode body = readBody(ctx);
        // "password" is read only when "pin" is absent. A present but empty pin, as in
        // {"pin":"","password":"123456"}, yields "" and fails with pin_required, without counting
        // as an attempt.
        String sectionPin = body.path("pin").asText(body.path("password").asText(""));
        if (sectionPin.isBlank()) {
            error(ctx, HttpStatus.BAD_REQUEST, "pin_required", "Section PIN is required.");
            return;
        }
        if (!security().authenticateSectionPin(sectionPin)) {
            rateLimiter().recordFailure(AuthRateLimiter.Scope.ADMIN_UNLOCK, clientAddress);
            error(ctx, HttpStatus.UNAUTHORIZED, "invalid_pin", "Invalid section PIN.");
            return;
        }
        rateLimiter().recordSuccess(AuthRateLimiter.Scope.ADMIN_UNLOCK, clientAddress);
        ObjectNode root = MAPPER.createObjectNode();
        root.put("status", "ok");
        // The unlock token is returned in the body rather than as a cookie. Its lifetime is the
        // same token TTL used for the session cookie.
        root.put("token", security().issueToken());
        root.put("expiresInSeconds", security().getTokenTtlSeconds());
        root.put("pinUpgradeRequired", security().sectionPinUpgradeRequired());
        writeJson(ctx, HttpStatus.OK, root);
    }

    /**
     * Builds the section-security body from the stored policy, whether PIN is set, whether the PIN
     * needs upgrading, and the unlock TTL, with one boolean per lockable section.
     */
    private ObjectNode sectionSecurityResponse(String status, String message) {
        BossAdminSecurity.SectionLockPolicy policy = security().sectionLockPolicy();
        ObjectNode root = MAPPER.createObjectNode();
        root.put("status", status);
        root.put("message", message);
        root.put("pinConfigured", security().hasSectionPin());
        root.put("pinUpgradeRequired", security().sectionPinUpgradeRequired());
        root.put("unlockTtlSeconds", security().getTokenTtlSeconds());
        ObjectNode locks = root.putObject("locks");
        locks.put("logViewing", policy.logViewing());
        locks.put("logDownloading", policy.logDownloading());
        locks.put("metadata", policy.metadata());
        locks.put("serverSettings", policy.serverSettings());
        locks.put("users", policy.users());
        locks.put("pairedDevices", policy.pairedDevices());
        locks.put("linkRestore", policy.linkRestore());
        locks.put("apiKeys", policy.apiKeys());
        return root;
    }

    /**
     * Runs for requests that have no valid session cookie and exchange the trust cookie for a new
     * session. It does nothing when the session cookie is still valid or the trust token is
     * refused.
     */
    void restoreTrustedSession(Context ctx) {
        // Passing false checks only the cookie, so a session restored earlier in the same request
        // is not mistaken for a valid cookie.
        if (session(ctx, false) != null) {
            return;
        }
        BossAdminSecurity.AdminSession restored = security().refreshSession(trustedBrowserToken(ctx));
        if (restored == null) {
            return;
        }
        // The restored session is stored as an attribute so isAuthenticated and the CSRF checks
        // later in this request see it. The cookie set on the next line only takes effect from the
        // next request.
        ctx.attribute(SESSION_ATTRIBUTE, restored);
        setSessionCookie(ctx, restored);
    }

    boolean isAuthenticated(Context ctx) {
        return session(ctx) != null;
    }

    /**
     * Checks the X-XC-CSRF-Token header against the current session, whether it came from the
     * attribute or the cookie.
     */
    boolean hasValidCsrf(Context ctx) {
        return security().isValidCsrf(session(ctx), ctx.header("X-XC-CSRF-Token"));
    }

    /**
     * Returns an empty string when there is no session, so callers always get a non-null value.
     */
    String csrfToken(Context ctx) {
        BossAdminSecurity.AdminSession session = session(ctx);
        return session == null ? "" : session.csrfToken();
    }

    /**
     * Any trust token the browser already holds is revoked before the new grant, so repeated
     * sign-ins replace the browser's trusted entry rather than piling up live refresh tokens.
     */
    private void establishSession(Context ctx, boolean trustBrowser) throws Exception {
        security().revokeTrustedBrowser(trustedBrowserToken(ctx));
        BossAdminSecurity.AuthGrant grant = security().issueSession(trustBrowser);
        BossAdminSecurity.AdminSession session = grant.session();
        setSessionCookie(ctx, session);
        // The trust cookie holds the grant's refresh token, with the trusted-browser lifetime as
        // Max-Age. Without trust, any old trust cookie is expired so a previous choice does not
        // persist.
        if (trustBrowser) {
            addCookie(ctx, "IPTVBOSS_XC_TRUST=" + grant.refreshToken()
                    + "; Path=/; HttpOnly; SameSite=Strict; Max-Age="
                    + security().getTrustedBrowserTtlSeconds() + secureCookieSuffix(ctx));
        } else {
            clearCookie(ctx, "IPTVBOSS_XC_TRUST");
        }
        ObjectNode root = MAPPER.createObjectNode();
        root.put("status", "ok");
        root.put("csrfToken", session.csrfToken());
        root.put("redirect", "/boss.php");
        writeJson(ctx, HttpStatus.OK, root);
    }

    /**
     * The session cookie's Max-Age uses the token TTL, so the browser drops it at about the same
     * time the session expires on the server.
     */
    private void setSessionCookie(Context ctx, BossAdminSecurity.AdminSession session) {
        addCookie(ctx, "IPTVBOSS_XC_SESSION=" + session.token()
                + "; Path=/; HttpOnly; SameSite=Strict; Max-Age="
                + security().getTokenTtlSeconds() + secureCookieSuffix(ctx));
    }

    /**
     * Expiring a cookie needs the same name and Path as when it was set; Max-Age=0 makes the
     * browser delete it at once.
     */
    private void clearCookie(Context ctx, String name) {
        addCookie(ctx, name + "=; Path=/; HttpOnly; SameSite=Strict; Max-Age=0" + secureCookieSuffix(ctx));
    }

    /**
     * addHeader, not setHeader, so a response can carry several Set-Cookie headers, such as a new
     * session cookie and a trust cookie together.
     */
    private void addCookie(Context ctx, String value) {
        ctx.res().addHeader("Set-Cookie", value);
    }

    /**
     * Marks cookies Secure when the request arrived over HTTPS directly, or through a
     * forwarded-HTTPS hop the server trusts. A null server counts as not forwarded.
     */
    private String secureCookieSuffix(Context ctx) {
        XCServer server = IPTVBoss.getXCServer();
        boolean secure = ctx.req().isSecure()
                || server != null && server.isTrustedForwardedHttps(ctx);
        return secure ? "; Secure" : "";
    }

    /**
     * A missing cookie becomes an empty string, so the lookups below never receive null.
     */
    private String sessionToken(Context ctx) {
        String value = ctx.cookie("IPTVBOSS_XC_SESSION");
        return value == null ? "" : value;
    }

    private String trustedBrowserToken(Context ctx) {
        String value = ctx.cookie("IPTVBOSS_XC_TRUST");
        return value == null ? "" : value;
    }

    private BossAdminSecurity.AdminSession session(Context ctx) {
        return session(ctx, true);
    }

    /**
     * The request attribute wins over the cookie when allowed, because a restored session is not
     * visible among this request's cookies.
     */
    private BossAdminSecurity.AdminSession session(Context ctx, boolean includeAttribute) {
        if (includeAttribute) {
            BossAdminSecurity.AdminSession restored = ctx.attribute(SESSION_ATTRIBUTE);
            if (restored != null) {
                return restored;
            }
        }
        return security().session(sessionToken(ctx));
    }

    /**
     * The security object is looked up from the server on each call and never cached in this
     * handler.
     */
    private BossAdminSecurity security() {
        return IPTVBoss.getXCServer().getBossAdminSecurity();
    }

    /**
     * An empty body, null result or parse error all become an empty object. Every path() lookup
     * then falls back to its default, so malformed JSON is handled like a request with blank
     * fields.
     */
    private JsonNode readBody(Context ctx) {
        try {
            JsonNode body = MAPPER.readTree(ctx.body());
            return body == null ? MAPPER.createObjectNode() : body;
        } catch (Exception ignored) {
            return MAPPER.createObjectNode();
        }
    }

    private String clientAddress(Context ctx) {
        return IPTVBoss.getXCServer().getClientAddressResolver().resolve(ctx);
    }

    private AuthRateLimiter rateLimiter() {
        return IPTVBoss.getXCServer().getAuthRateLimiter();
    }

    /**
     * Only reads the limiter and records nothing. When it returns true it has already written a
     * 429 with Retry-After, and the caller must return without writing another response.
     */
    private boolean rejectIfLimited(Context ctx, AuthRateLimiter.Scope scope,
                                    String clientAddress) throws Exception {
        AuthRateLimiter.LimitStatus status = rateLimiter().status(scope, clientAddress);
        if (!status.limited()) {
            return false;
        }
        ctx.header("Retry-After", Long.toString(status.retryAfterSeconds()));
        error(ctx, HttpStatus.TOO_MANY_REQUESTS, "too_many_attempts",
                "Too many attempts. Try again later.");
        return true;
    }

    /**
     * Every error uses the same shape: status "error", a short machine-readable code in "error",
     * and readable text in "message".
     */
    private void error(Context ctx, HttpStatus status, String code, String message) throws Exception {
        ObjectNode root = MAPPER.createObjectNode();
        root.put("status", "error");
        root.put("error", code);
        root.put("message", message);
        writeJson(ctx, status, root);
    }

    /**
     * Sets status, JSON content type and body together; Javalin sends the last result set, so
     * handlers write exactly one of these per path.
     */
    private void writeJson(Context ctx, HttpStatus status, ObjectNode body) throws Exception {
        ctx.status(status);
        ctx.contentType("application/json; charset=utf-8");
        ctx.result(MAPPER.writeValueAsString(body));
    }

    /**
     * Builds the gate page. Setup adds password and PIN confirmations, a 12-character minimum and
     * the ownership notice, while login adds a hidden TOTP stage that the page script reveals
     * after a 202 response.
     */
    static String page(boolean setup) {
        String title = setup ? "Create administrator" : "Welcome back";
        String submitLabel = setup ? "Create administrator" : "Sign in";
        String description = setup
                ? "Create the account that will manage this XC Server."
                : "Sign in to manage your XC Server.";
        String confirmation = setup
                ? """
                  <label class="field-stack">
                    <span>Confirm password</span>
                    <input name="passwordConfirmation" type="password" autocomplete="new-password" minlength="12" required>
                  </label>
                  """
                : "";
        String sectionPin = setup
                ? """
                  <label class="field-stack">
                    <span>Section PIN</span>
                    <input name="sectionPin" type="password" inputmode="numeric" autocomplete="new-password" minlength="6" maxlength="6" pattern="[0-9]{6}" required>
                  </label>
                  <label class="field-stack">
                    <span>Confirm section PIN</span>
                    <input name="sectionPinConfirmation" type="password" inputmode="numeric" autocomplete="new-password" minlength="6" maxlength="6" pattern="[0-9]{6}" required>
                  </label>
                  <p class="auth-notice">This PIN unlocks the console sections you choose to protect.</p>
                  """
                : "";
        // The client-side password minimum applies only on setup, matching the server's
        // 12-character rule there. The login form accepts any length.
        String passwordMinimum = setup ? " minlength=\"12\"" : "";
        // The MFA stage starts hidden and offers a switch between the authenticator-code and
        // recovery-code inputs; the setup page has no such stage.
        String mfaStage = setup ? "" :
                """
                <div id="mfa-stage" hidden>
                  <p class="auth-notice">Enter the six-digit code from your authenticator app.</p>
                  <div id="totp-code-group">
                    <label class="field-stack" for="totp-code">
                      <span>Authenticator code</span>
                      <input id="totp-code" name="totp" type="text" inputmode="numeric" autocomplete="one-time-code" pattern="[0-9]{6}" minlength="6" maxlength="6">
                    </label>
                    <button id="use-recovery-code" class="auth-secondary" type="button">Use a recovery code</button>
                  </div>
                  <div id="recovery-code-group" hidden>
                    <label class="field-stack" for="recovery-code">
                      <span>Recovery code</span>
                      <input id="recovery-code" name="recoveryCode" type="text" autocomplete="off" autocapitalize="characters" spellcheck="false">
                    </label>
                    <button id="use-authenticator-code" class="auth-secondary" type="button">Use an authenticator code</button>
                  </div>
                </div>
                """;
        String warning = setup
                ? "<p class=\"auth-notice\">The first completed registration owns this server. Finish setup before sharing its address.</p>"
                : "";
        // formatted fills the ten %s placeholders in order, with the title used twice. Any literal
        // percent sign added to this template would need to be written as %%.
        return """
                <!doctype html>
                <html lang="en">
                <head>
                  <meta charset="utf-8">
                  <meta name="viewport" content="width=device-width, initial-scale=1">
                  <title>%s · IPTVBoss XC Server</title>
                  <link rel="stylesheet" href="/xcserver/bootstrap.css?v=4">
                </head>
                <body class="auth-page">
                  <main class="auth-shell">
                    <section class="auth-card">
                      <header class="auth-header">
                        <img class="auth-mark" src="https://assets.example/logo-transparent.png" alt="IPTVBoss logo">
                        <div>
                          <p class="eyebrow">IPTVBoss · XC Server</p>
                          <h1>%s</h1>
                        </div>
                        <p class="auth-description">%s</p>
                      </header>
                      %s
                      <form id="auth-form" class="bootstrap-form">
                        <div id="credential-stage">
                          <label class="field-stack">
                            <span>Username</span>
                            <input name="username" autocomplete="username" minlength="3" maxlength="64" required autofocus>
                          </label>
                          <label class="field-stack">
                            <span>Password</span>
                            <input name="password" type="password" autocomplete="%s"%s required>
                          </label>
                          %s
                          %s
                          <label class="trust-browser-option">
                            <input name="trustBrowser" type="checkbox">
                            <span><strong>Trust this browser</strong><small>Stay signed in for 30 days</small></span>
                          </label>
                        </div>
                        %s
                        <button class="bootstrap-button auth-submit" type="submit">%s</button>
                        <p id="auth-message" class="auth-message" role="alert" aria-live="polite"></p>
                      </form>
                    </section>
                    <p class="auth-footer">Protected XC Server administration</p>
                  </main>
                  <script src="/xcserver/auth.js?v=5" defer></script>
                </body>
                </html>
                """.formatted(title, title, description, warning,
                setup ? "new-password" : "current-password", passwordMinimum,
                confirmation, sectionPin, mfaStage, submitLabel);
    }
}
