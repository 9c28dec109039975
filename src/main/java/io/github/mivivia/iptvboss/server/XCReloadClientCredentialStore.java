/*
 * Keeps the client's copy of the XC reload API key in a JSON file, and decides which key to use
 * through an ordered fallback. loadOrMigrateResult first reads the file. Failing that, it takes
 * the legacy config setting, writing it through save and then clearing it. Failing that, it takes
 * the key held by XCCloudClientCredentialStore from pairing. save writes a temporary sibling,
 * restricts it to the owner, and moves it over the target. Both methods synchronize on the store
 * instance, so a migration and a save on the same instance never interleave.
 */
package io.github.mivivia.iptvboss.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.utils.Config;
import io.github.mivivia.iptvboss.utils.xccloud.XCCloudClientCredentialStore;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/**
 * The client side's copy of the XC reload API key (xc-reload-client.json, owner-only). The legacy plain "apikey"
 * setting is moved into it once; a key provisioned by pairing is used when none was saved by hand.
 */
public final class XCReloadClientCredentialStore {
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private final Path path;

    public XCReloadClientCredentialStore() {
        this(Path.of(IPTVBoss.getMainFolder(), "xc-reload-client.json"));
    }

    public XCReloadClientCredentialStore(Path path) {
        this.path = path;
    }

    /**
     * available is false when the key could not be read (a corrupt file or a failing paired
     * lookup), and secret is then empty. available true with an empty secret means no key is
     * configured anywhere.
     */
    public record CredentialRead(String secret, boolean available) {
    }

    public synchronized CredentialRead loadOrMigrateResult(Config config) {
        // Once the file exists it wins, even when it holds an empty key, so the legacy setting and
        // the paired key are never consulted again.
        if (Files.isRegularFile(path)) {
            try {
                JsonNode node = MAPPER.readTree(path.toFile());
                // A file without a reloadApiKey field reads as an empty, available key.
                return new CredentialRead(node.path("reloadApiKey").asText(""), true);
            } catch (Exception e) {
                return new CredentialRead("", false);
            }
        }
        String legacy = config == null ? null : config.getApikey();
        if (legacy != null && !legacy.isBlank()) {
            // Saved before the setting is cleared, so a failing save throws IllegalStateException
            // and leaves the legacy key in the config for the next attempt.
            save(legacy);
            config.setApikey("");
            // Trimmed to match what save stored, so this call and later file reads return the same
            // text.
            return new CredentialRead(legacy.trim(), true);
        }
        try {
            // Nothing is written to the file on this path. The paired key is looked up again on
            // every call until a key is saved by hand, and no paired credential gives an empty key
            // that is still available.
            String paired = new XCCloudClientCredentialStore().load().map(credential -> credential.reloadApiKey == null ? "" : credential.reloadApiKey).orElse("");
            return new CredentialRead(paired, true);
        } catch (RuntimeException e) {
            return new CredentialRead("", false);
        }
    }

    public synchronized void save(String secret) {
        // For example, xc-reload-client.json is written first as xc-reload-client.json.tmp in the
        // same folder.
        Path temporary = path.resolveSibling(path.getFileName() + ".tmp");
        try {
            if (path.getParent() != null) {
                Files.createDirectories(path.getParent());
            }
            // A null secret is stored as an empty key, and any other secret is trimmed.
            MAPPER.writeValue(temporary.toFile(), MAPPER.createObjectNode().put("version", 1)
                    .put("reloadApiKey", secret == null ? "" : secret.trim()));
            // Permissions are narrowed before the move so the key never sits at the final path
            // with wider access, and narrowed again on the final path after the move.
            PrivateFilePermissions.restrictToOwner(temporary);
            Files.move(temporary, path, StandardCopyOption.REPLACE_EXISTING);
            PrivateFilePermissions.restrictToOwner(path);
        } catch (Exception e) {
            // Every I/O or permission failure surfaces as one unchecked exception, with the cause
            // kept.
            throw new IllegalStateException("Could not save the XC reload API key.", e);
        }
    }
}
