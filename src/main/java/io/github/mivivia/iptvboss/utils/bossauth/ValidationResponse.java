/*
 * Holds the fields the authentication service returns for a validation or activation call.
 */
package io.github.mivivia.iptvboss.utils.bossauth;

public record ValidationResponse(
        String token,
        int license_id,
        String label,
        String expires_at,
        String product_code,
        boolean valid,
        boolean license_valid
) {}
