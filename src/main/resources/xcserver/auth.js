// Sign-in page of the XC Server Console: first administrator setup, sign-in and the second-factor step.
(function () {
  var form = document.getElementById('auth-form');
  var message = document.getElementById('auth-message');
  var credentials = document.getElementById('credential-stage');
  var mfa = document.getElementById('mfa-stage');
  var setup = !!form.elements.passwordConfirmation;
  var challenge = '';
  var useRecovery = false;

  function toggleRecovery(on) {
    useRecovery = on;
    document.getElementById('totp-code-group').hidden = on;
    document.getElementById('recovery-code-group').hidden = !on;
  }
  if (mfa) {
    document.getElementById('use-recovery-code').onclick = function () { toggleRecovery(true); };
    document.getElementById('use-authenticator-code').onclick = function () { toggleRecovery(false); };
  }

  form.addEventListener('submit', function (event) {
    event.preventDefault();
    var f = form.elements;
    var path, body;
    if (challenge) {
      path = '/boss.php/auth/mfa';
      body = { challengeToken: challenge, code: (useRecovery ? f.recoveryCode : f.totp).value.trim() };
    } else {
      path = setup ? '/boss.php/auth/setup' : '/boss.php/auth/login';
      body = { username: f.username.value.trim(), password: f.password.value, trustBrowser: f.trustBrowser.checked };
      if (setup) {
        body.passwordConfirmation = f.passwordConfirmation.value;
        body.sectionPin = f.sectionPin.value;
        body.sectionPinConfirmation = f.sectionPinConfirmation.value;
      }
    }
    message.textContent = '';
    fetch(path, { method: 'POST', credentials: 'same-origin', headers: { 'Content-Type': 'application/json' },
      body: JSON.stringify(body) })
      .then(function (response) { return response.json(); })
      .then(function (data) {
        if (data.status === 'mfa_required') {
          challenge = data.challengeToken;
          credentials.hidden = true;
          mfa.hidden = false;
        } else if (data.status === 'ok') {
          window.location.assign(data.redirect || '/boss.php');
        } else {
          if (data.error === 'mfa_challenge_expired') {
            challenge = '';
            credentials.hidden = false;
            mfa.hidden = true;
          }
          message.textContent = data.message || 'Request failed.';
        }
      })
      .catch(function () { message.textContent = 'The server could not be reached.'; });
  });
})();
