#!/usr/bin/env python3
# Stand-in for the TinyURL API (POST /create that TinyUrlApi calls), for tries on this machine only. Each short link
# is kept as a file in a folder (alias -> long URL) and GET /<alias> redirects to the long URL.
# Start:  python3 stubs/tinyurl_standin.py [port] [folder]      (127.0.0.1, port 8767, folder ./tinyurl-data by default)
# Point IPTVBoss at it: -Diptvboss.tinyurl.baseUrl=http://127.0.0.1:PORT  (any API key in the settings is accepted)
import json, os, sys, hashlib
from http.server import ThreadingHTTPServer, BaseHTTPRequestHandler
PORT = int(sys.argv[1]) if len(sys.argv) > 1 else 8767
ROOT = os.path.abspath(sys.argv[2] if len(sys.argv) > 2 else "tinyurl-data")
class H(BaseHTTPRequestHandler):
    def reply(self, code, body, headers={}):
        b = json.dumps(body).encode()
        self.send_response(code); self.send_header("Content-Type", "application/json"); self.send_header("Content-Length", str(len(b)))
        for k, v in headers.items(): self.send_header(k, v)
        self.end_headers(); self.wfile.write(b)
    def do_POST(self):
        if self.path != "/create": return self.reply(404, {"code": 404, "errors": ["not found"]})
        if not self.headers.get("Authorization", "").startswith("Bearer "): return self.reply(401, {"code": 401, "errors": ["Unauthorized"]})
        url = json.loads(self.rfile.read(int(self.headers.get("Content-Length") or 0)) or b"{}").get("url", "")
        if not url.startswith(("http://", "https://")): return self.reply(422, {"data": [], "code": 5, "errors": ["Url is invalid."]})
        alias = hashlib.sha1(url.encode()).hexdigest()[:8]
        open(os.path.join(ROOT, alias), "w").write(url)
        return self.reply(200, {"data": {"url": url, "alias": alias, "tiny_url": "http://127.0.0.1:%d/%s" % (PORT, alias)}, "code": 0, "errors": []})
    def do_GET(self):
        f = os.path.join(ROOT, os.path.basename(self.path))
        if not os.path.isfile(f): return self.reply(404, {"code": 404, "errors": ["not found"]})
        return self.reply(301, {}, {"Location": open(f).read()})
os.makedirs(ROOT, exist_ok=True)
ThreadingHTTPServer(("127.0.0.1", PORT), H).serve_forever()
