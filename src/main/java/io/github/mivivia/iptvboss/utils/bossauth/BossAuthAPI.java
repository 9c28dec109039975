/*
 * Calls the remote authentication service either to validate a token against a license key or to
 * activate a license for a database, and parses the JSON reply into a ValidationResponse. An
 * IOException yields null, which BossAuthorization turns into the free limits.
 */
package io.github.mivivia.iptvboss.utils.bossauth;

import com.fasterxml.jackson.core.type.TypeReference;

import io.github.mivivia.iptvboss.utils.requests.RequestManager;
import io.github.mivivia.iptvboss.utils.requests.handlers.SimpleObjectHandler;

import java.io.IOException;

public class BossAuthAPI {
    private static final String VALIDATION_URL = "https://authentication.example/boss/validate/{token}/{license_key}";
    private static final String ACTIVATION_URL = "https://authentication.example/boss/activate/{license_key}/{database_id}";

    public ValidationResponse validate(String token, String licenseKey) {
        try {
            // Values are inserted into the URL template exactly as given, without encoding.
            String url = VALIDATION_URL.replace("{token}", token).replace("{license_key}", licenseKey);
            return RequestManager.getRequest(url, new SimpleObjectHandler<>(new TypeReference<ValidationResponse>() {}));
        } catch (IOException e) {
            return null;
        }
    }

    public ValidationResponse activate(String license_key, String database_id) {
        try {
            String url = ACTIVATION_URL.replace("{license_key}", license_key).replace("{database_id}", database_id);
            return RequestManager.getRequest(url, new SimpleObjectHandler<>(new TypeReference<ValidationResponse>() {}));
        } catch (IOException e) {
            return null;
        }
    }
}
