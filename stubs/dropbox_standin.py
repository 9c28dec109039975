#!/usr/bin/env python3
# Stand-in for the Dropbox HTTP API v2 (the calls DropboxUtil makes), for tries on this machine only. It keeps the
# uploaded files under a folder and serves them back: OAuth code flow (authorize page shows a code, /oauth2/token
# trades it or a refresh token for an access token; issued tokens are kept in FOLDER.tokens.json), files/upload
# (+ upload_session), list_folder, download, get_metadata (real Dropbox content_hash), delete_v2, shared links
# (served by GET /s/<path>).
# Start:  python3 stubs/dropbox_standin.py [port] [folder]      (127.0.0.1, port 8766, folder ./dropbox-data by default)
# Point IPTVBoss at it: -Diptvboss.dropbox.apiUrl=http://127.0.0.1:PORT -Diptvboss.dropbox.contentUrl=http://127.0.0.1:PORT
#                       -Diptvboss.dropbox.authorizeUrl=http://127.0.0.1:PORT/oauth2/authorize
import json, os, sys, hashlib, secrets, urllib.parse
from http.server import ThreadingHTTPServer, BaseHTTPRequestHandler
PORT = int(sys.argv[1]) if len(sys.argv) > 1 else 8766
ROOT = os.path.abspath(sys.argv[2] if len(sys.argv) > 2 else "dropbox-data")
TOKEN_FILE = ROOT + ".tokens.json"  # issued tokens, kept beside the folder so a restart keeps IPTVBoss signed in
TOKENS, REFRESH = (set(v) for v in (json.load(open(TOKEN_FILE)) if os.path.exists(TOKEN_FILE) else ([], [])))
CODES, SESSIONS = set(), {}
def dbx_hash(data):
    return hashlib.sha256(b"".join(hashlib.sha256(data[i:i+4194304]).digest() for i in range(0, len(data), 4194304))).hexdigest()
class H(BaseHTTPRequestHandler):
    def reply(self, code, body, ctype="application/json"):
        b = body if isinstance(body, bytes) else json.dumps(body).encode()
        self.send_response(code); self.send_header("Content-Type", ctype); self.send_header("Content-Length", str(len(b))); self.end_headers(); self.wfile.write(b)
    def local(self, p):
        full = os.path.abspath(os.path.join(ROOT, p.lstrip("/")))
        if not full.startswith(ROOT): raise ValueError("path outside the folder")
        return full
    def store(self, p, data):
        os.makedirs(os.path.dirname(self.local(p)), exist_ok=True); open(self.local(p), "wb").write(data)
        return self.reply(200, {"name": os.path.basename(p), "path_display": p, "size": len(data), "content_hash": dbx_hash(data)})
    def do_GET(self):
        url = urllib.parse.urlparse(self.path)
        if url.path == "/oauth2/authorize":
            code = secrets.token_urlsafe(12); CODES.add(code)
            return self.reply(200, ("Dropbox stand-in: paste this code into IPTVBoss: " + code).encode(), "text/plain")
        if url.path.startswith("/s/") and os.path.isfile(self.local(urllib.parse.unquote(url.path[2:]))):
            return self.reply(200, open(self.local(urllib.parse.unquote(url.path[2:])), "rb").read(), "application/octet-stream")
        return self.reply(404, {"error_summary": "not_found/"})
    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        if self.path == "/oauth2/token":
            form = dict(urllib.parse.parse_qsl(body.decode()))
            if form.get("code") in CODES or form.get("refresh_token") in REFRESH:
                CODES.discard(form.get("code")); token, refresh = secrets.token_urlsafe(16), form.get("refresh_token") or secrets.token_urlsafe(16)
                TOKENS.add(token); REFRESH.add(refresh); json.dump([list(TOKENS), list(REFRESH)], open(TOKEN_FILE, "w"))
                return self.reply(200, {"access_token": token, "expires_in": 14400, "refresh_token": refresh, "token_type": "bearer"})
            return self.reply(400, {"error": "invalid_grant"})
        if self.headers.get("Authorization", "")[7:] not in TOKENS: return self.reply(401, {"error_summary": "invalid_access_token/"})
        content = self.path.startswith(("/2/files/upload", "/2/files/download"))
        arg = json.loads(self.headers.get("Dropbox-API-Arg") or "{}") if content else json.loads(body or b"{}")
        p = arg.get("path", "")
        try:
            if self.path == "/2/files/upload": return self.store(p, body)
            if self.path == "/2/files/upload_session/start":
                sid = secrets.token_hex(8); SESSIONS[sid] = body; return self.reply(200, {"session_id": sid})
            if self.path == "/2/files/upload_session/append_v2":
                SESSIONS[arg["cursor"]["session_id"]] += body; return self.reply(200, None)
            if self.path == "/2/files/upload_session/finish":
                return self.store(arg["commit"]["path"], SESSIONS.pop(arg["cursor"]["session_id"]) + body)
            if self.path == "/2/files/list_folder":
                if not os.path.isdir(self.local(p)): return self.reply(409, {"error_summary": "path/not_found/"})
                return self.reply(200, {"entries": [{".tag": "folder" if os.path.isdir(os.path.join(self.local(p), f)) else "file", "name": f}
                                                    for f in sorted(os.listdir(self.local(p)))], "has_more": False, "cursor": ""})
            if not os.path.exists(self.local(p)) or not p: return self.reply(409, {"error_summary": "path/not_found/"})
            if self.path == "/2/files/download": return self.reply(200, open(self.local(p), "rb").read(), "application/octet-stream")
            if self.path == "/2/files/get_metadata":
                return self.reply(200, {".tag": "file", "name": os.path.basename(p), "content_hash": dbx_hash(open(self.local(p), "rb").read())})
            if self.path == "/2/files/delete_v2": os.remove(self.local(p)); return self.reply(200, {"metadata": {"name": os.path.basename(p)}})
            if self.path == "/2/sharing/create_shared_link_with_settings":
                return self.reply(200, {"url": "http://127.0.0.1:%d/s%s?dl=0" % (PORT, urllib.parse.quote(p))})
        except ValueError as e: return self.reply(400, {"error_summary": str(e)})
        return self.reply(404, {"error_summary": "unknown_endpoint"})
os.makedirs(ROOT, exist_ok=True)
ThreadingHTTPServer(("127.0.0.1", PORT), H).serve_forever()
