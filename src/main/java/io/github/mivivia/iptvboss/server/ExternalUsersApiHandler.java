/*
 * Serves the external REST endpoints for reading users, changing them and polling the status of
 * mutations. Each handler first asks ExternalApiSecurity for a principal with the needed scope,
 * then checks that the database can serve reads or accept mutations. Reads build JSON straight
 * from the database. Writes build a payload holding a copy of the request plus derived fields,
 * then pass it with the Idempotency-Key header to the mutation coordinator. The journal entry for
 * that submission is then rendered as the response body. Every failure path writes its problem
 * response itself and stops, so callers only check a null or boolean result.
 */
package io.github.mivivia.iptvboss.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.database.XcUserLayoutPasswords;
import io.github.mivivia.iptvboss.layouts.Layout;
import io.github.mivivia.iptvboss.sources.Source;
import io.github.mivivia.iptvboss.sources.User;
import io.github.mivivia.iptvboss.utils.Utils;
import io.javalin.http.Context;
import io.javalin.openapi.HttpMethod;
import io.javalin.openapi.OpenApi;
import io.javalin.openapi.OpenApiContent;
import io.javalin.openapi.OpenApiParam;
import io.javalin.openapi.OpenApiRequestBody;
import io.javalin.openapi.OpenApiResponse;
import io.javalin.openapi.OpenApiSecurity;
import io.javalin.openapi.OpenApis;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

final class ExternalUsersApiHandler {
    /**
     * One shared mapper builds every response tree and parses request bodies; it is used only for
     * tree building and parsing.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private final ExternalApiSecurity security;
    private final ExternalUserMutationCoordinator mutations;
    private final ExternalMutationJournal journal;

    ExternalUsersApiHandler(ExternalApiSecurity security, ExternalUserMutationCoordinator mutations, ExternalMutationJournal journal) {
        this.security = security;
        this.mutations = mutations;
        this.journal = journal;
    }

@OpenApi(path = "/api/v1/users", methods = HttpMethod.GET, tags = "Users", summary = "List users", queryParams = {@OpenApiParam(name = "page", type = Integer.class), @OpenApiParam(name = "size", type = Integer.class), @OpenApiParam(name = "search"), @OpenApiParam(name = "enabled", type = Boolean.class)}, security = @OpenApiSecurity(name = "ApiKeyAuth"), responses = {@OpenApiResponse(status = "200", content = @OpenApiContent(from = ExternalUsersApiModels.UsersPage.class)), @OpenApiResponse(status = "401", content = @OpenApiContent(from = ExternalUsersApiModels.Problem.class)), @OpenApiResponse(status = "403", content = @OpenApiContent(from = ExternalUsersApiModels.Problem.class)), @OpenApiResponse(status = "429", content = @OpenApiContent(from = ExternalUsersApiModels.Problem.class))})
   void list(Context ctx) {
      // A null principal means the security check has already written the rejection, so the
      // handler simply falls through without touching the response.
      if (this.security.require(ctx, "users:read") != null && this.databaseReady(ctx)) {
         // Out-of-range or non-numeric values make integerQuery write a 400 and return -1, which
         // the check below turns into an early exit.
         int page = this.integerQuery(ctx, "page", 1, 1, Integer.MAX_VALUE);
         int size = this.integerQuery(ctx, "size", 50, 1, 100);
         if (page >= 0 && size >= 0) {
            String search = safe(ctx.queryParam("search")).trim().toLowerCase();
            Boolean enabled = this.booleanQuery(ctx, "enabled");
            // booleanQuery marks this attribute when it has already written a 400, so the handler
            // must return here rather than overwrite that response with a list.
            if ("invalid".equals(ctx.attribute("externalQueryError"))) {
               return;
            }

            // Search is a case-insensitive substring match on user name or email, with nulls
            // treated as empty. Sorting by user number keeps page boundaries stable between calls.
            List<User> filtered = IPTVBoss.getDatabase().getUsers().stream().filter((user) -> search.isEmpty() || safe(user.getUserName()).toLowerCase().contains(search) || safe(user.getEmailAddress()).toLowerCase().contains(search)).filter((user) -> enabled == null || user.isEnabled() == enabled).sorted(Comparator.comparingInt(User::getUserNumber)).toList();
            // The long arithmetic keeps a huge page number from overflowing. With 120 matches and
            // size 50, page 3 gives from=100 and to=120, so 20 items are returned. Page 5 gives
            // from=120 and to=120, an empty page rather than an error.
            int from = (int)Math.min((long)filtered.size(), (long)(page - 1) * (long)size);
            int to = Math.min(filtered.size(), from + size);
            ObjectNode root = MAPPER.createObjectNode();
            ArrayNode items = root.putArray("items");
            filtered.subList(from, to).forEach((user) -> items.add(this.mutations.userView(user)));
            root.put("page", page);
            root.put("size", size);
            root.put("totalItems", filtered.size());
            // Ceiling division gives (120+49)/50 = 3 pages for the example above; an empty result
            // reports 0 pages, not 1.
            root.put("totalPages", filtered.isEmpty() ? 0 : (filtered.size() + size - 1) / size);
            json(ctx, root);
         }
      }
   }

@OpenApi(path = "/api/v1/users/{id}", methods = HttpMethod.GET, tags = "Users", summary = "Get a user", pathParams = @OpenApiParam(name = "id", required = true), security = @OpenApiSecurity(name = "ApiKeyAuth"), responses = {@OpenApiResponse(status = "200", content = @OpenApiContent(from = ExternalUsersApiModels.UserView.class)), @OpenApiResponse(status = "404", content = @OpenApiContent(from = ExternalUsersApiModels.Problem.class))})
   void get(Context ctx) {
      if (this.security.require(ctx, "users:read") != null && this.databaseReady(ctx)) {
         // user() has already written a 400 for a non-UUID id or a 404 for an unknown user
         // whenever it returns null.
         User user = this.user(ctx);
         if (user == null) {
            return;
         }

         json(ctx, this.mutations.userView(user));
      }
   }

@OpenApi(path = "/api/v1/users/metadata", methods = HttpMethod.GET, tags = "Users", summary = "Get user automation metadata", security = @OpenApiSecurity(name = "ApiKeyAuth"), responses = {@OpenApiResponse(status = "200", content = @OpenApiContent(from = ExternalUsersApiModels.UsersMetadata.class))})
   void metadata(Context ctx) {
      if (this.security.require(ctx, "users:read") != null && this.databaseReady(ctx)) {
         ObjectNode root = MAPPER.createObjectNode();
         int count = IPTVBoss.getDatabase().getUserCount();
         // When no authorization object is present, a cap of 2 users is reported.
         int max = IPTVBoss.getBossAuthorization() == null ? 2 : IPTVBoss.getBossAuthorization().getMaxUsers();
         root.put("userCount", count);
         // Integer.MAX_VALUE or a negative cap is treated as unlimited and reported as null.
         // Otherwise remaining is clamped at zero, so a count of 3 against a cap of 2 reports 0,
         // not -1.
         if (max != Integer.MAX_VALUE && max >= 0) {
            root.put("maxUsers", max);
         } else {
            root.putNull("maxUsers");
         }

         if (max != Integer.MAX_VALUE && max >= 0) {
            root.put("remainingUsers", Math.max(0, max - count));
         } else {
            root.putNull("remainingUsers");
         }

         // Tells automation clients whether a write is applied at once or is only accepted and
         // replayed later while the editor is active.
         root.put("mutationMode", this.mutations.isEditorActive() ? "accepted_pending_replay" : "immediate");
         ArrayNode layouts = root.putArray("layouts");
         ArrayList<Layout> layoutValues = IPTVBoss.getDatabase().getLayouts();
         // Sorting happens on the list the database returns, in place; results are ordered by id
         // so clients get a stable order.
         layoutValues.sort(Comparator.comparingInt(Layout::getLayoutId));

         for(Layout layout : layoutValues) {
            ObjectNode item = layouts.addObject();
            item.put("id", layout.getLayoutId());
            item.put("name", layout.getName());
            item.put("enabled", layout.isEnabled());
            item.put("xcEnabled", layout.isXCEnabled());
            item.put("m3uEnabled", layout.isM3UEnabled());
         }

         ArrayNode sources = root.putArray("sources");
         ArrayList<Source> sourceValues = IPTVBoss.getDatabase().getSources();
         sourceValues.sort(Comparator.comparingInt(Source::getSourceId));

         for(Source source : sourceValues) {
            ObjectNode item = sources.addObject();
            item.put("id", source.getSourceId());
            item.put("name", source.getName());
            item.put("type", source.getType());
         }

         // Lists the scope names that the handlers here require.
         root.set("scopes", MAPPER.valueToTree(List.of("users:read", "users:write", "users:delete")));
         json(ctx, root);
      }
   }

@OpenApi(path = "/api/v1/users", methods = HttpMethod.POST, tags = "Users", summary = "Create a user", headers = @OpenApiParam(name = "Idempotency-Key", required = true), requestBody = @OpenApiRequestBody(required = true, content = @OpenApiContent(from = ExternalUsersApiModels.CreateUserRequest.class)), security = @OpenApiSecurity(name = "ApiKeyAuth"), responses = {@OpenApiResponse(status = "201", content = @OpenApiContent(from = ExternalUsersApiModels.MutationResponse.class)), @OpenApiResponse(status = "202", content = @OpenApiContent(from = ExternalUsersApiModels.MutationResponse.class)), @OpenApiResponse(status = "422", content = @OpenApiContent(from = ExternalUsersApiModels.Problem.class))})
   void create(Context ctx) {
      ExternalApiSecurity.Principal principal = this.security.require(ctx, "users:write");
      if (principal != null && this.mutationReady(ctx)) {
         ObjectNode request = this.objectBody(ctx);
         if (request == null) {
            return;
         }

         ObjectNode payload = MAPPER.createObjectNode();
         // The original body is kept untouched under _request, while derived values go beside it.
         payload.set("_request", request.deepCopy());
         // The new user's external id is generated here, before submission, and is also the
         // mutation target id, so a replayed create targets the same id.
         payload.put("id", UUID.randomUUID().toString());
         payload.put("xcPassword", Utils.getNewPassword());
         // Validates any supplied layout passwords and fills in the rest under _effective. On
         // false the 400 has already been written.
         if (!this.prepareLayoutPasswords(ctx, payload, request, null)) {
            return;
         }

         // 201 is used when the create is applied immediately; submit switches to 202 when replay
         // is pending.
         this.submit(ctx, principal, "create", payload.path("id").asText(), payload, 201);
      }
   }

@OpenApi(path = "/api/v1/users/{id}", methods = HttpMethod.PATCH, tags = "Users", summary = "Patch a user", pathParams = @OpenApiParam(name = "id", required = true), headers = @OpenApiParam(name = "Idempotency-Key", required = true), requestBody = @OpenApiRequestBody(required = true, content = @OpenApiContent(from = ExternalUsersApiModels.PatchUserRequest.class)), security = @OpenApiSecurity(name = "ApiKeyAuth"), responses = {@OpenApiResponse(status = "200", content = @OpenApiContent(from = ExternalUsersApiModels.MutationResponse.class)), @OpenApiResponse(status = "202", content = @OpenApiContent(from = ExternalUsersApiModels.MutationResponse.class))})
   void patch(Context ctx) {
      ExternalApiSecurity.Principal principal = this.security.require(ctx, "users:write");
      if (principal != null && this.mutationReady(ctx) && this.validUserId(ctx)) {
         ObjectNode request = this.objectBody(ctx);
         if (request == null) {
            return;
         }

         ObjectNode payload = MAPPER.createObjectNode();
         payload.set("_request", request.deepCopy());
         // The existing user, which may be null, lets layout membership and stored passwords be
         // used when the patch body has no layoutIds.
         if (!this.prepareLayoutPasswords(ctx, payload, request, IPTVBoss.getDatabase().getUserByExternalId(ctx.pathParam("id")))) {
            return;
         }

         this.submit(ctx, principal, "patch", ctx.pathParam("id"), payload, 200);
      }
   }

@OpenApi(path = "/api/v1/users/{id}", methods = HttpMethod.DELETE, tags = "Users", summary = "Delete a user", pathParams = @OpenApiParam(name = "id", required = true), headers = @OpenApiParam(name = "Idempotency-Key", required = true), security = @OpenApiSecurity(name = "ApiKeyAuth"), responses = {@OpenApiResponse(status = "200", content = @OpenApiContent(from = ExternalUsersApiModels.MutationResponse.class)), @OpenApiResponse(status = "202", content = @OpenApiContent(from = ExternalUsersApiModels.MutationResponse.class))})
   void delete(Context ctx) {
      ExternalApiSecurity.Principal principal = this.security.require(ctx, "users:delete");
      if (principal != null && this.mutationReady(ctx) && this.validUserId(ctx)) {
         // Delete carries an empty payload; only the target id and the idempotency key matter.
         this.submit(ctx, principal, "delete", ctx.pathParam("id"), MAPPER.createObjectNode(), 200);
      }
   }

@OpenApi(path = "/api/v1/users/{id}/reset-password", methods = HttpMethod.POST, tags = "Users", summary = "Retired: use layout-specific password operations", pathParams = @OpenApiParam(name = "id", required = true), headers = @OpenApiParam(name = "Idempotency-Key", required = true), security = @OpenApiSecurity(name = "ApiKeyAuth"), responses = @OpenApiResponse(status = "410", content = @OpenApiContent(from = ExternalUsersApiModels.Problem.class)))
   void resetPassword(Context ctx) {
      // Authentication still runs first, so an unauthenticated caller gets the security rejection
      // rather than the 410.
      if (this.security.require(ctx, "users:write") == null) {
         return;
      }

      // Always answers 410 and points callers to the per-layout password endpoints.
      ExternalApiResponses.problem(ctx, 410, "layout_password_required", "Gone", "Use /api/v1/users/{id}/layouts/{layoutId}/password or /password/regenerate.");
   }

@OpenApis({@OpenApi(path = "/api/v1/users/{id}/layouts/{layoutId}/password", methods = HttpMethod.PUT, tags = "Users", summary = "Set one layout password", pathParams = {@OpenApiParam(name = "id", required = true), @OpenApiParam(name = "layoutId", required = true)}, headers = @OpenApiParam(name = "Idempotency-Key", required = true), requestBody = @OpenApiRequestBody(required = true, content = @OpenApiContent(from = ExternalUsersApiModels.PasswordInput.class)), security = @OpenApiSecurity(name = "ApiKeyAuth"), responses = @OpenApiResponse(status = "200")), @OpenApi(path = "/api/v1/users/{id}/layouts/{layoutId}/password/regenerate", methods = HttpMethod.POST, tags = "Users", summary = "Regenerate one layout password", pathParams = {@OpenApiParam(name = "id", required = true), @OpenApiParam(name = "layoutId", required = true)}, headers = @OpenApiParam(name = "Idempotency-Key", required = true), security = @OpenApiSecurity(name = "ApiKeyAuth"), responses = @OpenApiResponse(status = "200"))})
   void setLayoutPassword(Context ctx) {
      ExternalApiSecurity.Principal principal = this.security.require(ctx, "users:write");
      if (principal != null && this.mutationReady(ctx) && this.validUserId(ctx)) {
         // One method serves two routes: the regenerate route has no body and takes a generated
         // password, while the PUT route requires a password string.
         boolean regenerate = ctx.path().endsWith("/regenerate");
         ObjectNode request = regenerate ? MAPPER.createObjectNode() : this.objectBody(ctx);
         if (request == null) {
            return;
         }

         ObjectNode payload = MAPPER.createObjectNode();

         try {
            if (!regenerate && !request.path("password").isTextual()) {
               throw new IllegalArgumentException("A password string is required.");
            }

            // A non-numeric layoutId throws NumberFormatException, an IllegalArgumentException, so
            // it becomes the 400 below.
            int layoutId = Integer.parseInt(ctx.pathParam("layoutId"));
            User user = IPTVBoss.getDatabase().getUserByExternalId(ctx.pathParam("id"));
            if (user == null) {
               ExternalApiResponses.problem(ctx, 404, "user_not_found", "Not Found", "User not found.");
               return;
            }

            // layoutId and regenerate are written into the request copy so that _request records
            // which form of the operation was used.
            request.put("layoutId", layoutId);
            request.put("regenerate", regenerate);
            String password = regenerate ? IPTVBoss.getDatabase().getXcPasswords().generateForUser(user.getUserNumber()) : request.path("password").asText();
            // Both supplied and generated passwords go through the same validation; its
            // IllegalArgumentException also maps to the 400 below.
            XcUserLayoutPasswords.validate(password);
            payload.set("_request", request.deepCopy());
            payload.put("layoutId", layoutId);
            payload.put("password", password);
            this.submit(ctx, principal, "layout_password", ctx.pathParam("id"), payload, 200);
         } catch (IllegalArgumentException e) {
            ExternalApiResponses.problem(ctx, 400, "invalid_layout_password", "Bad Request", e.getMessage());
         }
      }
   }

   /**
    * Builds the full per-layout password set for a create or patch and stores it in
    * payload._effective. The assigned layouts come from the request's layoutIds if present,
    * otherwise from the layouts that already list this user. Supplied entries must point at
    * assigned XC-enabled layouts and be unique. Returns false after writing a 400 when a rule is
    * broken.
    */
   private boolean prepareLayoutPasswords(Context ctx, ObjectNode payload, ObjectNode request, User user) {
      try {
         List<BossLayoutPassword> supplied = XCAdminService.parseLayoutPasswords(request);
         Set<Integer> assigned = new HashSet<>();
         if (request.has("layoutIds")) {
            // An explicit layoutIds array replaces the user's current assignment entirely, even
            // when it is empty.
            request.path("layoutIds").forEach((node) -> assigned.add(node.asInt()));
         } else if (user != null) {
            for(Layout layout : IPTVBoss.getDatabase().getLayouts()) {
               if (layout.getEnabledUsersArray().contains(user.getUserNumber())) {
                  assigned.add(layout.getLayoutId());
               }
            }
         }

         Set<Integer> suppliedIds = new HashSet<>();
         Set<String> used = new HashSet<>();

         for(BossLayoutPassword entry : supplied) {
            Layout layout = IPTVBoss.getDatabase().getLayout(entry.layoutId());
            // A supplied entry for a layout outside the assignment, for an unknown layout, or for
            // a non-XC layout rejects the whole request.
            if (!assigned.contains(entry.layoutId()) || layout == null || !layout.isXCEnabled()) {
               throw new BossAdminException(400, "Password entries must reference assigned XC-enabled layouts.");
            }

            suppliedIds.add(entry.layoutId());
            // Set.add returns false on a repeat, so two supplied entries with the same password
            // are rejected.
            if (!used.add(entry.password())) {
               throw new BossAdminException(400, "Passwords must be unique across this user's layouts.");
            }
         }

         // The copy keeps the request's other fields, but its layoutPasswords array is rebuilt
         // from the parsed entries plus the generated ones.
         ObjectNode effective = request.deepCopy();
         ArrayNode values = effective.putArray("layoutPasswords");

         for(BossLayoutPassword entry : supplied) {
            values.addObject().put("layoutId", entry.layoutId()).put("password", entry.password());
         }

         // Covers assigned XC layouts without a supplied entry. Say layouts {1,2,3} are assigned,
         // 1 is supplied, 2 has a stored password and 3 has none: the stored one for 2 only joins
         // the uniqueness set, and 3 gets a generated entry. The effective array then holds
         // entries for 1 and 3.
         for(int id : assigned) {
            Layout layout = IPTVBoss.getDatabase().getLayout(id);
            if (layout != null && layout.isXCEnabled() && !suppliedIds.contains(id)) {
               // A create has no user, so every unsupplied assigned layout falls through to
               // generation.
               String existing = user == null ? "" : IPTVBoss.getDatabase().getXcPasswords().password(user.getUserNumber(), id);
               if (!existing.isEmpty()) {
                  // A stored password that equals a supplied one, or another stored one, is a
                  // conflict for this user.
                  if (!used.add(existing)) {
                     throw new BossAdminException(400, "Password is already used by another layout for this user.");
                  }
               } else {
                  String generated;
                  // Regenerates until the value is distinct from every password already collected
                  // for this user.
                  do {
                     generated = XcUserLayoutPasswords.generate();
                  } while(!used.add(generated));

                  values.addObject().put("layoutId", id).put("password", generated);
               }
            }
         }

         payload.set("_effective", effective);
         return true;
      } catch (BossAdminException e) {
         ExternalApiResponses.problem(ctx, e.statusCode(), "invalid_layout_password", "Bad Request", e.getMessage());
         return false;
      }
   }

@OpenApi(path = "/api/v1/operations/{operationId}", methods = HttpMethod.GET, tags = "Operations", summary = "Get mutation operation status", pathParams = @OpenApiParam(name = "operationId", required = true), security = @OpenApiSecurity(name = "ApiKeyAuth"), responses = {@OpenApiResponse(status = "200", content = @OpenApiContent(from = ExternalUsersApiModels.MutationResponse.class)), @OpenApiResponse(status = "404", content = @OpenApiContent(from = ExternalUsersApiModels.Problem.class))})
   void operation(Context ctx) {
      // Any authenticated key may poll, as no scope is required. The lookup is keyed by the
      // caller's key id as well as the operation id.
      ExternalApiSecurity.Principal principal = this.security.require(ctx, null);
      if (principal != null) {
         ExternalMutationJournal.Operation operation = this.journal.getForKey(ctx.pathParam("operationId"), principal.keyId());
         if (operation == null) {
            ExternalApiResponses.problem(ctx, 404, "operation_not_found", "Not Found", "Operation not found.");
         } else {
            // The journal's stored response for the operation is embedded as the result field.
            json(ctx, this.operationJson(operation, this.journal.response(operation, true)));
         }
      }
   }

   private void submit(Context ctx, ExternalApiSecurity.Principal principal, String type, String targetId, ObjectNode payload, int successStatus) {
      try {
         // The coordinator decides, using the Idempotency-Key, whether this is a new mutation or a
         // repeat of an earlier one. The journal entry is then reread so that the response
         // reflects its recorded state.
         ExternalUserMutationCoordinator.SubmitResult result = this.mutations.submit(principal, ctx.header("Idempotency-Key"), type, targetId, payload);
         ExternalMutationJournal.Operation operation = this.journal.getForKey(result.operationId(), principal.keyId());
         // A new failure becomes a 422 problem, with a default code when none is given. A repeated
         // request for a failed operation instead returns the operation body with its recorded
         // error fields.
         if ("failed".equals(result.state()) && !result.repeated()) {
            ExternalApiResponses.problem(ctx, 422, safe(result.errorCode()).isBlank() ? "mutation_failed" : result.errorCode(), "Mutation Failed", result.errorMessage());
         } else {
            // 202 signals that the change was accepted but still awaits replay; otherwise the
            // caller's success status is used.
            ctx.status(result.replayPending() ? 202 : successStatus);
            json(ctx, this.operationJson(operation, result.result()));
         }
      } catch (ExternalMutationJournal.JournalException e) {
         // Journal errors carry their own status and code; only 409 is titled Conflict, and
         // anything else is titled Bad Request.
         ExternalApiResponses.problem(ctx, e.status, e.code, e.status == 409 ? "Conflict" : "Bad Request", e.getMessage());
      }

   }

   private ObjectNode operationJson(ExternalMutationJournal.Operation operation, JsonNode result) {
      ObjectNode root = MAPPER.createObjectNode();
      root.put("operationId", operation.id);
      root.put("state", operation.state);
      root.put("liveApplied", operation.liveApplied);
      // Replay is pending for any state containing "pending", and for the plain "accepted" state.
      root.put("replayPending", operation.state.contains("pending") || "accepted".equals(operation.state));
      // Timestamps are epoch milliseconds rendered as ISO-8601 UTC instants.
      root.put("createdAt", Instant.ofEpochMilli(operation.createdAt).toString());
      root.put("updatedAt", Instant.ofEpochMilli(operation.updatedAt).toString());
      // Error fields are omitted rather than sent as null or blank.
      if (!safe(operation.errorCode).isBlank()) {
         root.put("errorCode", operation.errorCode);
      }

      if (!safe(operation.errorMessage).isBlank()) {
         root.put("errorMessage", operation.errorMessage);
      }

      if (result != null) {
         root.set("result", result);
      }

      return root;
   }

   private ObjectNode objectBody(Context ctx) {
      try {
         // Parse errors, an empty body and non-object JSON such as an array all end in the same
         // 400.
         JsonNode node = MAPPER.readTree(ctx.body());
         if (node != null && node.isObject()) {
            return (ObjectNode)node;
         } else {
            throw new IllegalArgumentException();
         }
      } catch (Exception e) {
         ExternalApiResponses.problem(ctx, 400, "invalid_json", "Bad Request", "A JSON object request body is required.");
         return null;
      }
   }

   /**
    * Returns the user named by the id path parameter, or null after writing a 400 for a malformed
    * id or a 404 for an unknown one.
    */
   private User user(Context ctx) {
      if (!this.validUserId(ctx)) {
         return null;
      } else {
         User user = IPTVBoss.getDatabase().getUserByExternalId(ctx.pathParam("id"));
         if (user == null) {
            ExternalApiResponses.problem(ctx, 404, "user_not_found", "Not Found", "User not found.");
         }

         return user;
      }
   }

   private boolean validUserId(Context ctx) {
      try {
         // The id must parse as a UUID before any lookup. The lookup itself is by the user's
         // external id, not the numeric user number.
         UUID.fromString(ctx.pathParam("id"));
         return true;
      } catch (Exception e) {
         ExternalApiResponses.problem(ctx, 400, "invalid_user_id", "Bad Request", "User id must be a UUID.");
         return false;
      }
   }

   private boolean databaseReady(Context ctx) {
      if (IPTVBoss.getDatabase() != null && !IPTVBoss.isDatabaseTransitionInProgress()) {
         return true;
      } else {
         ExternalApiResponses.problem(ctx, 503, "database_unavailable", "Service Unavailable", "The XC Server database is not currently available.");
         return false;
      }
   }

   /**
    * Stricter than databaseReady, and the order of the checks matters. A required restore recovery
    * wins with 503, and a restore in progress gives 409 so clients retry. Only then are a missing
    * database and an in-progress transition checked, each with its own message.
    */
   private boolean mutationReady(Context ctx) {
      if (IPTVBoss.isDatabaseRestoreRecoveryRequired()) {
         ExternalApiResponses.problem(ctx, 503, "restore_recovery_required", "Service Unavailable", "The XC Server requires database restore recovery before mutations can continue.");
         return false;
      } else if (IPTVBoss.isDatabaseRestoreInProgress()) {
         ExternalApiResponses.problem(ctx, 409, "restore_in_progress", "Conflict", "A database restore is in progress. Retry after it completes.");
         return false;
      } else if (IPTVBoss.getDatabase() != null && !IPTVBoss.isDatabaseTransitionInProgress()) {
         return true;
      } else {
         if (IPTVBoss.isDatabaseTransitionInProgress()) {
            ExternalApiResponses.problem(ctx, 503, "database_unavailable", "Service Unavailable", "The XC Server database is being replaced. Retry shortly.");
         } else {
            ExternalApiResponses.problem(ctx, 503, "database_unavailable", "Service Unavailable", "The XC Server database has not been bootstrapped.");
         }

         return false;
      }
   }

   /**
    * Returns defaultValue when the parameter is absent or blank. Returns -1 after writing a 400
    * when the value is non-numeric or outside [min, max], so callers must have min of 0 or more
    * for -1 to stand out.
    */
   private int integerQuery(Context ctx, String name, int defaultValue, int min, int max) {
      String raw = ctx.queryParam(name);
      if (raw != null && !raw.isBlank()) {
         try {
            int value = Integer.parseInt(raw);
            if (value >= min && value <= max) {
               return value;
            } else {
               throw new NumberFormatException();
            }
         } catch (NumberFormatException e) {
            ExternalApiResponses.problem(ctx, 400, "invalid_query_parameter", "Bad Request", name + " must be between " + min + " and " + max + ".");
            return -1;
         }
      } else {
         return defaultValue;
      }
   }

   private Boolean booleanQuery(Context ctx, String name) {
      String raw = ctx.queryParam(name);
      if (raw != null && !raw.isBlank()) {
         if ("true".equalsIgnoreCase(raw)) {
            return Boolean.TRUE;
         } else if ("false".equalsIgnoreCase(raw)) {
            return Boolean.FALSE;
         } else {
            // Marks the error on the request so the caller can tell a written 400 apart from an
            // absent parameter, since both return null.
            ctx.attribute("externalQueryError", "invalid");
            ExternalApiResponses.problem(ctx, 400, "invalid_query_parameter", "Bad Request", name + " must be true or false.");
            return null;
         }
      } else {
         // An absent or blank value means no filter.
         return null;
      }
   }

   private static void json(Context ctx, JsonNode value) {
      // Writes the serialized tree as the body without changing the status, so any status set
      // earlier stays in place.
      ctx.contentType("application/json; charset=utf-8");
      ctx.result(value.toString());
   }

   /**
    * Maps null to an empty string so that trim, lowercasing and isBlank can be used without null
    * checks.
    */
   private static String safe(String value) {
      return value == null ? "" : value;
   }
}
