#!/usr/bin/env python3
# Stand-in for Google Drive API v3 and Google's OAuth device sign-in (the calls GoogleDriveUtil makes through
# google-api-client), for tries on this machine only. Files and folders are kept under a folder (state.json holds the
# file list and issued tokens, blobs/ the contents): files.list with the q filters GoogleDriveUtil uses, files.create /
# files.update (metadata, multipart or resumable media upload), files.get (metadata with md5Checksum, alt=media),
# permissions.create. Sign-in: POST /device/code, then open GET /device?user_code=CODE to approve, POST /token.
# Start:  python3 stubs/gdrive_standin.py [port] [folder]       (127.0.0.1, port 8768, folder ./gdrive-data by default)
# Point IPTVBoss at it: -Diptvboss.gdrive.rootUrl=http://127.0.0.1:PORT/ -Diptvboss.gdrive.oauthUrl=http://127.0.0.1:PORT
import gzip, json, os, re, sys, hashlib, secrets, time, urllib.parse
from http.server import ThreadingHTTPServer, BaseHTTPRequestHandler
PORT = int(sys.argv[1]) if len(sys.argv) > 1 else 8768
ROOT = os.path.abspath(sys.argv[2] if len(sys.argv) > 2 else "gdrive-data")
os.makedirs(os.path.join(ROOT, "blobs"), exist_ok=True)
STATE_FILE = os.path.join(ROOT, "state.json")
S = json.load(open(STATE_FILE)) if os.path.exists(STATE_FILE) else {"files": {}, "tokens": [], "refresh": [], "devices": {}}
UPLOADS = {}
def save(): json.dump(S, open(STATE_FILE, "w"))
def now(): return time.strftime("%Y-%m-%dT%H:%M:%S.000Z", time.gmtime())
def write_blob(fid, data):
    open(os.path.join(ROOT, "blobs", fid), "wb").write(data)
    S["files"][fid].update(md5Checksum=hashlib.md5(data).hexdigest(), size=str(len(data)), modifiedTime=now())
def apply_meta(fid, meta):
    f = S["files"].setdefault(fid, {"id": fid, "name": "Untitled", "mimeType": "application/octet-stream", "parents": [], "trashed": False, "modifiedTime": now()})
    f.update({k: v for k, v in meta.items() if k in ("name", "mimeType", "parents", "trashed")})
    return f
def matches(f, q):
    for value in re.findall(r"name\s*=\s*'((?:\\.|[^'\\])*)'", q):
        if f["name"] != re.sub(r"\\(.)", r"\1", value): return False
    for value in re.findall(r"mimeType\s*=\s*'([^']*)'", q):
        if f["mimeType"] != value: return False
    for value in re.findall(r"'([^']*)'\s+in\s+parents", q):
        if value not in f["parents"]: return False
    return not ("trashed" in q and f["trashed"])
class H(BaseHTTPRequestHandler):
    def reply(self, code, body, ctype="application/json", headers={}):
        b = body if isinstance(body, bytes) else json.dumps(body).encode()
        self.send_response(code); self.send_header("Content-Type", ctype); self.send_header("Content-Length", str(len(b)))
        for k, v in headers.items(): self.send_header(k, v)
        self.end_headers(); self.wfile.write(b)
    def error(self, code, message): return self.reply(code, {"error": {"code": code, "message": message, "errors": [{"message": message}]}})
    def body(self):  # google-http-client sends gzip-encoded, chunked bodies
        if self.headers.get("Transfer-Encoding") == "chunked":
            data = b""
            while (size := int(self.rfile.readline().split(b";")[0], 16)): data += self.rfile.read(size); self.rfile.readline()
            self.rfile.readline()
        else: data = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        return gzip.decompress(data) if self.headers.get("Content-Encoding") == "gzip" else data
    def do_GET(self): self.handle_call("GET")
    def do_POST(self): self.handle_call(self.headers.get("X-HTTP-Method-Override", "POST"))
    def do_PATCH(self): self.handle_call("PATCH")
    def do_PUT(self): self.handle_call("PUT")
    def handle_call(self, method):
        url = urllib.parse.urlparse(self.path); qs = dict(urllib.parse.parse_qsl(url.query)); path = url.path
        if path == "/device/code":
            device, user = secrets.token_urlsafe(16), secrets.token_hex(3).upper()
            S["devices"][device] = {"user_code": user, "approved": False}; save()
            return self.reply(200, {"device_code": device, "user_code": user, "verification_url": "http://127.0.0.1:%d/device" % PORT, "expires_in": 1800, "interval": 5})
        if path == "/device":
            for d in S["devices"].values():
                if d["user_code"] == qs.get("user_code", "").strip().upper(): d["approved"] = True; save(); return self.reply(200, b"Approved. Go back to IPTVBoss.", "text/plain")
            return self.reply(200, b"<form>Google Drive stand-in. Code: <input name=user_code><button>Allow</button></form>", "text/html")
        if path == "/token":
            form = dict(urllib.parse.parse_qsl(self.body().decode())); d = S["devices"].get(form.get("device_code"))
            if form.get("grant_type", "").endswith("device_code") and not (d and d["approved"]):
                return self.reply(428 if d else 400, {"error": "authorization_pending" if d else "invalid_grant"})
            if form.get("grant_type") == "refresh_token" and form.get("refresh_token") not in S["refresh"]: return self.reply(400, {"error": "invalid_grant"})
            S["devices"].pop(form.get("device_code"), None); token, refresh = secrets.token_urlsafe(16), form.get("refresh_token") or secrets.token_urlsafe(16)
            S["tokens"].append(token); S["refresh"].append(refresh); save()
            return self.reply(200, {"access_token": token, "expires_in": 3599, "refresh_token": refresh, "scope": "https://www.googleapis.com/auth/drive.file", "token_type": "Bearer"})
        if path.startswith("/upload-session/"):
            up = UPLOADS[path.rsplit("/", 1)[1]]; up["data"] += self.body()
            total = (self.headers.get("Content-Range") or "/*").rsplit("/", 1)[1]
            if total == "*" or len(up["data"]) < int(total):
                return self.reply(308, b"", headers={"Range": "bytes=0-%d" % (len(up["data"]) - 1)} if up["data"] else {})
            UPLOADS.pop(path.rsplit("/", 1)[1]); write_blob(up["id"], up["data"]); save(); return self.reply(200, S["files"][up["id"]])
        if self.headers.get("Authorization", "")[7:] not in S["tokens"]: return self.error(401, "Invalid Credentials")
        m = re.fullmatch(r"(/upload)?/drive/v3/files(?:/([^/]+))?(/permissions)?", path)
        if not m: return self.error(404, "Not Found")
        upload, fid, perms = m.groups()
        if fid and fid not in S["files"]: return self.error(404, "File not found: %s." % fid)
        if perms: return self.reply(200, {"kind": "drive#permission", "id": "anyoneWithLink", "type": "anyone", "role": "reader"})
        if method == "GET" and not fid:
            return self.reply(200, {"files": [f for f in S["files"].values() if matches(f, qs.get("q", ""))]})
        if method == "GET": return self.reply(200, open(os.path.join(ROOT, "blobs", fid), "rb").read(), "application/octet-stream") if qs.get("alt") == "media" else self.reply(200, S["files"][fid])
        data = self.body(); ctype = self.headers.get("Content-Type", "")
        if method == "POST" and not fid: fid = secrets.token_urlsafe(12)
        if upload and qs.get("uploadType") == "resumable":
            apply_meta(fid, json.loads(data or b"{}")); save(); sid = secrets.token_hex(8); UPLOADS[sid] = {"id": fid, "data": b""}
            return self.reply(200, b"", headers={"Location": "http://127.0.0.1:%d/upload-session/%s" % (PORT, sid)})
        if upload and ctype.startswith("multipart/"):
            boundary = re.search(r'boundary="?([^";]+)', ctype).group(1).encode(); parts = data.split(b"--" + boundary)[1:-1]
            meta, media = [p.split(b"\r\n\r\n", 1)[1][:-2] for p in parts[:2]]
            apply_meta(fid, json.loads(meta)); write_blob(fid, media)
        elif upload: apply_meta(fid, {}); write_blob(fid, data)
        else: apply_meta(fid, json.loads(data or b"{}"))
        save(); return self.reply(200, S["files"][fid])
ThreadingHTTPServer(("127.0.0.1", PORT), H).serve_forever()
