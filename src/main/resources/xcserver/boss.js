// XC Server Console, plain form: sections, PIN unlock, status and logs, users (list and add), sync schedules and run history, user activity, API keys, sign-out.
(function () {
  var config = document.getElementById('boss-config').dataset;
  var csrf = config.csrfToken || '';
  var unlockToken = sessionStorage.getItem('bossUnlock') || '';
  var pendingUnlock = null;
  var users = [];
  var sources = [];
  var editorLease = {};
  var consoleSession = sessionStorage.getItem('bossConsole') || Math.random().toString(36).slice(2) + Date.now().toString(36);
  var leaseId = '';
  sessionStorage.setItem('bossConsole', consoleSession);
  function $(id) { return document.getElementById(id); }

  function call(method, path, body, form) {
    var headers = { 'X-XC-CSRF-Token': csrf, 'X-XC-Section-Unlock-Token': unlockToken,
      'X-XC-Console-Session-Id': consoleSession, 'X-XC-Console-Lease-Id': leaseId };
    if (body !== undefined) headers['Content-Type'] = form ? 'application/x-www-form-urlencoded' : 'application/json';
    return fetch(path, { method: method, credentials: 'same-origin', headers: headers,
      body: body === undefined ? undefined : (form ? new URLSearchParams(body) : JSON.stringify(body)) })
      .then(function (response) {
        return response.text().then(function (text) {
          var data = {};
          try { data = text ? JSON.parse(text) : {}; } catch (e) { data = { message: text }; }
          if (response.status === 401 && data.error === 'pin_unlock_required') { unlockToken = ''; }
          if (!response.ok) { var error = new Error(data.message || data.detail || ('HTTP ' + response.status)); error.data = data; throw error; }
          return data;
        });
      });
  }
  function escape(text) { var div = document.createElement('div'); div.textContent = text == null ? '' : String(text); return div.innerHTML; }

  // Sections and the PIN unlock modal
  function openSection(section, open) {
    var toggle = section.querySelector('[data-section-toggle]');
    $(toggle.getAttribute('aria-controls')).hidden = !open;
    section.classList.toggle('is-collapsed', !open);
    toggle.setAttribute('aria-expanded', String(open));
    if (open && section.id === 'section-user-snapshot') loadUsers();
    if (open && section.id === 'section-api-keys') loadKeys();
    if (open && section.id === 'section-server-settings') { loadSettings(); loadSchedules(); }
    if (open && section.id === 'section-user-activity') loadActivity();
    if (open && section.id === 'section-users-metadata') loadMetadata(showMetadata);
  }
  function withUnlock(action) {
    if (unlockToken || config.pinConfigured !== 'true') { action(); return; }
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
    call('GET', '/boss.php/data?logType=' + encodeURIComponent($('log-type').value) + '&logLines=' + $('log-lines').value)
      .then(function (data) {
        $('status-sync').textContent = data.updating ? 'Updating' : (data.syncRunning ? 'Running' : 'Idle');
        $('refresh-state').textContent = new Date().toLocaleTimeString();
        $('last-refresh').textContent = 'Refreshed ' + new Date().toLocaleTimeString();
        $('transport-warning').hidden = !(data.protocol === 'http' && data.accessMode === 'network');
        if (data.logLines && data.logLines.length) $('log-output').textContent = data.logLines.join('\n');
        else if (unlockToken || config.requireLogViewing !== 'true') $('log-output').textContent = data.logFileMessage || 'No log lines.';
        else $('log-output').textContent = 'PIN Unlock Required';
        if (data.sources && data.sources.length) sources = data.sources;
        var lease = editorLease = data.editorLease || {};
        $('editor-lease-banner').hidden = !lease.enabled;
        $('editor-lease-title').textContent = lease.ownedByThisConsole ? 'Editing' : 'Console is read-only';
        $('editor-lease-message').textContent = lease.blockingMessage || (lease.ownedByThisConsole ? 'You hold the editor lease.' : 'Begin editing to change users.');
        $('editor-lease-begin').hidden = !!lease.ownedByThisConsole;
        $('editor-lease-end').hidden = !lease.ownedByThisConsole;
        if (lease.ownedByThisConsole) call('PUT', '/boss.php/console/lease', {}).catch(function () {});
      }).catch(function (error) { $('refresh-state').textContent = error.message; });
  }
  $('refresh-now').addEventListener('click', refresh);
  $('editor-lease-begin').addEventListener('click', function () {
    call('POST', '/boss.php/console/lease', {}).then(function (data) { leaseId = data.lease ? data.lease.leaseId : ''; refresh(); })
      .catch(function (error) { $('editor-lease-message').textContent = error.message; });
  });
  $('editor-lease-end').addEventListener('click', function () {
    call('DELETE', '/boss.php/console/lease').finally(function () { leaseId = ''; refresh(); });
  });
  $('log-type').addEventListener('change', refresh);
  $('log-lines').addEventListener('change', refresh);
  function serverAction(action) {
    withUnlock(function () {
      call('POST', '/boss.php/action', { action: action }, true)
        .then(function (data) { $('hero-action-note').hidden = false; $('hero-action-note').textContent = data.message || 'Requested.'; })
        .catch(function (error) { $('hero-action-note').hidden = false; $('hero-action-note').textContent = error.message; });
    });
  }
  document.querySelectorAll('[data-action]').forEach(function (button) {
    button.addEventListener('click', function () { serverAction(button.dataset.action); });
  });
  $('sync-button').addEventListener('click', function () { serverAction('sync'); });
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
    call('GET', '/boss.php/admin/users').then(function (list) {
      users = list;
      $('user-management-feedback').textContent = list.length + ' users';
      var select = $('user-select');
      select.innerHTML = list.map(function (user) {
        return '<option value="' + user.userNumber + '">' + escape(user.userName) + ' (#' + user.userNumber + ')</option>';
      }).join('');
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
      }).join('');
  }
  function fillCreateForm() {
    loadMetadata(function (data) { fillLayouts(data.layouts.filter(function (layout) { return layout.enabled; })); },
      function () { var known = layoutsKnown(); fillLayouts(Object.keys(known).map(function (id) { return { id: id, name: known[id] }; })); });
    $('credential-editor').innerHTML = sources.length ? sources.map(function (source) {
      return '<div class="credential-row" data-source-id="' + source.sourceId + '"><label class="check-line"><input type="checkbox" data-field="enabled" checked> <span>'
        + escape(source.name) + '</span></label><input data-field="username" placeholder="Username" autocomplete="off">'
        + '<input data-field="password" type="password" placeholder="Password" autocomplete="new-password"></div>';
    }).join('') : '<p class="empty-state">No sources.</p>';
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
      }).map(function (entry) { return '<p>' + escape(entry.layoutName) + (entry.m3uLink ? ': <code>' + escape(entry.m3uLink) + '</code>' : '') + '</p>'; }).join('')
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
    call('PUT', '/boss.php/admin/server-settings', { serverUrl: $('server-settings-url').value.trim(),
      includePortInUrl: $('server-settings-include-port').checked,
      consoleEditIdleMinutes: Number($('server-settings-edit-idle-minutes').value) }).then(function (data) { showSettings(data); refresh(); })
      .catch(function (error) { $('server-settings-result').innerHTML = '<p>' + escape(error.message) + '</p>'; });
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
  function editSchedule(s) {
    var name = window.prompt('Schedule name', s ? s.name : '');
    var times = name === null ? null : window.prompt('Trigger times (HH:mm, comma-separated)', s ? s.times.join(', ') : '');
    if (times === null) return;
    call(s ? 'PUT' : 'POST', '/boss.php/admin/sync-schedules' + (s ? '/' + s.id : ''), { name: name,
      times: times.split(',').map(function (t) { return t.trim(); }).filter(Boolean), enabled: window.confirm('Enable this schedule? (OK = enabled, Cancel = disabled)') })
      .then(loadSchedules).catch(function (error) { $('sync-schedules-feedback').textContent = error.message; });
  }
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
      return '<tr><td>' + escape(u.userName) + '</td><td>' + (u.enabled ? 'Enabled' : 'Disabled') + '</td><td>' + when(u.lastSyncAt, 'Never') + '</td><td>'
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

  $('user-select').addEventListener('change', showUser);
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
      enabled: $('new-user-enabled').checked,
      layoutIds: Array.prototype.map.call(document.querySelectorAll('input[name="new-user-layout"]:checked'), function (box) { return Number(box.value); }),
      credentials: Array.prototype.map.call(document.querySelectorAll('#credential-editor .credential-row'), function (row) {
        return { sourceId: Number(row.dataset.sourceId), enabled: row.querySelector('[data-field="enabled"]').checked,
          username: row.querySelector('[data-field="username"]').value, password: row.querySelector('[data-field="password"]').value };
      })
    };
    $('create-user-feedback').textContent = 'Saving';
    call('POST', '/boss.php/admin/users', body).then(function (data) {
      $('create-user-feedback').textContent = 'Created';
      $('create-user-result').innerHTML = '<p>' + escape(data.message) + '</p>' + (data.xcLoginEntries || []).map(function (entry) {
        return '<p>' + escape(entry.layoutName) + ': ' + escape(entry.userName) + ' / <code>' + escape(entry.password) + '</code></p>';
      }).join('') + (data.warnings || []).map(function (warning) { return '<p class="subtle">' + escape(warning) + '</p>'; }).join('');
      $('create-user-form').reset();
      loadUsers();
    }).catch(function (error) {
      $('create-user-feedback').textContent = 'Failed';
      $('create-user-result').innerHTML = '<p>' + escape(error.message) + '</p>';
    });
  });

  // External automation keys
  function loadKeys() {
    call('GET', '/boss.php/admin/api-keys').then(function (data) {
      $('api-keys-feedback').textContent = '';
      $('api-keys-table-body').innerHTML = data.keys.filter(function (key) { return key.kind !== 'reload'; }).map(function (key) {
        return '<tr><td>' + escape(key.name) + '</td><td>' + escape(key.scopes.join(', ')) + '</td><td><code>' + escape(key.prefix)
          + '</code></td><td>' + (key.revoked ? 'Revoked' : 'Active') + '</td><td>' + (key.lastUsedAt ? new Date(key.lastUsedAt).toLocaleString() : '-')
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
    call('POST', '/boss.php/admin/api-keys', { name: $('external-api-key-name').value.trim(), scopes: scopes }).then(function (data) {
      $('external-api-key-modal').hidden = true;
      $('reload-api-key-secret').hidden = false;
      $('reload-api-key-secret-value').textContent = data.secret;
      loadKeys();
    }).catch(function (error) { window.alert(error.message); });
  });
  $('hide-reload-api-key').addEventListener('click', function () { $('reload-api-key-secret').hidden = true; });
  $('copy-reload-api-key').addEventListener('click', function () {
    if (navigator.clipboard) navigator.clipboard.writeText($('reload-api-key-secret-value').textContent);
  });

  refresh();
  setInterval(refresh, Number(config.pollMs) || 10000);
})();
