#!/usr/bin/env python3
# Stand-in for the Gemini and OpenRouter APIs, for tests and tries on this machine only. It is no language model:
# it answers the regex-suggestion prompt with plain string logic built from the channel names the prompt carries,
# in the shape GeminiRegexAiProvider / OpenRouterRegexAiProvider / GeminiRequest parse, and lists a few model ids.
# Start:  python3 stubs/ai_standin.py [port]          (listens on 127.0.0.1, port 8765 by default)
# Use:    java/mvn ... -Diptvboss.gemini.baseUrl=http://127.0.0.1:8765 -Diptvboss.openrouter.baseUrl=http://127.0.0.1:8765
import json, re, sys, time
from collections import Counter
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

GEMINI_MODELS = {"gemini-2.5-flash": "Gemini 2.5 Flash", "gemini-2.5-flash-lite": "Gemini 2.5 Flash-Lite",
                 "gemini-2.5-pro": "Gemini 2.5 Pro"}
OPENROUTER_MODELS = {"openrouter/free": ("Free Models Router", "0"), "google/gemini-2.5-flash": (
    "Google: Gemini 2.5 Flash", "0.0000003"), "deepseek/deepseek-r1:free": ("DeepSeek: R1 (free)", "0")}
ZONES = ["ET", "EST", "EDT", "CT", "CST", "CDT", "MT", "MST", "MDT", "PT", "PST", "PDT", "UTC", "GMT", "BST", "CET"]
MONTHS = r"(?:Jan|Feb|Mar|Apr|May|Jun|Jul|Aug|Sep|Oct|Nov|Dec)[a-z]*"
WEEKDAY = r"(?:(?:Mon|Tue|Wed|Thu|Fri|Sat|Sun)[a-z]*\.?,?\s*)?"


def channel_names(prompt):
    m = re.search(r"Channel Name List:[ \t]*(.*)", prompt)
    return [n.strip() for n in m.group(1).split(", ") if n.strip()] if m else []


def time_part(text):
    meridiem = re.search(r"\d\s?[AaPp][Mm]\b", text)
    minutes = re.search(r"\d:\d{2}", text)
    bare = re.search(r"(?<![\d:])\d{1,2}\s?[AaPp][Mm]\b", text)
    if not meridiem:
        return r"\d{1,2}:\d{2}", "H:mm;HH:mm"
    if bare and minutes:
        return r"\d{1,2}(?::\d{2})?\s?[AaPp][Mm]", "h:mm a;hh:mm a;h a;hh a"
    return (r"\d{1,2}\s?[AaPp][Mm]", "h a;hh a") if bare else (r"\d{1,2}:\d{2}\s?[AaPp][Mm]", "h:mm a;hh:mm a")


def date_part(text):
    if re.search(r"\d{4}-\d{2}-\d{2}", text):
        return r"\d{4}-\d{2}-\d{2}", "yyyy-MM-dd"
    found = re.findall(r"(?<![\d:.])(\d{1,2})([./-])(\d{1,2})(?:\2(\d{4}|\d{2}))?(?![\d:])", text)
    if found:
        sep = Counter(f[1] for f in found).most_common(1)[0][0]
        found = [f for f in found if f[1] == sep]
        esc, out = {".": (r"\.", " "), "/": ("/", "/"), "-": ("-", "-")}[sep]
        first, second = ("d", "M") if any(int(f[0]) > 12 for f in found) else ("M", "d")
        years = sorted({len(f[3]) for f in found}, reverse=True)
        rx = r"\d{1,2}" + esc + r"\d{1,2}" + (r"(?:" + esc + r"\d{2,4})?" if years[0] else "")
        base = [a + out + b for a in (first, first * 2) for b in (second, second * 2)]
        formats = [f + out + ("yyyy" if y == 4 else "yy") for y in years if y for f in base]
        return rx, ";".join(formats + (base if 0 in years else []))
    if re.search(MONTHS + r"\s\d{1,2}\b", text):
        return MONTHS + r"\s\d{1,2}", "MMM d;MMM dd;MMMM d;MMMM dd"
    return r"\d{1,2}/\d{1,2}", "M/d;M/dd;MM/d;MM/dd"


def zone_part(names, time_rx):
    hits = Counter(m.group(1) for n in names for m in re.finditer(r"(?:%s)\s*(%s)\b" % (time_rx, "|".join(ZONES)), n))
    if not hits:
        return "UNKNOWN", time_rx
    eastern = [z for z, _ in hits.most_common() if z in ("ET", "EST", "EDT")]
    zone = eastern[0] if eastern else hits.most_common(1)[0][0]
    timed = [n for n in names if re.search(time_rx, n)]
    if all(re.search(r"(?:%s)\s*%s\b" % (time_rx, zone), n) for n in timed):
        time_rx += r"(?=\s*%s\b)" % zone  # names carrying several times: take the one in the chosen zone
    return zone, time_rx


def name_part(names, date_rx, time_rx):
    token = "(?:%s|%s)" % (date_rx, time_rx)
    zones = r"(?:\s*(?:%s)\b)?" % "|".join(ZONES)
    ahead = r"(?=\s*[-@|(\[,]*\s*%s%s)" % (WEEKDAY, token)
    lead = r"%s%s\s*[-:|@)\]]*\s*" % (token, zones)
    modes = [r"^(?:[^:|]*[:|]\s*)*(.+?)" + ahead, "^.*" + lead + r"(.+?)\s*$", lead + "(.+?)" + ahead]

    def score(rx):  # total length of the names a mode captures without a date or time left inside them
        found = [re.search(rx, n) for n in names]
        return sum(len(m.group(1)) for m in found if m and not re.search(token, m.group(1)))
    best = max(modes, key=score)
    return best if score(best) else r"^(?:[^:|]*[:|]\s*)*(.+?)\s*$"


def suggest(prompt):
    names = channel_names(prompt)
    if not names:
        return "No channel names were found in the request, so no regex can be suggested."
    text = " | ".join(names)
    time_rx, time_formats = time_part(text)
    date_rx, date_formats = date_part(text)
    zone, zoned_time_rx = zone_part(names, time_rx)
    return "\n".join(["eventNameRegex=" + name_part(names, date_rx, time_rx), "eventDateRegex=(%s)" % date_rx,
                      "eventTimeRegex=(%s)" % zoned_time_rx, "eventDateFormats=" + date_formats,
                      "eventTimeFormats=" + time_formats, "eventTimezone=" + zone])


class Handler(BaseHTTPRequestHandler):
    def reply(self, code, obj):
        body = json.dumps(obj).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def gemini_key(self, query):
        return query.get("key", [""])[0].strip() or self.headers.get("x-goog-api-key", "").strip()

    def bearer(self):
        auth = self.headers.get("Authorization", "")
        return auth[7:].strip() if auth.startswith("Bearer ") else ""

    def gemini_error(self, code, message, status):
        self.reply(code, {"error": {"code": code, "message": message, "status": status}})

    def do_GET(self):
        url = urlsplit(self.path)
        if url.path == "/v1beta/models":
            if not self.gemini_key(parse_qs(url.query)):
                return self.gemini_error(400, "API key not valid. Please pass a valid API key.", "INVALID_ARGUMENT")
            models = [{"name": "models/" + i, "displayName": d, "supportedGenerationMethods": [
                "generateContent", "countTokens"]} for i, d in GEMINI_MODELS.items()]
            models.append({"name": "models/text-embedding-004", "displayName": "Text Embedding 004",
                           "supportedGenerationMethods": ["embedContent"]})
            return self.reply(200, {"models": models})
        if url.path == "/api/v1/models":
            return self.reply(200, {"data": [{"id": i, "name": n, "architecture": {"output_modalities": ["text"]},
                                              "pricing": {"prompt": p, "completion": p, "request": "0", "image": "0"}}
                                             for i, (n, p) in OPENROUTER_MODELS.items()]})
        self.reply(404, {"error": {"code": 404, "message": "Not found: " + url.path}})

    def do_POST(self):
        url = urlsplit(self.path)
        try:
            body = json.loads(self.rfile.read(int(self.headers.get("Content-Length") or 0)) or b"{}")
        except ValueError:
            return self.reply(400, {"error": {"code": 400, "message": "Invalid JSON payload received."}})
        gemini = re.fullmatch(r"/v1beta/models/([^/:]+):generateContent", url.path)
        if gemini:
            model = gemini.group(1)
            if not self.gemini_key(parse_qs(url.query)):
                return self.gemini_error(400, "API key not valid. Please pass a valid API key.", "INVALID_ARGUMENT")
            if model not in GEMINI_MODELS:
                return self.gemini_error(404, "models/%s is not found for API version v1beta." % model, "NOT_FOUND")
            prompt = "\n".join(p.get("text", "") for c in body.get("contents", []) for p in c.get("parts", []))
            return self.reply(200, {"candidates": [{"content": {"parts": [{"text": suggest(prompt)}], "role": "model"},
                                                    "finishReason": "STOP", "index": 0}], "modelVersion": model})
        if url.path == "/api/v1/chat/completions":
            if not self.bearer():
                return self.reply(401, {"error": {"code": 401, "message": "No auth credentials found"}})
            model = body.get("model", "")
            if model not in OPENROUTER_MODELS:
                return self.reply(400, {"error": {"code": 400, "message": model + " is not a valid model ID"}})
            prompt = "\n".join(m.get("content", "") for m in body.get("messages", []) if m.get("role") == "user")
            return self.reply(200, {"id": "gen-%d" % time.time_ns(), "object": "chat.completion", "model": model,
                                    "created": int(time.time()), "choices": [{"index": 0, "finish_reason": "stop",
                                    "message": {"role": "assistant", "content": suggest(prompt)}}]})
        self.reply(404, {"error": {"code": 404, "message": "Not found: " + url.path}})


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8765
    print("AI stand-in (Gemini/OpenRouter) on http://127.0.0.1:%d" % port, flush=True)
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
