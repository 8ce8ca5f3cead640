#!/usr/bin/env python3
"""Stand-in for the VPN backend, Python 3 standard library only.

Users and their notifications come from api_data.json beside this file (or --data). Passwords are
checked; a login issues tokens that later calls must present as "Authorization: Bearer ...";
tokens live in memory, so a restart forgets them. Each account's VLESS link is built from the
user's id and --vless-host/--vless-port. Updates: the newest file named
vless-client-<version>-<platform>-<arch>.<ext> in --releases, newer than the asked version.

  python3 api_server.py [--port 8080] [--data FILE] [--releases DIR] [--vless-host H] [--vless-port P]
"""
import argparse
import hashlib
import hmac
import json
import os
import re
import secrets
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, quote, urlsplit

RELEASE_NAME = re.compile(r"^vless-client-(\d+(?:\.\d+)*)-([a-z]+)-([A-Za-z0-9_]+)\.\w+$")

args = None
users = {}
tokens = {}  # access token -> email


def version_key(version):
    return tuple(int(part) for part in re.findall(r"\d+", version))


def sha256_of(path):
    digest = hashlib.sha256()
    with open(path, "rb") as f:
        for chunk in iter(lambda: f.read(65536), b""):
            digest.update(chunk)
    return digest.hexdigest()


def newest_release(platform, arch, version):
    if not args.releases or not os.path.isdir(args.releases):
        return None
    best = None
    for name in os.listdir(args.releases):
        match = RELEASE_NAME.match(name)
        if not match or match.group(2) != platform or match.group(3) != arch:
            continue
        if version_key(match.group(1)) > version_key(version) and (best is None or version_key(match.group(1)) > version_key(best[0])):
            best = (match.group(1), name)
    return best


class Handler(BaseHTTPRequestHandler):
    def send_json(self, code, payload):
        body = json.dumps(payload, ensure_ascii=False).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def current_user(self):
        header = self.headers.get("Authorization", "")
        email = tokens.get(header[7:]) if header.startswith("Bearer ") else None
        if email is None:
            self.send_json(401, {"error": "Сессия недействительна, войдите снова"})
        return users.get(email) if email else None

    def do_POST(self):
        if urlsplit(self.path).path != "/api/auth/login":
            return self.send_json(404, {"error": "Not found"})
        try:
            body = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"{}")
        except ValueError:
            return self.send_json(400, {"error": "Некорректный запрос"})
        email, password = str(body.get("email", "")).strip().lower(), str(body.get("password", ""))
        if not email or not password:
            return self.send_json(400, {"error": "Введите email и пароль"})
        user = users.get(email)
        if user is None or not hmac.compare_digest(user["password"].encode(), password.encode()):
            return self.send_json(401, {"error": "Неверный email или пароль"})
        access, refresh = secrets.token_urlsafe(32), secrets.token_urlsafe(32)
        tokens[access] = email
        self.log_message("login %s from device %r (%s)", email, body.get("deviceName"), body.get("platform"))
        self.send_json(200, {"accessToken": access, "refreshToken": refresh})

    def do_GET(self):
        url = urlsplit(self.path)
        if url.path.startswith("/downloads/"):
            return self.send_download(os.path.basename(url.path))
        routes = {"/api/account": self.account, "/api/notifications": self.notifications,
                  "/api/updates/check": self.check_updates}
        if url.path not in routes:
            return self.send_json(404, {"error": "Not found"})
        user = self.current_user()
        if user:
            routes[url.path](user, {k: v[0] for k, v in parse_qs(url.query).items()})

    def account(self, user, _):
        name = "Сервер %s" % args.vless_host
        link = "vless://%s@%s:%d?type=tcp&security=none#%s" % (user["id"], args.vless_host, args.vless_port, quote(name))
        self.send_json(200, {"email": user["email"], "plan": user["plan"], "expiresAt": user["expiresAt"],
                             "servers": [{"name": name, "link": link}]})

    def notifications(self, user, _):
        self.send_json(200, user.get("notifications", []))

    def check_updates(self, _, query):
        release = newest_release(query.get("platform", ""), query.get("arch", ""), query.get("version", "0"))
        if release is None:
            return self.send_json(200, {"updateAvailable": False})
        version, name = release
        self.send_json(200, {"updateAvailable": True, "latestVersion": version,
                             "downloadUrl": "http://%s/downloads/%s" % (self.headers.get("Host"), quote(name)),
                             "sha256": sha256_of(os.path.join(args.releases, name))})

    def send_download(self, name):
        path = os.path.join(args.releases or "", name)
        if not args.releases or not os.path.isfile(path):
            return self.send_json(404, {"error": "Файл не найден"})
        self.send_response(200)
        self.send_header("Content-Type", "application/octet-stream")
        self.send_header("Content-Length", str(os.path.getsize(path)))
        self.end_headers()
        with open(path, "rb") as f:
            for chunk in iter(lambda: f.read(65536), b""):
                self.wfile.write(chunk)


def main():
    global args
    parser = argparse.ArgumentParser(description="VPN backend stand-in")
    parser.add_argument("--port", type=int, default=8080)
    parser.add_argument("--data", default=os.path.join(os.path.dirname(os.path.abspath(__file__)), "api_data.json"))
    parser.add_argument("--releases")
    parser.add_argument("--vless-host", default="127.0.0.1")
    parser.add_argument("--vless-port", type=int, default=443)
    args = parser.parse_args()
    with open(args.data, encoding="utf-8") as f:
        for user in json.load(f)["users"]:
            users[user["email"].lower()] = user
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print("API stand-in on http://127.0.0.1:%d with %d users" % (args.port, len(users)), flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
