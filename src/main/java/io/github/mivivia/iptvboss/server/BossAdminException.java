/*
 * Unchecked exception that carries a numeric status code with its message, read back through
 * statusCode.
 */
package io.github.mivivia.iptvboss.server;

final class BossAdminException extends RuntimeException {
    private final int statusCode;

    BossAdminException(int statusCode, String message) {
        super(message);
        this.statusCode = statusCode;
    }

    int statusCode() {
        return statusCode;
    }
}
