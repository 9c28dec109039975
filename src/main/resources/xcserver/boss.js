// XC Server Console, plain form: sections, PIN unlock, status and logs, sync, users (list, add, edit, delete), sync schedules and run history,
// user activity, paired devices, player pairings, link restore, API keys and user operations, console security (PIN, 2FA), the administrator account, sign-out.
(function () {
  var config = document.getElementById('boss-config').dataset;
  var csrf = config.csrfToken || '';
  var unlockToken = sessionStorage.getItem('bossUnlock') || '';
  var pendingUnlock = null;
  var users = [], wantedUser = ''; // wantedUser: the user a User Activity row asks User Management to show
  var sources = [], epgSources = [];
  var syncRunning = false, currentLog = '', logView = [], logClearedAt = null;
  var editorLease = {};
  var lastInput = Date.now(); // the user's last key, click or form input; lease renewals carry its age, so editing pauses after the idle minutes
  ['keydown', 'click', 'input'].forEach(function (type) { document.addEventListener(type, function () { lastInput = Date.now(); }, true); });
  var consoleSession = sessionStorage.getItem('bossConsole') || Math.random().toString(36).slice(2) + Date.now().toString(36);
  var leaseId = sessionStorage.getItem('bossLease') || ''; // kept, as the session id is, across a page reload
  sessionStorage.setItem('bossConsole', consoleSession);
  function $(id) { return document.getElementById(id); }

  function authHeaders() {
    return { 'X-XC-CSRF-Token': csrf, 'X-XC-Section-Unlock-Token': unlockToken,
      'X-XC-Console-Session-Id': consoleSession, 'X-XC-Console-Lease-Id': leaseId };
  }
  function call(method, path, body, form) {
    var headers = authHeaders();
    if (body !== undefined) headers['Content-Type'] = form ? 'application/x-www-form-urlencoded' : 'application/json';
    return fetch(path, { method: method, credentials: 'same-origin', headers: headers,
      body: body === undefined ? undefined : (form ? new URLSearchParams(body) : JSON.stringify(body)) })
      .then(function (response) {
        return response.text().then(function (text) {
          var data = {};
          try { data = text ? JSON.parse(text) : {}; } catch (e) { data = { message: text }; }
          if (response.status === 401 && data.error === 'pin_unlock_required') unlockAgain();
          if (!response.ok) { var error = new Error(data.message || (data.error && data.error.message) || data.detail || ('HTTP ' + response.status)); error.data = data; throw error; }
          return data;
        });
      });
  }
  function unlockAgain() { // a stale unlock (PIN changed, server restarted, expired): ask now
    unlockToken = '';
    sessionStorage.removeItem('bossUnlock');
    config.pinConfigured = 'true';
    withUnlock(function () {
      document.querySelectorAll('[data-pin-protected="true"]:not(.is-collapsed)').forEach(function (section) { openSection(section, true); });
    });
  }
  // Saves what a GET route answers (a log, the pairings export) as a file
  function download(path, name) {
    return fetch(path, { credentials: 'same-origin', headers: authHeaders() }).then(function (response) {
      if (!response.ok) return response.text().then(function (text) {
        if (response.status === 401 && /"error":"pin_unlock_required"/.test(text)) unlockAgain();
        throw new Error(/"message":"([^"]*)"/.test(text) ? RegExp.$1 : 'HTTP ' + response.status); });
      return response.blob();
    }).then(function (blob) {
      var link = document.createElement('a');
      link.href = URL.createObjectURL(blob);
      link.download = name;
      link.click();
      setTimeout(function () { URL.revokeObjectURL(link.href); }, 1000);
    });
  }
  function checked(selector) {
    return Array.prototype.map.call(document.querySelectorAll(selector + ' input:checked'), function (box) { return Number(box.value); });
  }
  function choices(list, key, label, selectedIds) {
    return list.length ? list.map(function (item) {
      return '<label class="check-line"><input type="checkbox" value="' + item[key] + '"' + ((selectedIds || []).indexOf(item[key]) >= 0 ? ' checked' : '')
        + '> <span>' + escape(item[label]) + '</span></label>';
    }).join('') : '<p class="empty-state">None.</p>';
  }
  function outcome(data) {
    return '<p>' + escape(data.message) + '</p>' + (data.xcLoginEntries || []).map(function (entry) {
      return '<p>' + escape(entry.layoutName) + ': ' + escape(entry.userName) + ' / <code>' + escape(entry.password) + '</code></p>';
    }).join('') + (data.warnings || []).map(function (warning) { return '<p class="subtle">' + escape(warning) + '</p>'; }).join('');
  }
  function signOutTo(data, feedback) {
    $(feedback).textContent = data.message || 'Signed out.';
    setTimeout(function () { window.location.assign(data.redirect || '/boss.php'); }, 1500);
  }
  function escape(text) { var div = document.createElement('div'); div.textContent = text == null ? '' : String(text); return div.innerHTML.replace(/"/g, '&quot;'); }

  // Sections and the PIN unlock modal
  function openSection(section, open) {
    var toggle = section.querySelector('[data-section-toggle]');
    $(toggle.getAttribute('aria-controls')).hidden = !open;
    section.classList.toggle('is-collapsed', !open);
    toggle.setAttribute('aria-expanded', String(open));
    if (open && section.id === 'section-user-snapshot') loadUsers();
    if (open && section.id === 'section-api-keys') { loadKeys(); loadOperations(); }
    if (open && section.id === 'section-server-settings') { loadSettings(); loadSchedules(); }
    if (open && section.id === 'section-user-activity') loadActivity();
    if (open && section.id === 'section-users-metadata') loadMetadata(showMetadata);
    if (open && section.id === 'section-logs') loadLogFiles();
    if (open && section.id === 'section-paired-devices') loadDevices();
    if (open && section.id === 'section-player-pairings') loadPairings();
    if (open && section.id === 'section-security') loadSecurity();
  }
  function withUnlock(action, lock) { // lock: the config flag of the PIN lock the action is under, if it is not always asked
    if (unlockToken || config.pinConfigured !== 'true' || (lock && config[lock] !== 'true')) { action(); return; }
    pendingUnlock = action;
    $('admin-unlock-error').hidden = true;
    $('admin-unlock-modal').hidden = false;
    $('admin-unlock-password').focus();
  }
  document.querySelectorAll('[data-section-toggle]').forEach(function (toggle) {
    toggle.addEventListener('click', function () {
      var section = toggle.closest('[data-collapsible]');
      var open = section.classList.contains('is-collapsed');
      if (open && section.dataset.pinProtected === 'true') withUnlock(function () { openSection(section, true); });
      else openSection(section, open);
    });
  });
  document.querySelectorAll('[data-nav-target]').forEach(function (link) {
    link.addEventListener('click', function () {
      var section = $(link.dataset.navTarget);
      if (section.classList.contains('is-collapsed')) section.querySelector('[data-section-toggle]').click();
      section.scrollIntoView();
    });
  });
  $('admin-unlock-form').addEventListener('submit', function (event) {
    event.preventDefault();
    call('POST', '/boss.php/auth/unlock', { pin: $('admin-unlock-password').value }).then(function (data) {
      unlockToken = data.token;
      sessionStorage.setItem('bossUnlock', unlockToken);
      $('admin-unlock-password').value = '';
      $('admin-unlock-modal').hidden = true;
      if (pendingUnlock) { var action = pendingUnlock; pendingUnlock = null; action(); }
      refresh();
    }).catch(function () { $('admin-unlock-error').hidden = false; });
  });
  $('admin-unlock-cancel').addEventListener('click', function () { pendingUnlock = null; $('admin-unlock-modal').hidden = true; });

  // Status, logs and the server actions
  function refresh() {
    return call('GET', '/boss.php/data?logType=' + encodeURIComponent($('log-type').value) + '&logLines=' + $('log-lines').value
      + '&logFile=' + encodeURIComponent($('log-file').value))
      .then(function (data) {
        syncRunning = data.syncRunning;
        currentLog = data.logFile || data.currentLog;
        $('status-sync').textContent = data.updating ? 'Updating' : (data.syncRunning ? 'Running' : 'Idle');
        $('sync-button').textContent = data.syncRunning ? 'Cancel Sync' : 'Start Sync';
        var lock = data.syncActionLockState || {};
        $('sync-recovery-panel').hidden = !lock.recoveryAvailable;
        if (lock.message) $('sync-recovery-message').textContent = lock.message;
        $('refresh-state').textContent = new Date().toLocaleTimeString();
        $('last-refresh').textContent = 'Refreshed ' + new Date().toLocaleTimeString();
        $('transport-warning').hidden = !(data.protocol === 'http' && data.accessMode === 'network');
        logView = data.logLines || [];
        var cut = logClearedAt == null ? -1 : logView.indexOf(logClearedAt);
        if (cut >= 0) $('log-output').textContent = logView.slice(0, cut).join('\n') || 'Log cleared; new lines appear here.';
        else if (logView.length) $('log-output').textContent = logView.join('\n');
        else if (unlockToken || config.requireLogViewing !== 'true') $('log-output').textContent = data.logFileMessage || 'No log lines.';
        else $('log-output').textContent = 'PIN Unlock Required';
        if (data.sources && data.sources.length) sources = data.sources;
        if (data.epgSources && data.epgSources.length) epgSources = data.epgSources;
        var lease = editorLease = data.editorLease || {};
        $('editor-lease-banner').hidden = !lease.enabled;
        $('editor-lease-title').textContent = lease.editingPaused ? 'Editing paused' : lease.ownedByThisConsole ? 'Editing' : 'Console is read-only';
        $('editor-lease-message').textContent = lease.editingPaused ? 'Editing paused due to inactivity.' + (lease.idleReleaseError ? ' ' + lease.idleReleaseError : '')
          : lease.blockingMessage || (lease.ownedByThisConsole ? 'You hold the editor lease.' : 'Begin editing to change users.');
        $('editor-lease-begin').hidden = !!lease.ownedByThisConsole;
        $('editor-lease-takeover').hidden = lease.blockingCode !== 'lease_active';
        $('editor-lease-end').hidden = !lease.ownedByThisConsole;
        if (lease.ownedByThisConsole) call('PUT', '/boss.php/console/lease', { activityAgeMillis: Date.now() - lastInput }).catch(function () {});
      }).catch(function (error) { $('refresh-state').textContent = error.message; });
  }
  $('refresh-now').addEventListener('click', refresh);
  function keepLease(id) {
    leaseId = id;
    if (id) sessionStorage.setItem('bossLease', id); else sessionStorage.removeItem('bossLease');
  }
  function beginEditing(force) {
    call('POST', '/boss.php/console/lease', { force: force }).then(function (data) { keepLease(data.lease ? data.lease.leaseId : ''); refresh(); })
      .catch(function (error) { $('editor-lease-message').textContent = error.message; });
  }
  $('editor-lease-begin').addEventListener('click', function () { beginEditing(false); });
  $('editor-lease-takeover').addEventListener('click', function () {
    if (window.confirm('Take over editing from the other console? Its unsaved changes are lost.')) beginEditing(true);
  });
  $('editor-lease-end').addEventListener('click', function () {
    call('DELETE', '/boss.php/console/lease').finally(function () { keepLease(''); refresh(); });
  });
  $('refresh-remote-sync-lock').addEventListener('click', refresh);
  $('force-clear-remote-sync-lock').addEventListener('click', function () {
    if (window.confirm('Force clear the remote sync lock? Do this only when the device that holds it is no longer syncing.')) serverAction('forceClearRemoteSyncLock', refresh);
  });
  // Logs: the dated files of the chosen log, Clear Log (empties the view; newer lines still appear) and Download Selected
  function loadLogFiles() {
    call('GET', '/boss.php/logs?action=getLogs&type=' + encodeURIComponent($('log-type').value)).then(function (data) {
      var chosen = $('log-file').value;
      $('log-file').innerHTML = '<option value="">Select dated log</option>' + data.logs.map(function (name) {
        return '<option value="' + escape(name) + '"' + (name === chosen ? ' selected' : '') + '>' + escape(name) + '</option>';
      }).join('');
    }).catch(function (error) { $('last-refresh').textContent = error.message; });
  }
  $('log-type').addEventListener('change', function () { $('log-file').value = ''; logClearedAt = null; loadLogFiles(); refresh(); });
  $('log-file').addEventListener('change', function () { logClearedAt = null; refresh(); });
  $('log-lines').addEventListener('change', refresh);
  $('clear-log').addEventListener('click', function () {
    logClearedAt = logView.length ? logView[0] : null;
    $('log-output').textContent = 'Log cleared; new lines appear here.';
  });
  $('download-log').addEventListener('click', function () {
    var name = $('log-file').value || currentLog;
    if (name) withUnlock(function () {
      download('/boss.php/logs?action=downloadLog&log=' + encodeURIComponent(name), name)
        .catch(function (error) { $('last-refresh').textContent = error.message; });
    }, 'requireLogDownloading');
  });
  function serverAction(action, after) {
    withUnlock(function () {
      call('POST', '/boss.php/action', { action: action }, true)
        .then(function (data) { $('hero-action-note').hidden = false; $('hero-action-note').textContent = data.message || 'Requested.'; })
        .catch(function (error) { $('hero-action-note').hidden = false; $('hero-action-note').textContent = error.message; })
        .finally(after || function () {});
    }, 'requireSettings');
  }
  document.querySelectorAll('[data-action]').forEach(function (button) {
    button.addEventListener('click', function () { serverAction(button.dataset.action); });
  });
  // Start Sync asks what to sync (nothing chosen = all); while a sync runs the same button cancels it
  $('sync-button').addEventListener('click', function () {
    if (syncRunning) { serverAction('sync'); return; }
    withUnlock(function () {
      refresh().then(function () {
        $('sync-source-list').innerHTML = choices(sources, 'sourceId', 'name');
        $('sync-epg-list').innerHTML = choices(epgSources, 'sourceId', 'displayName');
        $('sync-modal-feedback').textContent = '';
        $('sync-modal').hidden = false;
      });
    }, 'requireSettings');
  });
  $('sync-modal-cancel').addEventListener('click', function () { $('sync-modal').hidden = true; });
  $('sync-form').addEventListener('submit', function (event) {
    event.preventDefault();
    call('POST', '/boss.php/action', { action: 'sync', syncSources: $('sync-sources-check').checked, syncEpgs: $('sync-epgs-check').checked,
      outputM3U: $('sync-output-m3u-check').checked, outputXML: $('sync-output-xml-check').checked,
      sourceIds: checked('#sync-source-list').join(','), epgSourceIds: checked('#sync-epg-list').join(',') }, true).then(function (data) {
      $('sync-modal').hidden = true;
      $('hero-action-note').hidden = false;
      $('hero-action-note').textContent = data.message || 'Requested.';
      refresh();
    }).catch(function (error) { $('sync-modal-feedback').textContent = error.message; });
  });
  $('logout-button').addEventListener('click', function () {
    sessionStorage.removeItem('bossUnlock');
    call('POST', '/boss.php/auth/logout', {}).finally(function () { window.location.assign('/boss.php'); });
  });

  // Users: list, details and the Add User form
  function layoutsKnown() {
    var known = {};
    users.forEach(function (user) {
      (user.layoutAccessEntries || []).forEach(function (entry) { known[entry.layoutId] = entry.layoutName; });
    });
    return known;
  }
  function loadUsers() {
    return call('GET', '/boss.php/admin/users').then(function (list) {
      users = list;
      $('user-management-feedback').textContent = list.length + ' users';
      var select = $('user-select'), current = wantedUser || select.value;
      wantedUser = '';
      select.innerHTML = list.map(function (user) {
        return '<option value="' + user.userNumber + '">' + escape(user.userName) + ' (#' + user.userNumber + ')</option>';
      }).join('');
      if (list.some(function (user) { return String(user.userNumber) === current; })) select.value = current;
      showUser();
      fillCreateForm();
    }).catch(function (error) { $('user-management-feedback').textContent = error.message; });
  }
  function showUser() {
    var number = Number($('user-select').value);
    var user = users.filter(function (value) { return value.userNumber === number; })[0];
    if (!user) { $('user-detail').innerHTML = '<p class="subtle">No user selected.</p>'; return; }
    $('user-detail').innerHTML = '<p><strong>' + escape(user.userName) + '</strong> · ' + (user.enabled ? 'enabled' : 'disabled')
      + (user.emailAddress ? ' · ' + escape(user.emailAddress) : '') + '</p><p>Server: ' + escape(user.accessUrl) + '</p>'
      + (user.xcLoginEntries || []).map(function (entry) {
        return '<p>' + escape(entry.layoutName) + ': ' + escape(entry.userName) + ' / <code>' + escape(entry.password) + '</code></p>';
      }).join('') + (user.layoutAccessEntries || []).map(links).join('')
      + '<div class="button-row"><button type="button" class="ghost-button" data-player-code>Generate Player Code</button></div>';
  }
  function links(entry) { // a layout's M3U/EPG links: the provider's and the TinyURL forms, as the XC Settings options choose
    var shown = (config.showCloudProviderLinks === 'true' ? [['M3U', entry.m3uLink], ['EPG', entry.epgLink], ['EPG gz', entry.epgGzLink]] : [])
      .concat(config.showTinyUrlLinks === 'true' ? [['Tiny M3U', entry.tinyM3uLink], ['Tiny EPG', entry.tinyEpgLink], ['Tiny EPG gz', entry.tinyEpgGzLink]] : [])
      .filter(function (link) { return link[1]; });
    return '<p>' + escape(entry.layoutName) + (shown.length ? ': ' : '') + shown.map(function (link) {
      return link[0] + ' <code>' + escape(link[1]) + '</code>';
    }).join(' · ') + '</p>';
  }
  function credentialRow(source, credential) {
    credential = credential || { enabled: true, username: '', password: '', alturl: '' };
    return '<div class="credential-row" data-source-id="' + source.sourceId + '" data-alt-url="' + escape(credential.alturl) + '"><label class="check-line"><input type="checkbox" data-field="enabled"'
      + (credential.enabled ? ' checked' : '') + '> <span>' + escape(source.name) + '</span></label><input data-field="username" placeholder="Username" autocomplete="off" value="'
      + escape(credential.username) + '"><input data-field="password" type="password" placeholder="Password" autocomplete="new-password" value="' + escape(credential.password) + '"></div>';
  }
  function readCredentials(editor) {
    return Array.prototype.map.call(document.querySelectorAll('#' + editor + ' .credential-row'), function (row) {
      return { sourceId: Number(row.dataset.sourceId), enabled: row.querySelector('[data-field="enabled"]').checked, altUrl: row.dataset.altUrl || '',
        username: row.querySelector('[data-field="username"]').value, password: row.querySelector('[data-field="password"]').value };
    });
  }
  function fillCreateForm() {
    loadMetadata(function (data) { fillLayouts(data.layouts.filter(function (layout) { return layout.enabled; })); },
      function () { var known = layoutsKnown(); fillLayouts(Object.keys(known).map(function (id) { return { id: id, name: known[id] }; })); });
    $('credential-editor').innerHTML = sources.length ? sources.map(function (source) { return credentialRow(source); }).join('') : '<p class="empty-state">No sources.</p>';
  }
  function fillLayouts(layouts) {
    $('layout-selector').innerHTML = layouts.length ? layouts.map(function (layout) {
      return '<label class="check-line"><input type="checkbox" name="new-user-layout" value="' + layout.id + '"> <span>'
        + escape(layout.name) + '</span></label>';
    }).join('') : '<p class="empty-state">No layouts.</p>';
  }
  function loadMetadata(then, fallback) {
    call('GET', '/boss.php/admin/metadata').then(then).catch(fallback || function (error) { $('users-feedback').textContent = error.message; });
  }
  function showMetadata(data) {
    function pills(list) { return list.map(function (item) { return '<p>' + escape(item.name) + ' (#' + item.id + ')</p>'; }).join(''); }
    var unlimited = data.maxUsers < 0 || data.maxUsers >= 2147483647;
    $('users-feedback').textContent = 'Loaded';
    $('users-current').textContent = data.userCount;
    $('users-max').textContent = unlimited ? 'Unlimited' : data.maxUsers;
    $('users-remaining').textContent = unlimited ? 'Unlimited' : Math.max(0, data.maxUsers - data.userCount);
    $('layouts-xc-count').textContent = data.layouts.filter(function (layout) { return layout.xcEnabled; }).length;
    $('boss-license-list').innerHTML = '<p>' + (data.proMember ? 'Boss Pro' : 'Free plan') + '</p>';
    $('layouts-count').textContent = 'Total: ' + data.layouts.length;
    $('layout-list').innerHTML = pills(data.layouts);
    $('sources-count').textContent = 'Total: ' + data.sources.length;
    $('source-list').innerHTML = pills(data.sources);
  }
  $('output-user-m3us').addEventListener('click', function () {
    if (!$('user-select').value) return;
    call('POST', '/boss.php/admin/users/' + $('user-select').value + '/m3u-output', {}).then(function (data) {
      $('user-detail').innerHTML = '<p>' + escape(data.message) + '</p>' + data.layoutAccessEntries.filter(function (entry) {
        return data.m3uGeneratedLayouts.indexOf(entry.layoutId) >= 0;
      }).map(links).join('')
        + data.warnings.map(function (warning) { return '<p class="subtle">' + escape(warning) + '</p>'; }).join('');
    }).catch(function (error) { $('user-management-feedback').textContent = error.message; });
  });

  // Server settings: URL and Include Port (unless server_info.json sets them) and the editing idle timeout
  function showSettings(data) {
    $('server-settings-feedback').textContent = data.message || 'Loaded';
    $('server-settings-url').value = data.serverUrl;
    $('server-settings-url').disabled = !data.serverUrlEditable;
    $('server-settings-port').value = $('server-settings-port-state').textContent = data.serverPort;
    $('server-settings-include-port').checked = data.includePortInUrl;
    $('server-settings-include-port').disabled = !data.includePortInUrlEditable;
    $('server-settings-section-pin-state').textContent = data.sectionPinConfigured ? 'Configured' : 'Not set';
    $('server-settings-override').innerHTML = '<p class="subtle">' + (data.serverInfoOverrideActive
      ? 'URL and Include Port come from ' + escape(data.serverInfoOverridePath) : 'No server_info.json override.')
      + (data.syncTimes.length ? ' Sync times: ' + escape(data.syncTimes.join(', ')) : '') + '</p>';
    $('server-settings-result').innerHTML = data.warnings.map(function (warning) { return '<p>' + escape(warning) + '</p>'; }).join('');
  }
  function loadSettings() {
    if (editorLease.consoleEditIdleMinutes) $('server-settings-edit-idle-minutes').value = editorLease.consoleEditIdleMinutes;
    call('GET', '/boss.php/admin/server-settings').then(showSettings)
      .catch(function (error) { $('server-settings-feedback').textContent = error.message; });
  }
  $('server-settings-form').addEventListener('submit', function (event) {
    event.preventDefault();
    $('server-settings-loading').hidden = false;
    call('PUT', '/boss.php/admin/server-settings', { serverUrl: $('server-settings-url').value.trim(),
      includePortInUrl: $('server-settings-include-port').checked,
      consoleEditIdleMinutes: Number($('server-settings-edit-idle-minutes').value) }).then(function (data) { showSettings(data); refresh(); })
      .catch(function (error) { $('server-settings-result').innerHTML = '<p>' + escape(error.message) + '</p>'; })
      .finally(function () { $('server-settings-loading').hidden = true; });
  });
  // Server settings: sync schedules (name, HH:mm times, enabled) and their run history of the last 10 days
  var schedules = [], selectedSchedule = null;
  function when(millis, none) { return millis ? new Date(millis).toLocaleString() : (none || '-'); }
  function loadSchedules() {
    call('GET', '/boss.php/admin/sync-schedules').then(function (list) {
      schedules = list;
      $('sync-schedules-feedback').textContent = list.length + ' schedules';
      $('sync-schedule-table-body').innerHTML = list.length ? list.map(function (s) {
        var actions = [s.syncSources && 'Sources: ' + (s.sourceIds.join(',') || 'all'), s.syncEpgs && 'EPGs: ' + (s.epgSourceIds.join(',') || 'all'),
          s.outputM3U && 'M3U', s.outputXML && 'XML'].filter(Boolean).join(' | ') || 'Full Sync';
        var status = (s.lastStatus || '-').split('_').map(function (w) { return w.charAt(0).toUpperCase() + w.slice(1).toLowerCase(); }).join(' ');
        return '<tr data-schedule-id="' + s.id + '"' + (s.id === selectedSchedule ? ' style="background:#23405f"' : '') + '><td>' + escape(s.name)
          + '</td><td>' + escape(s.times.join(', ')) + '</td><td>' + escape(actions) + '</td><td>' + (s.enabled ? 'Yes' : 'No') + '</td><td>'
          + when(s.nextRunAt) + '</td><td>' + escape(status) + '</td><td>' + when(s.lastStartedAt) + '</td><td>' + when(s.lastSuccessAt) + '</td></tr>';
      }).join('') : '<tr><td colspan="8" class="empty-state">No schedules.</td></tr>';
      loadHistory();
    }).catch(function (error) { $('sync-schedules-feedback').textContent = error.message; });
  }
  function loadHistory() {
    var filter = $('sync-run-history-filter').value;
    if (filter === 'selected' && selectedSchedule == null) {
      $('sync-run-history-count').textContent = '0';
      $('sync-run-history-table-body').innerHTML = '<tr><td colspan="7" class="empty-state">Select a schedule row.</td></tr>';
      return;
    }
    call('GET', '/boss.php/admin/sync-run-history' + (filter === 'manual' ? '?manual=true' : filter === 'selected' ? '?scheduleId=' + selectedSchedule : ''))
      .then(function (runs) {
        $('sync-run-history-count').textContent = runs.length;
        $('sync-run-history-table-body').innerHTML = runs.length ? runs.map(function (r) {
          var sec = r.completedAt == null ? -1 : Math.max(0, Math.floor((r.completedAt - r.startedAt) / 1000));
          var duration = !r.startedAt ? '-' : sec < 0 ? 'Running' : sec >= 3600 ? Math.floor(sec / 3600) + 'h ' + Math.floor(sec % 3600 / 60) + 'm'
            : sec >= 60 ? Math.floor(sec / 60) + 'm ' + sec % 60 + 's' : sec + 's';
          var schedule = r.scheduleName || (r.scheduleId == null ? (/^manual/.test(r.runSource || '') ? 'Manual' : 'Ad hoc') : 'Schedule #' + r.scheduleId);
          var scope = [r.syncSources && 'Sources', r.syncEpgs && 'EPGs', r.outputM3U && 'M3U', r.outputXML && 'XML'].filter(Boolean).join(', ') || 'No Output';
          return '<tr><td>' + when(r.startedAt) + '</td><td>' + duration + '</td><td>' + escape(schedule) + '</td><td>' + escape(r.deviceId || '-')
            + '</td><td>' + escape(r.status || '-') + '</td><td>' + escape(scope) + '</td><td>S ' + r.sourceSuccessCount + '/' + r.sourceFailedCount + '/'
            + r.sourceSkippedCount + ' | E ' + r.epgSuccessCount + '/' + r.epgFailedCount + '/' + r.epgSkippedCount + '</td></tr>';
        }).join('') : '<tr><td colspan="7" class="empty-state">No runs in the last 10 days.</td></tr>';
      }).catch(function (error) { $('sync-run-history-count').textContent = error.message; });
  }
  // The schedule dialog: name, enabled, trigger times, and the actions and sources it shows for the schedule
  var scheduleTimes = [];
  function showTimes() {
    $('sync-schedule-time-list').innerHTML = scheduleTimes.length ? scheduleTimes.map(function (time) {
      return '<label class="check-line"><input type="checkbox" value="' + escape(time) + '"> <span>' + escape(time) + '</span></label>';
    }).join('') : '<p class="empty-state">No times yet.</p>';
  }
  function editSchedule(s) {
    $('sync-schedule-id').value = s ? s.id : '';
    $('sync-schedule-name').value = s ? s.name : '';
    $('sync-schedule-enabled').checked = s ? s.enabled : true;
    scheduleTimes = s ? s.times.slice() : [];
    showTimes();
    $('sync-schedule-sync-sources-check').checked = s ? s.syncSources : true;
    $('sync-schedule-sync-epgs-check').checked = s ? s.syncEpgs : true;
    $('sync-schedule-output-m3u-check').checked = s ? s.outputM3U : true;
    $('sync-schedule-output-xml-check').checked = s ? s.outputXML : true;
    $('sync-schedule-source-list').innerHTML = choices(sources, 'sourceId', 'name', s && s.sourceIds);
    $('sync-schedule-epg-list').innerHTML = choices(epgSources, 'sourceId', 'displayName', s && s.epgSourceIds);
    $('sync-schedule-modal-feedback').textContent = '';
    $('sync-schedule-modal').hidden = false;
  }
  $('sync-schedule-add-time').addEventListener('click', function () {
    var time = $('sync-schedule-time-input').value;
    if (!time) { $('sync-schedule-modal-feedback').textContent = 'Choose a time first.'; return; }
    if (scheduleTimes.indexOf(time) < 0) scheduleTimes.push(time);
    scheduleTimes.sort();
    $('sync-schedule-modal-feedback').textContent = '';
    showTimes();
  });
  $('sync-schedule-remove-time').addEventListener('click', function () {
    var remove = Array.prototype.map.call(document.querySelectorAll('#sync-schedule-time-list input:checked'), function (box) { return box.value; });
    scheduleTimes = scheduleTimes.filter(function (time) { return remove.indexOf(time) < 0; });
    showTimes();
  });
  [['sync-schedule-select-all-sources', 'sync-schedule-source-list', true], ['sync-schedule-clear-all-sources', 'sync-schedule-source-list', false],
    ['sync-schedule-select-all-epgs', 'sync-schedule-epg-list', true], ['sync-schedule-clear-all-epgs', 'sync-schedule-epg-list', false]].forEach(function (button) {
    $(button[0]).addEventListener('click', function () {
      document.querySelectorAll('#' + button[1] + ' input').forEach(function (box) { box.checked = button[2]; });
    });
  });
  $('sync-schedule-cancel').addEventListener('click', function () { $('sync-schedule-modal').hidden = true; });
  $('sync-schedule-form').addEventListener('submit', function (event) {
    event.preventDefault();
    var id = $('sync-schedule-id').value;
    call(id ? 'PUT' : 'POST', '/boss.php/admin/sync-schedules' + (id ? '/' + id : ''), { name: $('sync-schedule-name').value.trim(),
      times: scheduleTimes, enabled: $('sync-schedule-enabled').checked,
      syncSources: $('sync-schedule-sync-sources-check').checked, syncEpgs: $('sync-schedule-sync-epgs-check').checked,
      outputM3U: $('sync-schedule-output-m3u-check').checked, outputXML: $('sync-schedule-output-xml-check').checked,
      sourceIds: checked('#sync-schedule-source-list'), epgSourceIds: checked('#sync-schedule-epg-list') })
      .then(function () { $('sync-schedule-modal').hidden = true; loadSchedules(); })
      .catch(function (error) { $('sync-schedule-modal-feedback').textContent = error.message; });
  });
  function selected() { return schedules.filter(function (s) { return s.id === selectedSchedule; })[0]; }
  $('sync-schedule-table-body').addEventListener('click', function (event) {
    var row = event.target.closest('tr[data-schedule-id]');
    if (!row) return;
    selectedSchedule = Number(row.dataset.scheduleId);
    $('sync-run-history-filter').value = 'selected';
    loadSchedules();
  });
  $('sync-schedules-add').addEventListener('click', function () { editSchedule(null); });
  $('sync-schedules-edit').addEventListener('click', function () { if (selected()) editSchedule(selected()); });
  $('sync-schedules-delete').addEventListener('click', function () {
    var s = selected();
    if (s && window.confirm("Delete schedule '" + s.name + "'?")) {
      call('DELETE', '/boss.php/admin/sync-schedules/' + s.id).then(function () { selectedSchedule = null; loadSchedules(); })
        .catch(function (error) { $('sync-schedules-feedback').textContent = error.message; });
    }
  });
  $('sync-schedules-refresh').addEventListener('click', loadSchedules);
  $('sync-run-history-filter').addEventListener('change', loadHistory);

  // User activity: last XC sync and playback per user, stalest first; the column buttons sort (again = reverse)
  var activity = [], activitySort = 'sync', activityOrder = 1;
  function loadActivity() {
    call('GET', '/boss.php/admin/user-activity').then(function (list) {
      activity = list;
      $('user-activity-feedback').textContent = list.length + ' users';
      showActivity();
    }).catch(function (error) { $('user-activity-feedback').textContent = error.message; });
  }
  function showActivity() {
    var key = { sync: 'lastSyncAt', played: 'lastPlayedAt' }[activitySort];
    activity.sort(function (a, b) { return activityOrder * (key ? a[key] - b[key] : a.userName.localeCompare(b.userName)); });
    $('user-activity-table-body').innerHTML = activity.length ? activity.map(function (u) {
      return '<tr data-user-number="' + u.userNumber + '"><td>' + escape(u.userName) + '</td><td>' + (u.enabled ? 'Enabled' : 'Disabled') + '</td><td>' + when(u.lastSyncAt, 'Never') + '</td><td>'
        + when(u.lastPlayedAt, 'Never') + '</td><td>' + escape([u.lastPlayedType, u.lastPlayedName].filter(Boolean).join(': ') || '-') + '</td></tr>';
    }).join('') : '<tr><td colspan="5" class="empty-state">No users.</td></tr>';
  }
  document.querySelectorAll('[data-user-activity-sort]').forEach(function (button) {
    button.addEventListener('click', function () {
      activityOrder = activitySort === button.dataset.userActivitySort ? -activityOrder : 1;
      activitySort = button.dataset.userActivitySort;
      showActivity();
    });
  });
  $('refresh-user-activity').addEventListener('click', loadActivity);
  $('user-activity-table-body').addEventListener('click', function (event) { // opens the row's user in User Management (under its PIN rule)
    var row = event.target.closest('tr[data-user-number]'), section = $('section-user-snapshot');
    if (!row) return;
    if (section.classList.contains('is-collapsed')) { wantedUser = row.dataset.userNumber; section.querySelector('[data-section-toggle]').click(); }
    else { $('user-select').value = row.dataset.userNumber; $('user-select').dispatchEvent(new Event('change')); }
    section.scrollIntoView();
  });

  // Player code for the selected user (Player Pairings lists the players that used it)
  $('user-detail').addEventListener('click', function (event) {
    if (!event.target.hasAttribute('data-player-code') || !$('user-select').value) return;
    call('POST', '/boss.php/admin/users/' + $('user-select').value + '/pairing-code', {}).then(function (data) {
      $('user-detail').insertAdjacentHTML('beforeend', '<p>Player code <code>' + escape(data.short_code) + '</code> for ' + escape(data.server_url)
        + ', expires ' + escape(new Date(data.expires_at).toLocaleString()) + '</p>');
    }).catch(function (error) { $('user-management-feedback').textContent = error.message; });
  });

  // Edit User: the selected user's name, email, state, layouts and source credentials; Delete User; a layout's password
  var editing = null, editDirty = false, afterUnsaved = null;
  function openEditor() {
    var number = $('user-select').value;
    if (!number) return;
    $('edit-user-feedback').textContent = 'Loading';
    call('GET', '/boss.php/admin/users/' + number).then(function (user) {
      editing = user;
      editDirty = false;
      $('edit-user-name').value = user.userName;
      $('edit-user-email').value = user.emailAddress || '';
      $('edit-user-enabled').checked = user.enabled;
      $('edit-user-activity').innerHTML = '<span class="subtle">Last sync: ' + when(user.lastSyncAt, 'Never') + ' · Last played: ' + when(user.lastPlayedAt, 'Never')
        + (user.lastPlayedName ? ' (' + escape(user.lastPlayedName) + ')' : '') + '</span>';
      loadMetadata(function (data) {
        $('edit-layout-selector').innerHTML = choices(data.layouts.filter(function (layout) { return layout.enabled; }), 'id', 'name', user.assignedLayoutIds);
      }, function () {
        var known = layoutsKnown();
        $('edit-layout-selector').innerHTML = choices(Object.keys(known).map(function (id) { return { id: Number(id), name: known[id] }; }), 'id', 'name', user.assignedLayoutIds);
      });
      $('edit-credential-editor').innerHTML = user.credentials.length ? user.credentials.map(function (credential) {
        var source = sources.filter(function (value) { return value.sourceId === credential.sourceId; })[0];
        return credentialRow(source || { sourceId: credential.sourceId, name: 'Source #' + credential.sourceId }, credential);
      }).join('') : '<p class="empty-state">No sources.</p>';
      $('edit-user-feedback').textContent = 'Editing #' + user.userNumber;
      $('user-editor-drawer').hidden = false;
    }).catch(function (error) { $('edit-user-feedback').textContent = error.message; });
  }
  function saveUser() {
    $('edit-user-feedback').textContent = 'Saving';
    $('edit-user-loading').hidden = false;
    return call('PUT', '/boss.php/admin/users/' + editing.userNumber, { userName: $('edit-user-name').value.trim(), emailAddress: $('edit-user-email').value.trim(),
      enabled: $('edit-user-enabled').checked, layoutIds: checked('#edit-layout-selector'), credentials: readCredentials('edit-credential-editor') }).then(function (data) {
      editDirty = false;
      editing.userName = data.userName;
      editing.layoutAccessEntries = data.layoutAccessEntries;
      $('edit-user-feedback').textContent = 'Saved';
      $('edit-user-result').innerHTML = outcome(data);
      loadUsers();
    }).catch(function (error) {
      $('edit-user-feedback').textContent = 'Failed';
      $('edit-user-result').innerHTML = '<p>' + escape(error.message) + '</p>';
      throw error;
    }).finally(function () { $('edit-user-loading').hidden = true; });
  }
  // Leaving an edited user asks first (Save, Discard, Keep Editing)
  function leaveEditor(then) {
    if ($('user-editor-drawer').hidden || !editDirty) { then(); return; }
    afterUnsaved = then;
    $('edit-unsaved-modal').hidden = false;
  }
  $('edit-user-form').addEventListener('input', function () { editDirty = true; });
  $('edit-user-form').addEventListener('submit', function (event) {
    event.preventDefault();
    if (editing) saveUser().catch(function () {});
  });
  $('toggle-user-editor').addEventListener('click', function () {
    if ($('user-editor-drawer').hidden) openEditor();
    else leaveEditor(function () { editDirty = false; $('user-editor-drawer').hidden = true; });
  });
  $('edit-unsaved-save').addEventListener('click', function () {
    $('edit-unsaved-modal').hidden = true;
    saveUser().then(afterUnsaved).catch(function () {});
  });
  $('edit-unsaved-discard').addEventListener('click', function () { $('edit-unsaved-modal').hidden = true; editDirty = false; afterUnsaved(); });
  $('edit-unsaved-cancel').addEventListener('click', function () {
    $('edit-unsaved-modal').hidden = true;
    if (editing) $('user-select').value = editing.userNumber;
  });
  $('delete-user-button').addEventListener('click', function () {
    if (!editing || !window.confirm("Delete user '" + editing.userName + "'? This cannot be undone.")) return;
    $('edit-user-loading').hidden = false;
    call('DELETE', '/boss.php/admin/users/' + editing.userNumber).then(function (data) {
      editing = null;
      editDirty = false;
      $('user-editor-drawer').hidden = true;
      loadUsers().then(function () { $('user-detail').innerHTML = outcome(data); });
    }).catch(function (error) { $('edit-user-result').innerHTML = '<p>' + escape(error.message) + '</p>'; })
      .finally(function () { $('edit-user-loading').hidden = true; });
  });
  $('reset-edit-user-password').addEventListener('click', function () {
    if (!editing) return;
    var layouts = editing.layoutAccessEntries.filter(function (entry) { return entry.xcEnabled; });
    if (!layouts.length) { $('edit-user-result').innerHTML = '<p>The user has no XC layout.</p>'; return; }
    var layoutId = layouts.length === 1 ? layouts[0].layoutId : Number(window.prompt('Layout ID (' + layouts.map(function (entry) {
      return entry.layoutId + ' = ' + entry.layoutName; }).join(', ') + ')', layouts[0].layoutId));
    var password = layoutId ? window.prompt('New XC password for this layout (letters, digits and . _ ~ @ ! $ * : -)') : null;
    if (!password) return;
    call('PUT', '/boss.php/admin/users/' + editing.userNumber, { layoutPasswords: [{ layoutId: layoutId, password: password }] }).then(function (data) {
      editing.layoutAccessEntries = data.layoutAccessEntries;
      $('edit-user-result').innerHTML = outcome(data);
      loadUsers();
    }).catch(function (error) { $('edit-user-result').innerHTML = '<p>' + escape(error.message) + '</p>'; });
  });

  $('user-select').addEventListener('change', function () {
    leaveEditor(function () { showUser(); if (!$('user-editor-drawer').hidden) openEditor(); });
  });
  $('refresh-users').addEventListener('click', loadUsers);
  $('user-filter').addEventListener('input', function () {
    var text = this.value.toLowerCase();
    Array.prototype.forEach.call($('user-select').options, function (option) {
      option.hidden = text && option.textContent.toLowerCase().indexOf(text) < 0;
    });
  });
  $('toggle-user-creator').addEventListener('click', function () { $('user-create-drawer').hidden = !$('user-create-drawer').hidden; });
  $('create-user-form').addEventListener('submit', function (event) {
    event.preventDefault();
    var body = {
      userName: $('new-user-name').value.trim(), emailAddress: $('new-user-email').value.trim(),
      enabled: $('new-user-enabled').checked, layoutIds: checked('#layout-selector'), credentials: readCredentials('credential-editor')
    };
    $('create-user-feedback').textContent = 'Saving';
    $('create-user-loading').hidden = false;
    call('POST', '/boss.php/admin/users', body).then(function (data) {
      $('create-user-feedback').textContent = 'Created';
      $('create-user-result').innerHTML = outcome(data);
      $('create-user-form').reset();
      loadUsers();
    }).catch(function (error) {
      $('create-user-feedback').textContent = 'Failed';
      $('create-user-result').innerHTML = '<p>' + escape(error.message) + '</p>';
    }).finally(function () { $('create-user-loading').hidden = true; });
  });

  // External automation keys
  function loadKeys() {
    call('GET', '/boss.php/admin/api-keys').then(function (data) {
      $('api-keys-feedback').textContent = '';
      $('api-keys-table-body').innerHTML = data.keys.filter(function (key) { return key.kind !== 'reload'; }).map(function (key) {
        return '<tr><td>' + escape(key.name) + '</td><td>' + escape(key.scopes.join(', ')) + '</td><td><code>' + escape(key.prefix)
          + '</code></td><td>' + (key.revoked ? 'Revoked' : key.expiresAt && key.expiresAt <= Date.now() ? 'Expired'
          : 'Active' + (key.expiresAt ? ' until ' + when(key.expiresAt) : '')) + '</td><td>' + when(key.lastUsedAt)
          + '</td><td>' + new Date(key.createdAt).toLocaleString() + '</td><td>' + (key.revoked ? '' : '<button type="button" class="ghost-button" data-revoke="'
          + escape(key.id) + '">Revoke</button>') + '</td></tr>';
      }).join('');
    }).catch(function (error) { $('api-keys-feedback').textContent = error.message; });
  }
  $('api-keys-table-body').addEventListener('click', function (event) {
    var id = event.target.dataset.revoke;
    if (id) call('DELETE', '/boss.php/admin/api-keys/' + encodeURIComponent(id)).then(loadKeys);
  });
  $('open-external-api-key-modal').addEventListener('click', function () { $('external-api-key-modal').hidden = false; });
  $('cancel-external-api-key').addEventListener('click', function () { $('external-api-key-modal').hidden = true; });
  $('external-api-key-form').addEventListener('submit', function (event) {
    event.preventDefault();
    var scopes = Array.prototype.map.call(document.querySelectorAll('input[name="external-api-scope"]:checked'), function (box) { return box.value; });
    var expiry = $('external-api-key-expiry').value;
    call('POST', '/boss.php/admin/api-keys', { name: $('external-api-key-name').value.trim(), scopes: scopes,
      expiresAt: expiry ? new Date(expiry).getTime() : 0 }).then(function (data) {
      $('external-api-key-modal').hidden = true;
      $('reload-api-key-secret').hidden = false;
      $('reload-api-key-secret-value').textContent = data.secret;
      loadKeys();
    }).catch(function (error) { window.alert(error.message); });
  });
  // User Operations: unpublished or failed user changes (never their payloads); Retry or Dismiss a failed one
  function loadOperations() {
    call('GET', '/boss.php/admin/api-operations').then(function (data) {
      $('api-operations-table-body').innerHTML = data.operations.length ? data.operations.map(function (op) {
        return '<tr><td><code>' + escape(op.id) + '</code></td><td>' + escape(op.origin + ' ' + op.type) + '</td><td>' + escape(op.targetId || '-') + '</td><td>'
          + escape(op.state) + (op.errorMessage ? '<br><span class="subtle">' + escape(op.errorMessage) + '</span>' : '') + '</td><td>' + when(op.updatedAt) + '</td><td>'
          + (op.state === 'failed' ? '<button type="button" class="ghost-button" data-operation-retry="' + escape(op.id) + '">Retry</button> '
          + '<button type="button" class="ghost-button" data-operation-dismiss="' + escape(op.id) + '">Dismiss</button>' : '') + '</td></tr>';
      }).join('') : '<tr><td colspan="6" class="empty-state">No pending or failed operations.</td></tr>';
    }).catch(function (error) { $('api-keys-feedback').textContent = error.message; });
  }
  $('refresh-api-operations').addEventListener('click', loadOperations);
  $('api-operations-table-body').addEventListener('click', function (event) {
    var retry = event.target.dataset.operationRetry, id = retry || event.target.dataset.operationDismiss;
    if (id && (retry || window.confirm('Dismiss this failed operation? Its change is not applied.'))) {
      call('POST', '/boss.php/admin/api-operations/' + encodeURIComponent(id) + (retry ? '/retry' : '/dismiss'), {}).then(loadOperations)
        .catch(function (error) { $('api-keys-feedback').textContent = error.message; });
    }
  });
  $('hide-reload-api-key').addEventListener('click', function () { $('reload-api-key-secret').hidden = true; });
  $('copy-reload-api-key').addEventListener('click', function () {
    if (navigator.clipboard) navigator.clipboard.writeText($('reload-api-key-secret-value').textContent);
  });

  // Paired Devices: IPTVBoss installations linked to this server, their pairing code and revocation
  function loadDevices() {
    $('pairing-server-url').textContent = window.location.origin;
    call('GET', '/boss.php/admin/cloud/clients').then(function (data) {
      $('paired-devices-feedback').textContent = data.clients.length + ' devices';
      $('paired-devices-table-body').innerHTML = data.clients.length ? data.clients.map(function (c) {
        return '<tr><td>' + escape(c.name) + '</td><td>' + (c.revoked ? 'Revoked' : 'Active') + '</td><td>' + when(c.createdAt) + '</td><td>' + when(c.lastSeenAt, 'Never')
          + '</td><td>' + (c.ownsEditorLease ? (c.dirty ? 'Editing (unsaved)' : 'Editing') : '-') + '</td><td>' + (c.revoked ? ''
          : '<button type="button" class="ghost-button" data-revoke-client="' + escape(c.clientId) + '">Revoke</button>') + '</td></tr>';
      }).join('') : '<tr><td colspan="6" class="empty-state">No paired devices.</td></tr>';
    }).catch(function (error) { $('paired-devices-feedback').textContent = error.message; });
  }
  $('generate-pairing-code').addEventListener('click', function () {
    call('POST', '/boss.php/admin/cloud/pairing-code', {}).then(function (data) {
      $('pairing-code-card').hidden = false;
      $('pairing-code-value').textContent = data.pairingCode;
      $('pairing-code-expiry').textContent = 'Expires ' + when(data.expiresAt);
    }).catch(function (error) { $('paired-devices-feedback').textContent = error.message; });
  });
  $('pairing-code-value').addEventListener('click', function () {
    if (navigator.clipboard) navigator.clipboard.writeText($('pairing-code-value').textContent);
  });
  $('paired-devices-table-body').addEventListener('click', function (event) {
    var id = event.target.dataset.revokeClient;
    if (id && window.confirm('Revoke this device? It can no longer sync with this server.')) {
      call('DELETE', '/boss.php/admin/cloud/clients/' + encodeURIComponent(id)).then(loadDevices)
        .catch(function (error) { $('paired-devices-feedback').textContent = error.message; });
    }
  });

  // Player Pairings: players that used a user's player code; revoke, remove, clear revoked, export and import
  function pairingsFeedback(text) { $('player-pairings-feedback').textContent = text; }
  function loadPairings() {
    var filter = $('player-pairings-user-filter').value;
    return call('GET', '/boss.php/admin/pairings' + (filter ? '?user_number=' + filter : '')).then(function (data) {
      var list = data.pairings;
      if (!filter) {
        var names = {};
        list.forEach(function (p) { names[p.user_number] = p.user_name; });
        $('player-pairings-user-filter').innerHTML = '<option value="">All users</option>' + Object.keys(names).map(function (number) {
          return '<option value="' + number + '">' + escape(names[number]) + ' (#' + number + ')</option>';
        }).join('');
      }
      pairingsFeedback(list.length + ' pairings');
      $('player-pairings-list').innerHTML = list.length ? '<table class="schedule-table"><thead><tr><th>User</th><th>Device</th><th>Player</th><th>Status</th>'
        + '<th>Last contact</th><th>Last IP</th><th>Action</th></tr></thead><tbody>' + list.map(function (p) {
          return '<tr><td>' + escape(p.user_name) + '</td><td>' + escape(p.device_name) + '</td><td>' + escape(p.player_name) + '</td><td>' + escape(p.status)
            + '</td><td>' + when(p.last_contact, 'Never') + '</td><td>' + escape(p.last_ip || '-') + '</td><td>'
            + '<button type="button" class="ghost-button" data-pairing="' + escape(p.pairing_id) + '" data-pairing-status="' + escape(p.status) + '">'
            + (p.status === 'active' ? 'Revoke' : 'Remove') + '</button></td></tr>';
        }).join('') + '</tbody></table>' : '<p class="empty-state">No player pairings.</p>';
    }).catch(function (error) { pairingsFeedback(error.message); });
  }
  $('player-pairings-list').addEventListener('click', function (event) {
    var id = event.target.dataset.pairing;
    if (!id) return;
    var active = event.target.dataset.pairingStatus === 'active';
    if (active && !window.confirm('Revoke this player pairing? The player can no longer fetch its configuration.')) return;
    call(active ? 'POST' : 'DELETE', '/boss.php/admin/pairings/' + encodeURIComponent(id) + (active ? '/revoke' : ''), active ? {} : undefined)
      .then(loadPairings).catch(function (error) { pairingsFeedback(error.message); });
  });
  $('player-pairings-user-filter').addEventListener('change', loadPairings);
  document.querySelector('[data-player-refresh]').addEventListener('click', loadPairings);
  document.querySelector('[data-player-clear-revoked]').addEventListener('click', function () {
    var filter = $('player-pairings-user-filter').value;
    call('DELETE', '/boss.php/admin/pairings' + (filter ? '?user_number=' + filter : '')).then(function (data) {
      loadPairings().then(function () { pairingsFeedback(data.removed + ' revoked pairings removed'); });
    }).catch(function (error) { pairingsFeedback(error.message); });
  });
  document.querySelector('[data-player-export]').addEventListener('click', function () {
    download('/boss.php/admin/pairings/export', 'xc-player-pairings.json').catch(function (error) { pairingsFeedback(error.message); });
  });
  document.querySelector('[data-player-import]').addEventListener('click', function () { $('player-pairing-import-file').click(); });
  $('player-pairing-import-file').addEventListener('change', function () {
    var file = this.files[0];
    this.value = '';
    if (file) file.text().then(function (text) { return call('POST', '/boss.php/admin/pairings/import', JSON.parse(text)); })
      .then(function () { return loadPairings(); }).then(function () { pairingsFeedback('Pairings imported'); }).catch(function (error) { pairingsFeedback(error.message); });
  });

  // Link Restore: replace the database from a backup link; the progress and result are polled until it ends
  function linkRestoreResult(data) {
    $('link-restore-progress-message').textContent = data.message;
    if (data.restoreInProgress) return setTimeout(function () { call('GET', '/boss.php/admin/link-restore').then(linkRestoreResult).catch(linkRestoreFailed); }, 1500);
    $('link-restore-progress').hidden = true;
    $('link-restore-feedback').textContent = data.state === 'succeeded' ? 'Restored' : 'Failed';
    $('link-restore-result').innerHTML = '<p>' + escape(data.message) + '</p>';
  }
  function linkRestoreFailed(error) {
    $('link-restore-progress').hidden = true;
    $('link-restore-feedback').textContent = 'Failed';
    $('link-restore-result').innerHTML = '<p>' + escape(error.message) + '</p>';
  }
  $('link-restore-form').addEventListener('submit', function (event) {
    event.preventDefault();
    if (!window.confirm('Replace the active XC database with the backup at this link?')) return;
    $('link-restore-progress').hidden = false;
    $('link-restore-feedback').textContent = 'Restoring';
    call('POST', '/boss.php/admin/link-restore', { backupUrl: $('link-restore-url').value.trim() }).then(linkRestoreResult).catch(linkRestoreFailed);
  });

  // Console Security: the section PIN and which sections it locks; two-factor sign-in
  var lockSections = { logViewing: ['section-logs'], metadata: ['section-users-metadata'], serverSettings: ['section-server-settings'],
    users: ['section-user-snapshot'], pairedDevices: ['section-paired-devices', 'section-player-pairings'], linkRestore: ['section-link-restore'],
    apiKeys: ['section-api-keys'] };
  function showSecurity(data) {
    $('section-security-feedback').textContent = data.pinConfigured ? 'PIN set' : 'No PIN';
    $('section-pin-upgrade-notice').hidden = !data.pinUpgradeRequired;
    document.querySelectorAll('[data-section-lock]').forEach(function (box) { box.checked = !!data.locks[box.dataset.sectionLock]; });
    config.pinConfigured = String(data.pinConfigured);
    config.requireLogViewing = String(data.locks.logViewing);
    config.requireLogDownloading = String(data.locks.logDownloading);
    config.requireSettings = String(data.locks.serverSettings);
    Object.keys(lockSections).forEach(function (key) {
      lockSections[key].forEach(function (id) { $(id).dataset.pinProtected = String(data.locks[key]); });
    });
  }
  var enrollmentToken = '', totpRedirect = '';
  function showTotp(data) {
    $('totp-feedback').textContent = data.enabled ? 'Enabled' : 'Off';
    $('totp-enroll-form').hidden = data.enabled;
    $('totp-confirm-form').hidden = true;
    $('totp-enabled-actions').hidden = !data.enabled;
    $('totp-recovery-count').textContent = data.recoveryCodesRemaining;
  }
  function loadSecurity() {
    call('GET', '/boss.php/auth/section-security').then(showSecurity).catch(function (error) { $('section-security-feedback').textContent = error.message; });
    call('GET', '/boss.php/auth/totp').then(showTotp).catch(function (error) { $('totp-feedback').textContent = error.message; });
  }
  $('section-security-form').addEventListener('submit', function (event) {
    event.preventDefault();
    var locks = {};
    document.querySelectorAll('[data-section-lock]').forEach(function (box) { locks[box.dataset.sectionLock] = box.checked; });
    call('POST', '/boss.php/auth/section-security', { currentPassword: $('section-security-current-password').value, locks: locks,
      sectionPin: $('section-security-pin').value, sectionPinConfirmation: $('section-security-pin-confirmation').value }).then(function (data) {
      unlockToken = '';
      sessionStorage.removeItem('bossUnlock');
      $('section-security-form').reset();
      showSecurity(data);
      $('section-security-feedback').textContent = data.message;
    }).catch(function (error) { $('section-security-feedback').textContent = error.message; });
  });
  function showRecovery(data) {
    totpRedirect = data.redirect;
    $('totp-feedback').textContent = data.message;
    $('totp-confirm-form').hidden = $('totp-enabled-actions').hidden = true;
    $('totp-recovery-codes').textContent = data.recoveryCodes.join('\n');
    $('totp-recovery-panel').hidden = false;
  }
  function totpFailed(error) { $('totp-feedback').textContent = error.message; }
  $('totp-enroll-form').addEventListener('submit', function (event) {
    event.preventDefault();
    call('POST', '/boss.php/auth/totp/enroll', { currentPassword: $('totp-enroll-password').value }).then(function (data) {
      enrollmentToken = data.enrollmentToken;
      $('totp-enroll-form').reset();
      $('totp-qr-code').hidden = !data.qrCodeDataUri;
      if (data.qrCodeDataUri) $('totp-qr-code').src = data.qrCodeDataUri;
      $('totp-manual-key').textContent = data.manualKey;
      $('totp-enroll-form').hidden = true;
      $('totp-confirm-form').hidden = false;
      $('totp-feedback').textContent = 'Setting up';
    }).catch(totpFailed);
  });
  $('totp-confirm-form').addEventListener('submit', function (event) {
    event.preventDefault();
    call('POST', '/boss.php/auth/totp/enable', { enrollmentToken: enrollmentToken, code: $('totp-confirm-code').value.trim() }).then(showRecovery).catch(totpFailed);
  });
  $('totp-regenerate-form').addEventListener('submit', function (event) {
    event.preventDefault();
    call('POST', '/boss.php/auth/totp/recovery-codes', { currentPassword: $('totp-regenerate-password').value,
      code: $('totp-regenerate-code').value.trim() }).then(showRecovery).catch(totpFailed);
  });
  $('totp-disable-form').addEventListener('submit', function (event) {
    event.preventDefault();
    call('POST', '/boss.php/auth/totp/disable', { currentPassword: $('totp-disable-password').value, code: $('totp-disable-code').value.trim() })
      .then(function (data) { signOutTo(data, 'totp-feedback'); }).catch(totpFailed);
  });
  $('totp-copy-recovery').addEventListener('click', function () {
    if (navigator.clipboard) navigator.clipboard.writeText($('totp-recovery-codes').textContent);
  });
  $('totp-print-recovery').addEventListener('click', function () { window.print(); });
  $('totp-finish-recovery').addEventListener('click', function () { window.location.assign(totpRedirect || '/boss.php'); });

  // Administrator Account: username and password; saving signs every browser out
  $('account-form').addEventListener('submit', function (event) {
    event.preventDefault();
    call('POST', '/boss.php/auth/account', { username: $('account-username').value.trim(), currentPassword: $('account-current-password').value,
      newPassword: $('account-new-password').value, passwordConfirmation: $('account-password-confirmation').value })
      .then(function (data) { signOutTo(data, 'account-feedback'); })
      .catch(function (error) { $('account-feedback').textContent = error.message; });
  });

  refresh();
  loadSecurity();
  setInterval(refresh, Number(config.pollMs) || 10000);
})();
