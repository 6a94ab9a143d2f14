#!/usr/bin/env python3
"""Stand-in for the company CRM server used by the Lormetia Medicos Android app, for local runs and tests.

Serves the routes CrmApi calls over HTTPS on 127.0.0.1 with a fresh self-signed certificate, plus
/stub/* control routes for tests. Replies use the envelope {"ok": true, "data": ...} or
{"ok": false, "error": "..."}. The seed file holds the company, users and leads; the rest is in memory.

    python3 stubs/crm_server.py --port PORT [--seed stubs/crm_seed.json] [--dir DIR]

Port 0 picks a free port. Once listening it prints one line: READY port=<port> cert=<abs path of cert.pem>
"""
import argparse, base64, hashlib, hmac, json, os, re, secrets, ssl, struct, subprocess, sys, tempfile
import threading, time, traceback, uuid
from datetime import datetime, timezone
from http.cookies import SimpleCookie
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

SESSION_TTL, DEVICE_TTL, LOGIN_TTL, MFA_TTL, CLAIM_TTL = 12 * 3600, 30 * 86400, 15 * 60, 5 * 60, 60
MAX_JSON, MAX_UPLOAD = 1 << 20, 25 * 1024 * 1024 + 64 * 1024
HOMES = {"/dashboard", "/telecaller", "/platform", "/change-password", "/"}
COOKIES = {"team": "lormetia_session", "operator": "talko_operator"}  # names the app's web view uses
ROUTES = {(m, p): n for m, p, n in (line.split() for line in """
POST /api/login/company company
POST /api/v1/auth/phone-login phone_login
POST /api/v1/auth/phone-login/status phone_login_status
POST /api/control/auth/login control_login
POST /api/control/auth/verify control_verify
POST /api/v1/auth/logout logout
POST /api/control/auth/logout control_logout
GET /api/v1/mobile/devices devices_list
POST /api/v1/mobile/devices devices_create
POST /api/v1/mobile/device-token/refresh token_refresh
POST /api/mobile/device-token/revoke token_revoke
GET /api/v1/mobile/lead-phones lead_phones
POST /api/v1/mobile/calls/sync calls_sync
GET /api/v1/mobile/calls/pending-follow-ups follow_ups
POST /api/v1/mobile/dial-requests dial_requests
POST /api/mobile/recordings recording
POST /stub/approve-login stub_approve_login
POST /stub/approve-device stub_approve_device
POST /stub/dial stub_dial
POST /stub/follow-up-done stub_follow_up_done
GET /stub/state stub_state""".strip().splitlines())}
CREDENTIAL = re.compile(r"/api/v1/mobile/devices/([A-Za-z0-9-]{1,64})/credential")


class Fail(Exception):
    def __init__(self, status, error):
        super().__init__(error)
        self.status, self.error = status, error


def check(cond, status, error):
    if not cond:
        raise Fail(status, error)


def iso(t):
    return datetime.fromtimestamp(t, timezone.utc).isoformat(timespec="milliseconds").replace("+00:00", "Z")


def is_instant(raw):
    try:
        return isinstance(raw, str) and raw.endswith("Z") and bool(datetime.fromisoformat(raw[:-1] + "+00:00"))
    except ValueError:
        return False


def phone_norm(raw):
    p = re.sub(r"[\s()-]", "", str(raw or ""))
    p = "+91" + p if re.fullmatch(r"[6-9]\d{9}", p) else p
    return p if re.fullmatch(r"\+[1-9]\d{7,14}", p) else None


def same(a, b):
    return isinstance(a, str) and isinstance(b, str) and hmac.compare_digest(a.encode(), b.encode())


def totp(secret, t, step=0):
    key = base64.b32decode(secret.upper() + "=" * (-len(secret) % 8))
    digest = hmac.new(key, struct.pack(">Q", int(t // 30) + step), hashlib.sha1).digest()
    off = digest[-1] & 15
    return "%06d" % ((struct.unpack(">I", digest[off:off + 4])[0] & 0x7FFFFFFF) % 1000000)


def text(body, key):
    v = body.get(key)
    return v if isinstance(v, str) else ""


def need(body, *keys):
    for k in keys:
        check(text(body, k).strip(), 400, f"Missing {k}.")
    return [body[k] for k in keys]


def parse_multipart(body, boundary):
    chunks, parts = body.split(b"--" + boundary), {}
    check(len(chunks) > 2 and chunks[-1].startswith(b"--"), 400, "Malformed multipart body.")
    for chunk in chunks[1:-1]:
        head, sep, data = chunk[2:-2].partition(b"\r\n\r\n")
        check(chunk.startswith(b"\r\n") and chunk.endswith(b"\r\n") and sep, 400, "Malformed multipart body.")
        headers = dict((k.strip().lower(), v.strip()) for k, _, v in
                       (line.partition(":") for line in head.decode("utf-8", "replace").split("\r\n")))
        disp = headers.get("content-disposition", "")
        name, fname = re.search(r'\bname="([^"]*)"', disp), re.search(r'\bfilename="([^"]*)"', disp)
        if name and fname:
            ctype = headers.get("content-type", "application/octet-stream").split(";")[0].strip().lower()
            parts[name.group(1)] = {"filename": fname.group(1), "type": ctype, "data": data}
        elif name:
            parts[name.group(1)] = data.decode("utf-8", "replace")
    return parts


class Crm:
    def __init__(self, seed):
        self.lock = threading.Lock()
        self.org, self.leads = seed["company"], seed["leads"]
        self.users = {u["id"]: dict(u) for u in seed["users"]}
        for u in self.users.values():
            u["recoveryCodes"] = [c.upper() for c in u.get("recoveryCodes", [])]
        self.installations, self.challenges, self.mfa, self.sessions = {}, {}, {}, {}
        self.devices, self.device_tokens, self.dials, self.phone_states = {}, {}, {}, {}
        self.calls, self.call_index, self.recordings = [], {}, []
        self.revoked_sessions, self.revoked_device_tokens = [], []

    def user_by_phone(self, phone):
        p = phone_norm(phone)
        return next((u for u in self.users.values() if p and u["phone"] == p), None)

    def client_ok(self, client_id):
        return isinstance(client_id, str) and client_id.strip().upper() == self.org["clientId"].upper()

    def bearer(self, r, kind="team"):
        s = self.sessions.get(r.auth("Bearer"))
        check(s and s["kind"] == kind and s["expiresAt"] > time.time(), 401, "Sign in again.")
        return r.auth("Bearer"), self.users[s["userId"]]

    def live_device_token(self, tok):
        v = self.device_tokens.get(tok)
        check(v and v["expiresAt"] > time.time(), 401, "Phone access ended. Reconnect this phone.")
        return v

    def device(self, r):
        v = self.live_device_token(r.auth("Device"))
        return r.auth("Device"), v, self.devices[v["recordId"]]

    def new_session(self, user, kind):
        tok, exp = secrets.token_urlsafe(32), time.time() + SESSION_TTL
        self.sessions[tok] = {"userId": user["id"], "kind": kind, "expiresAt": exp}
        return tok, iso(exp)

    def revoke_session(self, tok):
        self.sessions.pop(tok, None) and self.revoked_sessions.append(tok)

    def issue_device_token(self, d):
        tok, exp = secrets.token_urlsafe(32), time.time() + DEVICE_TTL
        self.device_tokens[tok] = {"recordId": d["id"], "userId": d["userId"], "expiresAt": exp}
        return {"token": tok, "expiresAt": iso(exp)}

    def revoke_device_token(self, tok):
        self.device_tokens.pop(tok, None) and self.revoked_device_tokens.append(tok)

    def session_reply(self, user, inst):
        tok, exp = self.new_session(user, "team")
        return {"token": tok, "expiresAt": exp, "phoneVerified": True, "phoneDeviceId": inst["deviceId"],
                "user": {"id": user["id"], "phone": user["phone"], "role": user["role"],
                         "mustChangePassword": False, "leadScope": user.get("leadScope", "OWN")},
                "company": {k: self.org[k] for k in ("clientId", "companyCode", "name")}, "redirect": "/telecaller"}

    def approval_reply(self, user, inst, setup):
        self.challenges = {c: v for c, v in self.challenges.items() if v["deviceId"] != inst["deviceId"]}
        ch, exp = secrets.token_urlsafe(32), time.time() + LOGIN_TTL
        self.challenges[ch] = {"deviceId": inst["deviceId"], "userId": user["id"], "expiresAt": exp}
        return {"approvalRequired": True, "challenge": ch, "expiresAt": iso(exp), "phone": user["phone"],
                "deviceId": inst["deviceId"], "setupRequired": setup, "userId": user["id"],
                "companyCode": self.org["companyCode"]}

    def login_outcome(self, user, inst, body, first=False):
        if text(body, "simAccountId").strip():
            inst["simAccountId"], inst["simLabel"] = body["simAccountId"], text(body, "simLabel")
        inst["label"] = text(body, "label") or inst["label"]
        if user["id"] in inst["approvedUsers"]:
            return self.session_reply(user, inst)
        return self.approval_reply(user, inst, first or not inst["simAccountId"])

    @staticmethod
    def record_view(d):
        return {"id": d["id"], "status": d["status"], "linePhone": d["linePhone"]}

    def company(self, r):
        check(self.client_ok(r.json.get("clientId")), 404, "Unknown Client ID.")
        return {"clientId": self.org["clientId"], "name": self.org["name"]}

    def phone_login(self, r):
        b, user = r.json, self.user_by_phone(r.json.get("phone"))
        check(self.client_ok(b.get("clientId")) and user and user["role"] != "PLATFORM_ADMIN"
              and same(b.get("password"), user["password"]), 401, "Wrong phone or password.")
        device_id, secret = need(b, "deviceId", "installationSecret")
        inst = self.installations.setdefault(device_id, {
            "deviceId": device_id, "installationSecret": secret, "userId": user["id"], "approvedUsers": [],
            "label": "", "simAccountId": "", "simLabel": "", "logins": 0})
        check(same(secret, inst["installationSecret"]), 401, "This phone could not be verified. Sign in again.")
        inst["userId"], inst["logins"] = user["id"], inst["logins"] + 1
        return self.login_outcome(user, inst, b, inst["logins"] == 1)

    def phone_login_status(self, r):
        b = r.json
        ch = self.challenges.pop(text(b, "challenge"), None)
        inst = ch and self.installations[ch["deviceId"]]
        check(ch and ch["expiresAt"] > time.time() and self.client_ok(b.get("clientId"))
              and same(b.get("installationSecret"), inst["installationSecret"]),
              401, "Phone verification expired. Sign in again.")
        return self.login_outcome(self.users[ch["userId"]], inst, b)

    def control_login(self, r):
        b, user = r.json, self.user_by_phone(r.json.get("phone"))
        check(user and user["role"] == "PLATFORM_ADMIN" and same(b.get("password"), user["password"]),
              401, "Wrong phone or password.")
        check(b.get("supportsOperatorMfa") is True, 400, "Update the app to complete the security check.")
        ch, csrf, exp = secrets.token_urlsafe(32), secrets.token_urlsafe(32), time.time() + MFA_TTL
        self.mfa[ch] = {"csrf": csrf, "userId": user["id"], "expiresAt": exp}
        return {"mfaRequired": True, "challenge": ch, "csrf": csrf, "expiresAt": iso(exp)}

    def control_verify(self, r):
        b, ch = r.json, text(r.json, "challenge")
        m = self.mfa.get(ch)
        check(m and m["expiresAt"] > time.time() and same(b.get("csrf"), m["csrf"]),
              401, "The security check expired. Sign in again.")
        user, code = self.users[m["userId"]], str(b.get("code") or "").strip().upper()
        ok = re.fullmatch(r"\d{6}", code) and any(same(code, totp(user["totpSecret"], time.time(), s)) for s in (-1, 0, 1))
        if not ok and code in user["recoveryCodes"]:
            ok = user["recoveryCodes"].remove(code) or True
        check(ok, 401, "Wrong code.")
        del self.mfa[ch]
        tok, exp = self.new_session(user, "operator")
        return {"token": tok, "expiresAt": exp, "redirect": "/platform",
                "user": {"id": user["id"], "phone": user["phone"], "role": "PLATFORM_ADMIN"}}

    def logout(self, r):
        self.revoke_session(self.bearer(r, "team")[0])

    def control_logout(self, r):
        self.revoke_session(self.bearer(r, "operator")[0])

    def devices_list(self, r):
        uid = self.bearer(r)[1]["id"]
        return [self.record_view(d) for d in self.devices.values() if d["userId"] == uid]

    def devices_create(self, r):
        uid = self.bearer(r)[1]["id"]
        device_id, line, secret = need(r.json, "deviceId", "linePhone", "installationSecret")
        check(phone_norm(line), 422, "Enter a valid work phone number.")
        d = next((d for d in self.devices.values() if d["deviceId"] == device_id and d["userId"] == uid), None)
        if not d:
            d = {"id": str(uuid.uuid4()), "deviceId": device_id, "userId": uid, "linePhone": phone_norm(line),
                 "label": text(r.json, "label"), "installationSecret": secret, "status": "PENDING",
                 "createdAt": iso(time.time())}
            self.devices[d["id"]] = d
        return self.record_view(d)

    def credential(self, r):
        d = self.devices.get(r.arg)
        check(d and d["userId"] == self.bearer(r)[1]["id"], 404, "Phone not found.")
        check(d["status"] == "APPROVED", 409, "This phone is not approved yet.")
        check(same(r.json.get("installationSecret"), d["installationSecret"]), 403, "This phone could not be verified.")
        for tok in [t for t, v in self.device_tokens.items() if v["recordId"] == d["id"]]:
            self.revoke_device_token(tok)
        return self.issue_device_token(d)

    def token_refresh(self, r):
        tok, _, d = self.device(r)
        self.revoke_device_token(tok)
        return self.issue_device_token(d)

    def token_revoke(self, r):
        self.revoke_device_token(self.device(r)[0])

    def lead_phones(self, r):
        uid = self.device(r)[1]["userId"]
        return [{"phone": l["phone"], "leadId": l["id"], "name": l["name"]} for l in self.leads if l.get("assignedTo") == uid]

    def calls_sync(self, r):
        _, v, d = self.device(r)
        calls = r.json.get("calls")
        check(isinstance(calls, list), 400, "calls must be a list.")
        check(len(calls) <= 100, 413, "At most 100 calls per request.")
        leads = {l["phone"]: l for l in self.leads if l.get("assignedTo") == v["userId"]}
        results, count = [], {"saved": 0, "duplicate": 0, "rejected": 0}
        for c in calls:
            c = c if isinstance(c, dict) else {}
            sid, dur, lead = str(c.get("sourceId") or ""), c.get("durationSeconds"), leads.get(phone_norm(c.get("phone")))
            if (d["id"], sid) in self.call_index:
                status = "duplicate"
            elif not (re.fullmatch(r"\d{1,19}", sid) and lead and c.get("direction") in ("INCOMING", "OUTGOING", "MISSED")
                      and is_instant(c.get("startedAt")) and type(dur) is int and 0 <= dur <= 86400):
                status = "rejected"
            else:
                status, call = "saved", {
                    "id": str(uuid.uuid4()), "sourceId": sid, "userId": v["userId"], "leadId": lead["id"],
                    "leadName": lead["name"], "phone": lead["phone"], "direction": c["direction"],
                    "startedAt": c["startedAt"], "durationSeconds": dur, "deviceRecordId": d["id"],
                    "followUpDone": False, "recording": None}
                self.calls.append(call)
                self.call_index[(d["id"], sid)] = call
            count[status] += 1
            results.append({"sourceId": sid, "status": status})
        return {"saved": count["saved"], "duplicates": count["duplicate"], "results": results}

    def follow_ups(self, r):
        uid = self.device(r)[1]["userId"]
        keys = ("id", "leadId", "leadName", "phone", "direction", "startedAt", "userId")
        return [{k: c[k] for k in keys} for c in self.calls if c["userId"] == uid and not c["followUpDone"]]

    def recording(self, r):
        d, ctype = self.device(r)[2], r.headers.get("Content-Type", "")
        m = re.search(r'boundary="?([^";]+)"?', ctype)
        check(ctype.lower().startswith("multipart/form-data") and m, 400, "Expected multipart/form-data.")
        parts = parse_multipart(r.raw, m.group(1).encode())
        sid, rec = parts.get("sourceId"), parts.get("recording")
        check(isinstance(sid, str) and isinstance(rec, dict), 400, "sourceId and recording are required.")
        check(rec["type"].startswith("audio/"), 415, "Unsupported audio format.")
        check(rec["data"], 400, "The recording is empty.")
        call = self.call_index.get((d["id"], sid.strip()))
        check(call, 404, "Call not found.")
        reply = {"callId": call["id"], "sourceId": call["sourceId"], "attached": not call["recording"],
                 "alreadyAttached": bool(call["recording"])}
        if not call["recording"]:
            call["recording"] = {"callId": call["id"], "sourceId": call["sourceId"], "deviceRecordId": d["id"],
                                 "name": rec["filename"], "contentType": rec["type"], "size": len(rec["data"]),
                                 "sha256": hashlib.sha256(rec["data"]).hexdigest(), "uploadedAt": iso(time.time())}
            self.recordings.append(call["recording"])
        return reply

    def dial_requests(self, r):
        uid, b = self.bearer(r)[1]["id"], r.json
        v = self.live_device_token(text(b, "deviceToken"))
        check(v["userId"] == uid, 401, "Phone access ended. Reconnect this phone.")
        action = b.get("action")
        if action == "poll":
            ready = b.get("ready") is True
            self.phone_states[uid] = {"userId": uid, "deviceRecordId": v["recordId"], "ready": ready,
                                      "reason": str(b.get("reason") or ""), "at": iso(time.time())}
            q = next((q for q in self.dials.values() if q["userId"] == uid and q["status"] == "PENDING"), None)
            return {"requestId": q["id"]} if ready and q else {}
        check(action in ("claim", "result"), 400, "Unknown action.")
        q = self.dials.get(text(b, "requestId"))
        check(q and q["userId"] == uid, 404, "Call request not found.")
        if action == "claim":
            check(q["status"] == "PENDING", 409, "This call request was already taken.")
            exp = int((time.time() + CLAIM_TTL) * 1000)
            q.update(status="CLAIMED", deviceRecordId=v["recordId"], claimExpiresAt=exp)
            return {"phone": q["phone"], "expiresAt": exp}
        check(b.get("result") in ("STARTED", "FAILED"), 400, "result must be STARTED or FAILED.")
        check(q["status"] == "CLAIMED", 409, "This call request is not claimed.")
        q.update(status=b["result"], result=b["result"], resultAt=iso(time.time()))
        return {}

    def stub_approve_login(self, r):
        inst = self.installations.get(text(r.json, "deviceId"))
        check(inst, 404, "Unknown deviceId.")
        if inst["userId"] not in inst["approvedUsers"]:
            inst["approvedUsers"].append(inst["userId"])
        return {"deviceId": inst["deviceId"], "userId": inst["userId"], "approved": True}

    def stub_approve_device(self, r):
        line = phone_norm(r.json.get("linePhone"))
        hits = [d for d in self.devices.values() if d["id"] == r.json.get("id") or (line and d["linePhone"] == line)]
        check(hits, 404, "No such work phone record.")
        for d in hits:
            d["status"] = "APPROVED"
        return {"approved": [self.record_view(d) for d in hits]}

    def stub_dial(self, r):
        b = r.json
        user = self.users.get(text(b, "userId")) if "userId" in b else self.user_by_phone(b.get("userPhone"))
        check(user and user["role"] != "PLATFORM_ADMIN", 404, "Unknown user.")
        check(phone_norm(b.get("leadPhone")), 422, "leadPhone must be an E.164 number.")
        q = {"id": str(uuid.uuid4()), "userId": user["id"], "phone": phone_norm(b["leadPhone"]),
             "status": "PENDING", "result": None, "createdAt": iso(time.time())}
        self.dials[q["id"]] = q
        return {"requestId": q["id"]}

    def stub_follow_up_done(self, r):
        call = next((c for c in self.calls if c["id"] == r.json.get("callId")), None)
        check(call, 404, "Call not found.")
        call["followUpDone"] = True
        return {"callId": call["id"], "followUpDone": True}

    def stub_state(self, r):
        return {"calls": self.calls, "recordings": self.recordings, "dialRequests": list(self.dials.values()),
                "devices": list(self.devices.values()), "installations": list(self.installations.values()),
                "revokedDeviceTokens": self.revoked_device_tokens, "revokedSessions": self.revoked_sessions,
                "phoneStates": list(self.phone_states.values())}


class Handler(BaseHTTPRequestHandler):
    crm, timeout, server_version = None, 60, "CrmStandIn/1.0"

    def log_message(self, fmt, *args):
        pass

    def do_GET(self):
        self.dispatch("GET")

    def do_POST(self):
        self.dispatch("POST")

    def auth(self, scheme):
        value = self.headers.get("Authorization", "")
        return value[len(scheme) + 1:].strip() if value.startswith(scheme + " ") else ""

    def send(self, status, body, ctype="application/json; charset=utf-8", extra=()):
        self.send_response(status)
        for k, v in [("Content-Type", ctype), ("Content-Length", str(len(body))), ("Cache-Control", "no-store"), *extra]:
            self.send_header(k, v)
        self.end_headers()
        self.wfile.write(body)

    def read_body(self, limit):
        check("chunked" not in self.headers.get("Transfer-Encoding", "").lower(), 411, "Content-Length is required.")
        length = self.headers.get("Content-Length", "0")
        check(length.isdigit(), 400, "Bad Content-Length.")
        check(int(length) <= limit, 413, "Request body too large.")
        return self.rfile.read(int(length))

    def web(self, method, path):
        kind = "operator" if path in ("/platform", "/control/logout") else "team"
        cookie = SimpleCookie(self.headers.get("Cookie", "")).get(COOKIES[kind])
        if method == "POST":
            self.read_body(MAX_JSON)
            with self.crm.lock:
                if cookie and self.crm.sessions.get(cookie.value, {}).get("kind") == kind:
                    self.crm.revoke_session(cookie.value)
            gone = f"{COOKIES[kind]}=; Path=/; Max-Age=0; Secure; HttpOnly; SameSite=Lax"
            return self.send(303, b"", "text/plain", [("Location", "/"), ("Set-Cookie", gone)])
        action = "/control/logout" if kind == "operator" else "/logout"
        form = "" if path == "/" else f'<form method="post" action="{action}"><button>Sign out</button></form>'
        html = f"<!doctype html><html><head><meta charset=\"utf-8\"><title>CRM {path}</title></head><body>{form}</body></html>"
        self.send(200, html.encode(), "text/html; charset=utf-8")

    def dispatch(self, method):
        path = self.path.split("?", 1)[0]
        try:
            if method == "GET" and path in HOMES or method == "POST" and path in ("/logout", "/control/logout"):
                return self.web(method, path)
            name, self.arg, m = ROUTES.get((method, path)), None, CREDENTIAL.fullmatch(path)
            if m and method == "POST":
                name, self.arg = "credential", m.group(1)
            check(name, 404, "Not found.")
            self.raw = self.read_body(MAX_UPLOAD if name == "recording" else MAX_JSON) if method == "POST" else b""
            try:
                self.json = json.loads(self.raw) if name != "recording" and self.raw.strip() else {}
            except ValueError:
                raise Fail(400, "Bad JSON.")
            check(isinstance(self.json, dict), 400, "Expected a JSON object.")
            with self.crm.lock:
                data = getattr(self.crm, name)(self)
                body = json.dumps({"ok": True} if data is None else {"ok": True, "data": data})
            self.send(200, body.encode())
        except Fail as e:
            self.send(e.status, json.dumps({"ok": False, "error": e.error}).encode())
        except Exception:
            traceback.print_exc(file=sys.stderr)
            self.send(500, b'{"ok": false, "error": "Internal error."}')


class Server(ThreadingHTTPServer):
    daemon_threads = True

    def handle_error(self, request, client_address):  # failed TLS handshakes etc.: one line, no traceback
        print(f"connection error: {sys.exc_info()[1]!r}", file=sys.stderr)


def main():
    ap = argparse.ArgumentParser(description="Stand-in CRM server for local runs and tests.")
    ap.add_argument("--port", type=int, required=True, help="port on 127.0.0.1; 0 picks a free one")
    ap.add_argument("--seed", default=os.path.join(os.path.dirname(os.path.abspath(__file__)), "crm_seed.json"))
    ap.add_argument("--dir", help="where cert.pem and key.pem go (default: a new temp dir)")
    a = ap.parse_args()
    with open(a.seed, encoding="utf-8") as f:
        Handler.crm = Crm(json.load(f))
    out = os.path.abspath(a.dir) if a.dir else tempfile.mkdtemp(prefix="crm-stand-in-")
    os.makedirs(out, exist_ok=True)
    cert, key = os.path.join(out, "cert.pem"), os.path.join(out, "key.pem")
    made = subprocess.run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "2",
                           "-subj", "/CN=localhost", "-addext", "subjectAltName=DNS:localhost,IP:127.0.0.1",
                           "-keyout", key, "-out", cert], capture_output=True, text=True)
    if made.returncode:
        sys.exit("openssl failed: " + made.stderr)
    ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    ctx.load_cert_chain(cert, key)
    srv = Server(("127.0.0.1", a.port), Handler)
    srv.socket = ctx.wrap_socket(srv.socket, server_side=True, do_handshake_on_connect=False)
    print(f"READY port={srv.server_address[1]} cert={cert}", flush=True)
    try:
        srv.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
