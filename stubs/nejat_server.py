#!/usr/bin/env python3
"""Stand-in for the Nejat HQ server: a small in-memory replacement, not the real service.

It answers the calls that the app makes (admin and commander sign-in, unit and packet sync,
packet polling, the version manifest and APK downloads) and keeps everything in memory.

    python3 stubs/nejat_server.py --port 8080 --admin-password PASS --server-key KEY [--releases DIR]

The admin password and server key may come from NEJAT_ADMIN_PASSWORD and NEJAT_SERVER_KEY instead.
It listens on 127.0.0.1 only and prints "listening on http://127.0.0.1:PORT" once ready (--port 0
picks a free port). Files in --releases DIR are served under /releases/NAME.
"""
import argparse
import json
import os
import threading
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse


class State:
    def __init__(self, admin_password, server_key, releases):
        self.lock = threading.Lock()
        self.admin_password = admin_password
        self.server_key = server_key
        self.releases = releases
        self.commanders = {}  # phone -> {"password", "callSign", "cryptoKey"}
        self.units = []  # TacticalUnit objects, one per phone (or unitId when it has none)
        self.packets = []  # {"id", "raw_payload", ...}
        self.manifest = None


class Handler(BaseHTTPRequestHandler):
    state: State = None

    def log_message(self, *args):
        pass

    def reply(self, code, body, content_type="application/json; charset=utf-8"):
        data = body if isinstance(body, bytes) else (
            body.encode() if isinstance(body, str) else json.dumps(body, ensure_ascii=False).encode())
        self.send_response(code)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def body(self):
        raw = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        try:
            return json.loads(raw or b"{}")
        except ValueError:
            return None

    def do_GET(self):
        url = urlparse(self.path)
        s = self.state
        with s.lock:
            if url.path == "/api/sync":
                phone = parse_qs(url.query).get("phone", [""])[0].strip()
                units = s.units
                if phone in s.commanders:
                    units = [u for u in units if u.get("commanderPhone", "") == phone]
                return self.reply(200, units)
            if url.path == "/api/packets":
                return self.reply(200, [{"id": p["id"], "raw_payload": p["raw_payload"]} for p in s.packets])
            if url.path == "/api/update/manifest":
                return self.reply(200, s.manifest) if s.manifest else self.reply(404, {"error": "no manifest"})
        if url.path.startswith("/releases/") and s.releases:
            path = os.path.join(s.releases, os.path.basename(url.path))
            if os.path.isfile(path):
                with open(path, "rb") as f:
                    return self.reply(200, f.read(), "application/vnd.android.package-archive")
        self.reply(404, {"error": "not found"})

    def do_POST(self):
        path = urlparse(self.path).path
        req = self.body()
        s = self.state
        if not isinstance(req, dict):
            return self.reply(400, {"error": "bad json"})
        with s.lock:
            if path == "/api/admin/auth":
                ok = req.get("password") == s.admin_password
                return self.reply(200, {"ok": True}) if ok else self.reply(401, {"error": "wrong password"})
            if path == "/api/auth/commander":
                phone = str(req.get("phone", "")).strip()
                password = str(req.get("password", ""))
                if not phone or not password:
                    return self.reply(400, "شماره و رمز فرمانده لازم است", "text/plain; charset=utf-8")
                known = s.commanders.setdefault(phone, {
                    "password": password, "callSign": req.get("unitName", ""), "cryptoKey": req.get("cryptoKey", "")})
                if known["password"] != password:
                    return self.reply(401, "رمز فرمانده برای این شماره نادرست است", "text/plain; charset=utf-8")
                return self.reply(200, {
                    "isInitialized": True, "roleName": "COMMANDER", "callSign": known["callSign"],
                    "phoneNumber": phone, "tacticalCryptoKey": known["cryptoKey"]})
            if path == "/api/sync":
                if "payload" in req:
                    packet = dict(req, id=str(uuid.uuid4()), raw_payload=req["payload"])
                    s.packets.append(packet)
                    return self.reply(200, {"ok": True, "id": packet["id"]})
                if "unitId" in req and "roleName" in req:
                    key = req.get("phoneNumber") or req["unitId"]
                    s.units = [u for u in s.units if (u.get("phoneNumber") or u["unitId"]) != key] + [req]
                    return self.reply(200, {"ok": True, "unitId": req["unitId"]})
                return self.reply(400, {"error": "neither a unit nor a packet"})
            if path == "/api/update/manifest":
                if self.headers.get("X-Nejat-Server-Key") != s.server_key:
                    return self.reply(401, {"error": "wrong server key"})
                s.manifest = req
                return self.reply(200, {"ok": True})
        self.reply(404, {"error": "not found"})

    def do_PUT(self):
        req = self.body()
        s = self.state
        if urlparse(self.path).path != "/api/admin/auth" or not isinstance(req, dict):
            return self.reply(404, {"error": "not found"})
        with s.lock:
            if req.get("oldPassword") != s.admin_password:
                return self.reply(401, "رمز فعلی ادمین نادرست است", "text/plain; charset=utf-8")
            if not req.get("newPassword"):
                return self.reply(400, "رمز جدید خالی است", "text/plain; charset=utf-8")
            s.admin_password = req["newPassword"]
        self.reply(200, "رمز ادمین تغییر کرد", "text/plain; charset=utf-8")


def main():
    p = argparse.ArgumentParser(description=__doc__, formatter_class=argparse.RawDescriptionHelpFormatter)
    p.add_argument("--port", type=int, default=8080)
    p.add_argument("--admin-password", default=os.environ.get("NEJAT_ADMIN_PASSWORD"))
    p.add_argument("--server-key", default=os.environ.get("NEJAT_SERVER_KEY"))
    p.add_argument("--releases", default=None)
    a = p.parse_args()
    if not a.admin_password or not a.server_key:
        p.error("an admin password and a server key are required")
    Handler.state = State(a.admin_password, a.server_key, a.releases)
    server = ThreadingHTTPServer(("127.0.0.1", a.port), Handler)
    print(f"listening on http://127.0.0.1:{server.server_address[1]}", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
