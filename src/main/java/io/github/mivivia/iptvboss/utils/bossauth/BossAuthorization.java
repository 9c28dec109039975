/*
 * Turns a validation reply into the feature limits that the application enforces. Pro status needs
 * both the session and the license to be valid. A pro member's user cap comes from the product
 * code and the other three limits are set to -1, while everyone else, including a null reply, gets
 * fixed small caps.
 */
package io.github.mivivia.iptvboss.utils.bossauth;

public class BossAuthorization {

    private final String expires_at;
    private final String product_code;
    private final boolean valid;
    private final boolean license_valid;
    private final boolean proMember;
    private final int maxUsers;
    private final int maxSources;
    private final int maxLayouts;
    private final int maxEpgSources;

    public BossAuthorization(ValidationResponse response) {
        if (response == null) {
            product_code = null;
            expires_at = null;
            proMember = false;
            valid = false;
            license_valid = false;
        } else {
            product_code = response.product_code();
            expires_at = response.expires_at();
            valid = response.valid();
            license_valid = response.license_valid();
            proMember = response.valid() && response.license_valid();
        }

        // The response is non-null here, because proMember can only be true when the else branch
        // above ran.
        if (proMember) {
            maxUsers = getMaxUsersFromProduct(response.product_code());
            maxSources = -1;
            maxLayouts = -1;
            maxEpgSources = -1;
        } else {
            // These limits apply to an invalid, unlicensed or missing reply.
            maxUsers = 2;
            maxSources = 2;
            maxLayouts = 2;
            maxEpgSources = 5;
        }
    }

    /**
     * Maps a product code to a user cap; for example "bosstier2" gives 75, and an unknown code
     * falls back to the non-pro cap of 2.
     */
    private int getMaxUsersFromProduct(String productCode) {
        switch (productCode) {
        case "bosstrial":
            return 5;
        case "bosstier1":
            return 25;
        case "bosstier2":
            return 75;
            case "bosstier3":
                return 200;
            case "bosstier4":
                return 500;
            case "bosstier5":
                return 1000;
            case "bosstier6":
                return Integer.MAX_VALUE;
        }
        return 2;
    }

    public String getExpires_at() {
        return expires_at;
    }

    public int getMaxUsers() {
        return maxUsers;
    }

    public int getMaxSources() {
        return maxSources;
    }

    public int getMaxLayouts() {
        return maxLayouts;
    }

    public int getMaxEpgSources() {
        return maxEpgSources;
    }

    public boolean isProMember() {
        return proMember;
    }

    public boolean isLicense_valid() {
        return license_valid;
    }

    public boolean isValid() {
        return valid;
    }

    public String getProduct_code() {
        return product_code;
    }
}
