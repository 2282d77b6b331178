#!/usr/bin/env python3
"""Stand-in for the PC server (not the real one, which is not part of this project).

It serves only what the app's jobs outside the offline demo need from a server: registration and
sign-in with hashed passwords kept in a JSON file, bearer tokens that it issues, revokes and lets
expire after --token-lifetime seconds, GET /api/me for a signed-in account, logout, the
local-reconnect proof exchange, and the beta update's description and file computed from --apk.

    python3 stubs/pc_server.py --port 8766 --data /tmp/pc-server.json [--token-lifetime 3600]
        [--apk FILE --apk-version-code N --apk-version-name NAME]
"""
import argparse
import hashlib
import hmac
import json
import os
import re
import secrets
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

LOGIN = re.compile(r"[a-z0-9][a-z0-9.@_+\-]{2,99}")
NONCE = re.compile(r"[0-9a-f]{32}")
BUILD_PATH = "/beta/build.json"
APK_PATH = "/beta/app.apk"


class ApiError(Exception):
    def __init__(self, status, detail):
        super().__init__(detail)
        self.status = status
        self.detail = detail


class Store:
    """Accounts and tokens, saved to one JSON file after every change."""

    def __init__(self, path, lifetime):
        self.path = path
        self.lifetime = lifetime
        self.lock = threading.Lock()
        if os.path.exists(path):
            with open(path, encoding="utf-8") as f:
                self.data = json.load(f)
        else:
            self.data = {"scope": secrets.token_hex(16), "next_id": 1, "accounts": {}, "tokens": {}}
            self.save()

    def save(self):
        tmp = self.path + ".tmp"
        with open(tmp, "w", encoding="utf-8") as f:
            json.dump(self.data, f)
        os.replace(tmp, self.path)

    def account(self, user_id):
        return next((a for a in self.data["accounts"].values() if a["id"] == user_id), None)

    def issue(self, account):
        token = secrets.token_urlsafe(32)
        digest = hashlib.sha256(token.encode()).hexdigest()
        self.data["tokens"][digest] = {"user_id": account["id"], "expires": time.time() + self.lifetime}
        account["current_token"] = digest
        self.save()
        return {"token": token, "user_id": account["id"], "local_scope": self.data["scope"]}

    def register(self, login, password):
        if login in self.data["accounts"]:
            raise ApiError(409, "이미 사용 중인 아이디예요.")
        salt = secrets.token_hex(16)
        account = {"id": self.data["next_id"], "login": login, "salt": salt, "hash": password_hash(password, salt)}
        self.data["next_id"] += 1
        self.data["accounts"][login] = account
        return self.issue(account)

    def login(self, login, password, expected_user_id):
        account = self.data["accounts"].get(login)
        if account is None or not hmac.compare_digest(password_hash(password, account["salt"]), account["hash"]):
            raise ApiError(401, "아이디와 비밀번호를 확인해 주세요.")
        if expected_user_id is not None and expected_user_id != account["id"]:
            raise ApiError(403, "기존에 사용한 계정으로 다시 로그인해 주세요.")
        return self.issue(account)

    def bearer(self, header):
        token = header[7:] if header and header.startswith("Bearer ") else ""
        digest = hashlib.sha256(token.encode()).hexdigest()
        entry = self.data["tokens"].get(digest)
        if entry is None or entry["expires"] < time.time():
            raise ApiError(401, "다시 로그인해 주세요.")
        return digest, self.account(entry["user_id"])

    def logout(self, header):
        digest, _ = self.bearer(header)
        del self.data["tokens"][digest]
        self.save()
        return {"ok": True}

    def reconnect(self, body):
        account = self.account(body.get("user_id"))
        nonce = str(body.get("nonce", ""))
        current = account and account.get("current_token")
        if not current or current not in self.data["tokens"] or not NONCE.fullmatch(nonce):
            raise ApiError(403, "기존 로그인을 확인할 수 없어요.")
        key = bytes.fromhex(current)
        if not hmac.compare_digest(proof(key, nonce, "client"), str(body.get("proof", ""))):
            raise ApiError(403, "기존 로그인을 확인할 수 없어요.")
        return {"proof": proof(key, nonce, "server")}


def password_hash(password, salt):
    return hashlib.pbkdf2_hmac("sha256", password.encode(), salt.encode(), 120_000).hex()


def proof(key, nonce, side):
    return hmac.new(key, f"meltetia/reconnect/{side}/{nonce}".encode(), hashlib.sha256).hexdigest()


def new_account(account):
    """The fields the app reads of an account that has not filled in its profile yet."""
    return {
        "id": account["id"], "login": account["login"], "verified": False, "approved": False,
        "suspended": False, "published": False, "phone_linked": False, "test_mode": False,
        "test_identity": False, "profile_merge_version": 1, "scores": {}, "photos": [],
        "profile": {
            "age": 0, "age_min": 19, "age_max": 99, "nickname": "", "gender": "", "seek_genders": [],
            "region": "", "seek_regions": [], "relationship": "", "smoking": "", "require_nonsmoker": False,
            "bio": "", "traits": [0] * 20, "values": {}, "important": [], "flexible": [],
            "trait_labels": [], "preferred_traits": [],
        },
    }


def credentials(body):
    login = str(body.get("login", "")).strip().lower()
    password = str(body.get("password", ""))
    if not LOGIN.fullmatch(login) or not 8 <= len(password) <= 128:
        raise ApiError(422, "아이디와 비밀번호를 확인해 주세요.")
    return login, password


def handler(store, apk):
    class Handler(BaseHTTPRequestHandler):
        def reply(self, status, payload, kind="application/json"):
            data = payload if isinstance(payload, bytes) else json.dumps(payload, ensure_ascii=False).encode()
            self.send_response(status)
            self.send_header("Content-Type", kind)
            self.send_header("Content-Length", str(len(data)))
            self.end_headers()
            self.wfile.write(data)

        def route(self, method):
            path = self.path.split("?", 1)[0]
            if method == "GET" and apk and path == BUILD_PATH:
                return self.reply(200, apk["build"])
            if method == "GET" and apk and path == APK_PATH:
                with open(apk["file"], "rb") as f:
                    return self.reply(200, f.read(), "application/vnd.android.package-archive")
            length = int(self.headers.get("Content-Length") or 0)
            raw = self.rfile.read(length) if length else b""
            try:
                body = json.loads(raw) if raw else {}
                with store.lock:
                    auth = self.headers.get("Authorization")
                    if method == "POST" and path == "/api/auth/register":
                        result = store.register(*credentials(body))
                    elif method == "POST" and path == "/api/auth/login":
                        expected = body.get("expected_user_id")
                        result = store.login(*credentials(body), expected)
                    elif method == "POST" and path == "/api/auth/logout":
                        result = store.logout(auth)
                    elif method == "POST" and path == "/api/auth/local-reconnect":
                        result = store.reconnect(body)
                    elif method == "GET" and path == "/api/me":
                        result = new_account(store.bearer(auth)[1])
                    else:
                        store.bearer(auth)
                        raise ApiError(404, "이 PC 서버에는 없는 기능이에요.")
                self.reply(200, result)
            except ApiError as error:
                self.reply(error.status, {"detail": error.detail})
            except (ValueError, AttributeError):
                self.reply(400, {"detail": "요청을 읽을 수 없어요."})

        def do_GET(self):
            self.route("GET")

        def do_POST(self):
            self.route("POST")

        def do_PUT(self):
            self.route("PUT")

        def do_DELETE(self):
            self.route("DELETE")

    return Handler


def main():
    parser = argparse.ArgumentParser(description="Stand-in for the app's PC server")
    parser.add_argument("--host", default="127.0.0.1")
    parser.add_argument("--port", type=int, default=8766)
    parser.add_argument("--data", default="pc-server.json", help="JSON file with the accounts and tokens")
    parser.add_argument("--token-lifetime", type=int, default=3600, help="seconds")
    parser.add_argument("--apk", help="the beta build's file")
    parser.add_argument("--apk-version-code", type=int, default=0)
    parser.add_argument("--apk-version-name", default="")
    args = parser.parse_args()
    apk = None
    if args.apk:
        with open(args.apk, "rb") as f:
            content = f.read()
        apk = {"file": args.apk, "build": {
            "version_code": args.apk_version_code, "version_name": args.apk_version_name,
            "sha256": hashlib.sha256(content).hexdigest(), "size_bytes": len(content),
        }}
    server = ThreadingHTTPServer((args.host, args.port), handler(Store(args.data, args.token_lifetime), apk))
    print(f"PC server stand-in on http://{args.host}:{args.port}", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
