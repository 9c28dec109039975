/*
 * Builds the setup page as one HTML string, with the server version placed in the title. The
 * page's inline script polls /boss.php/bootstrap/status every three seconds and posts the backup
 * link to /boss.php/bootstrap/restore. Both replies go through the same show function, which
 * updates the pairing code, the message and the button, and sends the browser to the console once
 * the server reports that it is ready.
 */
package io.github.mivivia.iptvboss.server;

import io.github.mivivia.iptvboss.IPTVBoss;

/** The page a new XC server shows until a database is restored: backup link form, pairing code and status. */
final class XCBootstrapPageRenderer {

    /**
     * The script learns the CSRF token only from a status or restore reply, so a submit made
     * before the first poll answers sends an empty X-XC-CSRF-Token header. The button is disabled
     * only when the reply sets submitEnabled to false; a failed restore request shows an error and
     * enables the button again. Failed polls are ignored, so the page keeps its last state until
     * the next poll.
     */
    String render() {
        // The text block goes through formatted, so its single %s receives the version; any
        // literal percent sign added to the page must be written as %% or formatting fails.
        return """
                <!doctype html>
                <html lang="en">
                <head>
                  <meta charset="utf-8">
                  <meta name="viewport" content="width=device-width, initial-scale=1">
                  <title>Set up · IPTVBoss XC Server %s</title>
                  <link rel="stylesheet" href="/xcserver/bootstrap.css?v=4">
                </head>
                <body class="auth-page">
                  <main class="auth-shell">
                    <section class="auth-card">
                      <header class="auth-header">
                        <div>
                          <p class="eyebrow">IPTVBoss · XC Server</p>
                          <h1>Restore a database</h1>
                        </div>
                        <p class="auth-description">This server has no IPTVBoss database yet. Pair it from IPTVBoss
                          (Settings → XC Server) with the code below, or restore a backup from a public https link.</p>
                      </header>
                      <p class="auth-notice">Pairing code: <strong id="pairing-code">…</strong></p>
                      <form id="bootstrap-form" class="bootstrap-form">
                        <label class="field-stack">
                          <span>Database backup link</span>
                          <input id="backup-url" name="backupUrl" type="url" placeholder="https://" required>
                        </label>
                        <button id="bootstrap-submit" class="bootstrap-button auth-submit" type="submit">Restore backup</button>
                        <p id="bootstrap-message" class="auth-message" role="status" aria-live="polite"></p>
                      </form>
                    </section>
                  </main>
                  <script>
                    (function () {
                      var csrf = "";
                      var message = document.getElementById("bootstrap-message");
                      var submit = document.getElementById("bootstrap-submit");
                      function show(data) {
                        if (data.csrfToken) { csrf = data.csrfToken; }
                        document.getElementById("pairing-code").textContent = data.pairingCode || "—";
                        message.textContent = data.message || "";
                        submit.disabled = data.submitEnabled === false;
                        if (data.ready) { window.location.href = data.consoleUrl || "/boss.php"; }
                      }
                      function poll() {
                        fetch("/boss.php/bootstrap/status", {credentials: "same-origin", cache: "no-store"})
                          .then(function (r) { return r.json(); }).then(show).catch(function () {});
                      }
                      document.getElementById("bootstrap-form").addEventListener("submit", function (event) {
                        event.preventDefault();
                        submit.disabled = true;
                        fetch("/boss.php/bootstrap/restore", {
                          method: "POST", credentials: "same-origin",
                          headers: {"Content-Type": "application/json", "X-XC-CSRF-Token": csrf},
                          body: JSON.stringify({backupUrl: document.getElementById("backup-url").value})
                        }).then(function (r) { return r.json(); }).then(show)
                          .catch(function () { message.textContent = "The request failed."; submit.disabled = false; });
                      });
                      poll();
                      setInterval(poll, 3000);
                    })();
                  </script>
                </body>
                </html>
                """.formatted(IPTVBoss.getVersion());
    }
}
