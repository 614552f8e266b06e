#!/usr/bin/env python3
"""Stand-in for the WordPress site's SMS plugin: its REST API under /wp-json/smss/v1.

The real site can't be had here. This small server does the plugin's work for the calls
the app makes (pair, pull, ack, delivery, inbox) and nothing else. It keeps its state in
memory, binds to loopback only, and prints one line for each call it takes.

    python3 stubs/site.py --port 8765 --code 123456 --config stubs/site.json

--config names a JSON file with the queue to send and the site's settings:
{"site": name, "lang": "sr"/"en", "config": {"interval", "delay", "batch", "quiet_to"},
 "queue": [{"phone", "message"}], and, when set, "paused", "quiet", "quiet_until",
 "notice", "app": {"code", "url", "name"}}. --code overrides the file's "code".
"""
import argparse, datetime, json, secrets, sys, threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

PREFIX = "/wp-json/smss/v1/"
OPTIONAL = ("paused", "quiet", "quiet_until", "notice", "app")


class Site:
    def __init__(self, settings, code):
        self.settings = settings
        self.code = code
        self.tokens = set()
        self.messages = [dict(id=i + 1, phone=m["phone"], message=m["message"], claim=None,
                              status="queued", sent_at=None)
                         for i, m in enumerate(settings.get("queue", []))]
        self.delivered = set()
        self.inbox = {}
        self.lock = threading.Lock()

    def stats(self):
        now = datetime.datetime.now()
        sent = [m["sent_at"] for m in self.messages if m["status"] == "sent"]
        return {"danas": sum(1 for t in sent if t.date() == now.date()),
                "mesec": sum(1 for t in sent if (t.year, t.month) == (now.year, now.month)),
                "godina": sum(1 for t in sent if t.year == now.year),
                "red": sum(1 for m in self.messages if m["status"] in ("queued", "claimed")),
                "primljeno": len(self.inbox),
                "isporuceno": len(self.delivered)}

    def answer(self, **extra):
        out = {"config": self.settings.get("config", {}), "stats": self.stats(),
               "site": self.settings.get("site", ""), "lang": self.settings.get("lang", "")}
        out.update({k: self.settings[k] for k in OPTIONAL if k in self.settings})
        out.update(extra)
        return out

    def pair(self, body):
        if str(body.get("code", "")) != self.code:
            return 403, {"code": "smss_bad_code", "message": "Wrong pairing code."}, "refused"
        token = secrets.token_hex(16)
        self.tokens.add(token)
        return 200, self.answer(token=token), "paired"

    def pull(self, query):
        limit = int(query.get("limit", ["10"])[0])
        out = []
        if not self.settings.get("paused") and not self.settings.get("quiet"):
            for m in self.messages:
                if len(out) >= limit:
                    break
                if m["status"] == "queued":
                    m["status"], m["claim"] = "claimed", secrets.token_hex(6)
                    out.append({k: m[k] for k in ("id", "phone", "message", "claim")})
        sim = "sim=%s sim_number=%s" % (query.get("sim", [""])[0], query.get("sim_number", [""])[0])
        return 200, self.answer(messages=out), "%d messages %s" % (len(out), sim)

    def ack(self, body):
        notes = []
        for r in body.get("results", []):
            m = next((m for m in self.messages if m["id"] == r.get("id")), None)
            if m is None or m["claim"] != r.get("claim"):
                notes.append("id=%s stale" % r.get("id"))
                continue
            m["status"] = "sent" if r.get("status") == "sent" else "failed"
            m["sent_at"] = datetime.datetime.now()
            notes.append("id=%s claim=%s status=%s code=%s" % (m["id"], m["claim"], m["status"], r.get("code", "")))
        if body.get("fatal"):
            notes.append("fatal=%s fatal_code=%s" % (body["fatal"], body.get("fatal_code", "")))
        return 200, self.answer(), "; ".join(notes)

    def delivery(self, body):
        notes = []
        for r in body.get("results", []):
            if r.get("status") == "delivered":
                self.delivered.add(r.get("id"))
            notes.append("id=%s part=%s status=%s" % (r.get("id"), r.get("part"), r.get("status")))
        return 200, self.answer(), "; ".join(notes)

    def take_inbox(self, body):
        refs = []
        for m in body.get("messages", []):
            if m.get("ref"):
                self.inbox[m["ref"]] = m
                refs.append(m["ref"])
        return 200, self.answer(refs=refs), "; ".join("ref=%s from=%s" % (m.get("ref"), m.get("phone"))
                                                   for m in body.get("messages", []))


def handler(site):
    class Handler(BaseHTTPRequestHandler):
        def do_GET(self):
            self.serve("GET")

        def do_POST(self):
            self.serve("POST")

        def serve(self, method):
            url = urlparse(self.path)
            name = url.path[len(PREFIX):] if url.path.startswith(PREFIX) else None
            length = int(self.headers.get("Content-Length") or 0)
            try:
                body = json.loads(self.rfile.read(length) or b"{}")
            except ValueError:
                body = {}
            routes = {("POST", "pair"): lambda: site.pair(body),
                      ("GET", "pull"): lambda: site.pull(parse_qs(url.query)),
                      ("POST", "ack"): lambda: site.ack(body),
                      ("POST", "delivery"): lambda: site.delivery(body),
                      ("POST", "inbox"): lambda: site.take_inbox(body)}
            route = routes.get((method, name))
            with site.lock:
                if route is None:
                    status, out, note = 404, {"code": "rest_no_route", "message": "No route."}, ""
                elif name != "pair" and self.headers.get("X-Device-Token") not in site.tokens:
                    status, out, note = 401, {"code": "smss_unpaired", "message": "This device is not paired."}, ""
                else:
                    status, out, note = route()
            print("%s %s %d %s" % (method, name or url.path, status, note), flush=True)
            data = json.dumps(out).encode()
            self.send_response(status)
            self.send_header("Content-Type", "application/json")
            self.send_header("Content-Length", str(len(data)))
            self.end_headers()
            self.wfile.write(data)

        def log_message(self, *args):
            pass
    return Handler


def main():
    ap = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    ap.add_argument("--port", type=int, default=8765, help="0 takes a free port")
    ap.add_argument("--code", help="pairing code")
    ap.add_argument("--config", help="JSON file with the queue and the site's settings")
    args = ap.parse_args()
    settings = {}
    if args.config:
        with open(args.config, encoding="utf-8") as f:
            settings = json.load(f)
    code = args.code or str(settings.get("code", ""))
    if not code:
        sys.exit("a pairing code is needed: --code or \"code\" in --config")
    server = ThreadingHTTPServer(("127.0.0.1", args.port), handler(Site(settings, code)))
    print("listening http://127.0.0.1:%d code=%s" % (server.server_address[1], code), flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
