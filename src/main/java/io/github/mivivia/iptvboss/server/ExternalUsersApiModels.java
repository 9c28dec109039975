/*
 * Holds the record types that an external users API reads and writes: bodies for creating and
 * patching users, views of users and their credentials, a paged user list, metadata about layouts,
 * sources and capacity, the status of a mutation, and an error body. Each record only carries data
 * and has no behaviour of its own. The private constructor keeps the holder itself from being
 * instantiated.
 */
package io.github.mivivia.iptvboss.server;

import java.util.List;

final class ExternalUsersApiModels {

    private ExternalUsersApiModels() {
    }

    /**
     * The boxed Boolean enabled can be null, unlike the primitive boolean used in CredentialView.
     */
    record CredentialInput(int sourceId, String username, String password, String altUrl, Boolean enabled) {
    }

    record LayoutPassword(int layoutId, String password) {
    }

    record PasswordInput(String password) {
    }

    /**
     * Create and patch bodies have identical fields; every field can be null, because lists and
     * Boolean are reference types.
     */
    record CreateUserRequest(
            String userName,
            String emailAddress,
            Boolean enabled,
            List<Integer> layoutIds,
            Boolean generateM3uOutputs,
            List<CredentialInput> credentials,
            List<LayoutPassword> layoutPasswords
    ) {
    }

    record PatchUserRequest(
            String userName,
            String emailAddress,
            Boolean enabled,
            List<Integer> layoutIds,
            Boolean generateM3uOutputs,
            List<CredentialInput> credentials,
            List<LayoutPassword> layoutPasswords
    ) {
    }

    /**
     * Exposes no password, only whether one is configured.
     */
    record CredentialView(
            int sourceId,
            String username,
            String altUrl,
            boolean enabled,
            boolean passwordConfigured
    ) {
    }

    record UserView(
            String id,
            int userNumber,
            String userName,
            String emailAddress,
            boolean enabled,
            List<Integer> layoutIds,
            List<CredentialView> credentials,
            List<LayoutPassword> layoutPasswords
    ) {
    }

    record UsersPage(List<UserView> items, int page, int size, int totalItems, int totalPages) {
    }

    record LayoutMetadata(int id, String name, boolean enabled, boolean xcEnabled, boolean m3uEnabled) {
    }

    record SourceMetadata(int id, String name, String type) {
    }

    /**
     * maxUsers and remainingUsers are boxed Integer, so either can be null where int could not be.
     */
    record UsersMetadata(
            int userCount,
            Integer maxUsers,
            Integer remainingUsers,
            String mutationMode,
            List<LayoutMetadata> layouts,
            List<SourceMetadata> sources,
            List<String> scopes
    ) {
    }

    /**
     * result is typed Object, so any value the mutation produces can be placed in it.
     */
    record MutationResponse(
            String operationId,
            String state,
            boolean liveApplied,
            boolean replayPending,
            String createdAt,
            String updatedAt,
            Object result,
            String errorCode,
            String errorMessage
    ) {
    }

    /**
     * Fields follow the HTTP problem-details shape (type, title, status, detail), extended with
     * code and requestId.
     */
    record Problem(String type, String title, int status, String detail, String code, String requestId) {
    }
}
