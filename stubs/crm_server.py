#!/usr/bin/env python3
"""Stand-in for the company CRM server used by the Lormetia Medicos Android app, for local runs and tests.

HTTPS on 127.0.0.1 with a fresh self-signed certificate: the routes CrmApi calls, plus /stub/* control
routes for tests. Replies: {"ok": true, "data": ...} or {"ok": false, "error": "..."}. The seed file
holds the company, users and leads; the rest lives in memory.

    python3 stubs/crm_server.py --port PORT [--seed stubs/crm_seed.json] [--dir DIR]

Port 0 picks a free port. Once listening it prints: READY port=<port> cert=<abs path of cert.pem>
"""
import argparse, base64, email.policy, hashlib, hmac, json, os, re, secrets, ssl, subprocess
import tempfile, threading, time, traceback, uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

ROUTES = dict(line.split() for line in """/api/login/company company
/api/v1/auth/phone-login phone_login
/api/v1/auth/phone-login/status phone_login_status
/api/control/auth/login control_login
/api/control/auth/verify control_verify
/api/v1/auth/logout logout
/api/control/auth/logout logout
/api/v1/mobile/devices devices
/api/v1/mobile/device-token/refresh token_refresh
/api/mobile/device-token/revoke token_revoke
/api/v1/mobile/lead-phones lead_phones
/api/v1/mobile/calls/sync calls_sync
/api/v1/mobile/calls/pending-follow-ups follow_ups
/api/v1/mobile/dial-requests dial_requests
/api/mobile/recordings recording
/stub/approve-login stub_approve_login
/stub/approve-device stub_approve_device
/stub/dial stub_dial
/stub/follow-up-done stub_follow_up_done
/stub/state stub_state""".split("\n"))
DEVICE_GONE, EXPIRED = "Phone access ended. Reconnect this phone.", "Verification expired. Sign in again."

# In-memory state, guarded by lock; main() loads org, users and leads.
lock, org, users, leads = threading.Lock(), {}, {}, []
installations, challenges, mfa, sessions, records, device_tokens, dials, calls = ({} for _ in range(8))
revoked_sessions, revoked_device_tokens = [], []


class Fail(Exception):
    """Fail(status, error): an error reply."""


def check(cond, status, error):
    if not cond:
        raise Fail(status, error)


def e164(raw):
    phone = re.sub(r"[\s()-]", "", str(raw))
    phone = "+91" + phone if re.fullmatch(r"[6-9]\d{9}", phone) else phone
    return phone if re.fullmatch(r"\+[1-9]\d{7,14}", phone) else None


def same(a, b):
    return hmac.compare_digest(str(a).encode(), str(b).encode())


def totp(secret, t):
    digest = hmac.new(base64.b32decode(secret), int(t // 30).to_bytes(8, "big"), hashlib.sha1).digest()
    offset = digest[-1] & 15
    return "%06d" % ((int.from_bytes(digest[offset:offset + 4], "big") & 0x7FFFFFFF) % 1000000)


def issue(store, ttl, **fields):
    """(token, ISO expiry) of a new entry in store."""
    tok, exp = secrets.token_urlsafe(32), time.time() + ttl
    store[tok] = dict(fields, expiresAt=exp)
    return tok, time.strftime("%Y-%m-%dT%H:%M:%SZ", time.gmtime(exp))


def live(entry, error):
    check(entry and entry["expiresAt"] > time.time(), 401, error)
    return entry


def bearer(r, kind="team"):
    """(token, user) of a live Bearer session of this kind."""
    tok = r.headers.get("Authorization", "").removeprefix("Bearer ")
    check(live(sessions.get(tok), "Sign in again.")["kind"] == kind, 401, "Sign in again.")
    return tok, users[sessions[tok]["userId"]]


def device(r):
    """(token, entry, work phone record) of a live Device token."""
    tok = r.headers.get("Authorization", "").removeprefix("Device ")
    entry = live(device_tokens.get(tok), DEVICE_GONE)
    return tok, entry, records[entry["recordId"]]


def revoke(store, tok, revoked):
    store.pop(tok, None) and revoked.append(tok)


def rotate(record):
    for tok in [t for t, v in device_tokens.items() if v["recordId"] == record["id"]]:
        revoke(device_tokens, tok, revoked_device_tokens)
    tok, exp = issue(device_tokens, 30 * 86400, recordId=record["id"], userId=record["userId"])
    return {"token": tok, "expiresAt": exp}


def user_by_phone(phone):
    return next((u for u in users.values() if u["phone"] == e164(phone)), None)


def view(record):
    return {k: record[k] for k in ("id", "status", "linePhone")}


def assigned_leads(uid):
    return [lead for lead in leads if lead.get("assignedTo") == uid]


def login_outcome(user, inst, b, first=False):
    """A session if this phone is approved for the user, else a fresh challenge."""
    inst["sim"] = b.get("simAccountId") or inst["sim"]
    if user["id"] in inst["approvedUsers"]:
        tok, exp = issue(sessions, 12 * 3600, userId=user["id"], kind="team")
        return {"token": tok, "expiresAt": exp, "phoneVerified": True, "phoneDeviceId": inst["deviceId"],
                "user": {"id": user["id"], "phone": user["phone"], "role": user["role"],
                         "mustChangePassword": False, "leadScope": user.get("leadScope")},
                "company": org, "redirect": "/telecaller"}
    for old in [c for c, v in challenges.items() if v["deviceId"] == inst["deviceId"]]:
        del challenges[old]
    tok, exp = issue(challenges, 15 * 60, deviceId=inst["deviceId"], userId=user["id"])
    return {"approvalRequired": True, "challenge": tok, "expiresAt": exp, "phone": user["phone"],
            "deviceId": inst["deviceId"], "setupRequired": first or not inst["sim"],
            "userId": user["id"], "companyCode": org["companyCode"]}


def company(b, r):
    check(b.get("clientId") == org["clientId"], 404, "Unknown Client ID.")
    return org


def phone_login(b, r):
    user = user_by_phone(b.get("phone"))
    check(b.get("clientId") == org["clientId"] and user and user["role"] != "PLATFORM_ADMIN"
          and same(b.get("password"), user["password"]), 401, "Wrong phone or password.")
    first = b["deviceId"] not in installations
    inst = installations.setdefault(b["deviceId"], {
        "deviceId": b["deviceId"], "secret": b["installationSecret"], "approvedUsers": [], "sim": ""})
    check(same(b["installationSecret"], inst["secret"]), 401, "Phone not verified.")
    inst["userId"] = user["id"]
    return login_outcome(user, inst, b, first)


def phone_login_status(b, r):
    challenge = live(challenges.pop(b.get("challenge"), None), EXPIRED)
    inst = installations[challenge["deviceId"]]
    check(b.get("clientId") == org["clientId"] and same(b.get("installationSecret"), inst["secret"]), 401, EXPIRED)
    return login_outcome(users[challenge["userId"]], inst, b)


def control_login(b, r):
    user = user_by_phone(b.get("phone"))
    check(user and user["role"] == "PLATFORM_ADMIN" and same(b.get("password"), user["password"]),
          401, "Wrong phone or password.")
    csrf = secrets.token_urlsafe(32)
    tok, exp = issue(mfa, 5 * 60, csrf=csrf, userId=user["id"])
    return {"mfaRequired": True, "challenge": tok, "csrf": csrf, "expiresAt": exp}


def control_verify(b, r):
    check(same(b.get("csrf"), live(mfa.get(b.get("challenge")), EXPIRED)["csrf"]), 401, EXPIRED)
    user, code = users[mfa[b["challenge"]]["userId"]], b.get("code")
    if code in user.get("recoveryCodes", []):  # each recovery code works once
        user["recoveryCodes"].remove(code)
    else:
        check(any(same(code, totp(user["totpSecret"], time.time() + 30 * step)) for step in (-1, 0, 1)),
              401, "Wrong code.")
    del mfa[b["challenge"]]
    tok, exp = issue(sessions, 12 * 3600, userId=user["id"], kind="operator")
    return {"token": tok, "expiresAt": exp, "redirect": "/platform",
            "user": {"id": user["id"], "phone": user["phone"], "role": "PLATFORM_ADMIN"}}


def logout(b, r):
    revoke(sessions, bearer(r, "operator" if "/control/" in r.path else "team")[0], revoked_sessions)


def devices(b, r):
    uid = bearer(r)[1]["id"]
    if r.command == "GET":
        return [view(d) for d in records.values() if d["userId"] == uid]
    line = e164(b.get("linePhone"))
    check(line, 422, "Invalid linePhone.")
    record = next((d for d in records.values() if d["deviceId"] == b["deviceId"] and d["userId"] == uid), None)
    if not record:
        record = {"id": str(uuid.uuid4()), "deviceId": b["deviceId"], "userId": uid, "linePhone": line,
                  "secret": b["installationSecret"], "status": "PENDING"}
        records[record["id"]] = record
    return view(record)


def credential(b, r):
    record = records.get(r.path.split("/")[-2])
    check(record and record["userId"] == bearer(r)[1]["id"], 404, "Phone not found.")
    check(record["status"] == "APPROVED", 409, "Phone not approved yet.")
    check(same(b.get("installationSecret"), record["secret"]), 403, "Phone not verified.")
    return rotate(record)


def token_refresh(b, r):
    return rotate(device(r)[2])


def token_revoke(b, r):
    revoke(device_tokens, device(r)[0], revoked_device_tokens)


def lead_phones(b, r):
    return [{"phone": lead["phone"]} for lead in assigned_leads(device(r)[1]["userId"])]


def calls_sync(b, r):
    _, entry, record = device(r)
    check(len(b["calls"]) <= 100, 413, "At most 100 calls per request.")
    by_phone = {lead["phone"]: lead for lead in assigned_leads(entry["userId"])}
    results = []
    for c in b["calls"]:
        sid, lead = str(c.get("sourceId")), by_phone.get(e164(c.get("phone")))
        if (record["id"], sid) in calls:
            status = "duplicate"
        elif sid.isdigit() and lead and c.get("direction") in ("INCOMING", "OUTGOING", "MISSED"):
            status = "saved"
            calls[(record["id"], sid)] = dict(
                c, id=str(uuid.uuid4()), sourceId=sid, userId=entry["userId"], leadId=lead["id"], leadName=lead["name"],
                phone=lead["phone"], deviceRecordId=record["id"], followUpDone=False, recording=None)
        else:
            status = "rejected"
        results.append({"sourceId": sid, "status": status})
    count = [x["status"] for x in results].count
    return {"saved": count("saved"), "duplicates": count("duplicate"), "results": results}


def follow_ups(b, r):
    uid, keys = device(r)[1]["userId"], ("id", "userId", "leadName", "phone", "direction", "startedAt")
    return [{k: c.get(k) for k in keys} for c in calls.values() if c["userId"] == uid and not c["followUpDone"]]


def recording(b, r):
    record = device(r)[2]
    form = email.message_from_bytes(b"Content-Type: %s\r\n\r\n%s" % (r.headers["Content-Type"].encode(), r.raw),
                                    policy=email.policy.HTTP)
    parts = {p.get_param("name", header="content-disposition"): p for p in form.iter_parts()}
    call = calls.get((record["id"], parts["sourceId"].get_content().strip()))
    check(call, 404, "Call not found.")
    reply = {"callId": call["id"], "alreadyAttached": bool(call["recording"])}
    if not call["recording"]:
        audio = parts["recording"]
        data = audio.get_payload(decode=True)
        call["recording"] = {"sourceId": call["sourceId"], "name": audio.get_filename(),
                             "contentType": audio.get_content_type(), "size": len(data),
                             "sha256": hashlib.sha256(data).hexdigest()}
    return reply


def dial_requests(b, r):
    uid = bearer(r)[1]["id"]
    check(live(device_tokens.get(b.get("deviceToken")), DEVICE_GONE)["userId"] == uid, 401, DEVICE_GONE)
    if b.get("action") == "poll":
        q = next((q for q in dials.values() if q["userId"] == uid and q["status"] == "PENDING"), None)
        return {"requestId": q["id"]} if b.get("ready") is True and q else {}
    q = dials.get(b.get("requestId"))
    check(q and q["userId"] == uid, 404, "Call request not found.")
    if b.get("action") == "claim":
        check(q["status"] == "PENDING", 409, "Call request already taken.")
        q["status"] = "CLAIMED"
        return {"phone": q["phone"], "expiresAt": int((time.time() + 60) * 1000)}
    check(q["status"] == "CLAIMED" and b.get("result") in ("STARTED", "FAILED"), 409, "Not claimed.")
    q["status"] = b["result"]
    return {}


def stub_approve_login(b, r):
    inst = installations.get(b.get("deviceId"))
    check(inst, 404, "Unknown deviceId.")
    if inst["userId"] not in inst["approvedUsers"]:
        inst["approvedUsers"].append(inst["userId"])
    return {"approved": True}


def stub_approve_device(b, r):
    line = e164(b.get("linePhone"))
    hits = [d for d in records.values() if d["id"] == b.get("id") or (line and d["linePhone"] == line)]
    check(hits, 404, "No such work phone.")
    for d in hits:
        d["status"] = "APPROVED"
    return {"approved": [view(d) for d in hits]}


def stub_dial(b, r):
    user = users.get(b.get("userId")) or user_by_phone(b.get("userPhone"))
    phone = e164(b.get("leadPhone"))
    check(user and phone, 404, "Unknown user or leadPhone.")
    q = {"id": str(uuid.uuid4()), "userId": user["id"], "phone": phone, "status": "PENDING"}
    dials[q["id"]] = q
    return {"requestId": q["id"]}


def stub_follow_up_done(b, r):
    call = next((c for c in calls.values() if c["id"] == b.get("callId")), None)
    check(call, 404, "Call not found.")
    call["followUpDone"] = True
    return {"followUpDone": True}


def stub_state(b, r):
    saved = list(calls.values())
    return {"calls": saved, "recordings": [c["recording"] for c in saved if c["recording"]],
            "dialRequests": list(dials.values()), "devices": list(records.values()),
            "revokedDeviceTokens": revoked_device_tokens, "revokedSessions": revoked_sessions}


class Handler(BaseHTTPRequestHandler):
    def log_message(self, fmt, *args):
        pass

    def handle_request(self):
        path = self.path.split("?")[0]
        name = ROUTES.get(path) or re.fullmatch(r"/api/v1/mobile/devices/[\w-]+/credential", path) and "credential"
        try:
            check(name, 404, "Not found.")
            length = int(self.headers.get("Content-Length") or 0)
            self.raw = self.rfile.read(length)
            check(len(self.raw) == length, 400, "Incomplete body.")
            body = {} if name == "recording" else json.loads(self.raw or "{}")
            with lock:  # encode here: data may hold live state
                data = globals()[name](body, self)
                status, reply = 200, json.dumps({"ok": True} if data is None else {"ok": True, "data": data})
        except Fail as e:
            status, reply = e.args[0], json.dumps({"ok": False, "error": e.args[1]})
        except Exception:
            traceback.print_exc()
            status, reply = 500, '{"ok": false, "error": "Internal error."}'
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(reply.encode())))
        self.end_headers()
        self.wfile.write(reply.encode())

    do_GET = do_POST = handle_request


def main():
    ap = argparse.ArgumentParser()
    ap.add_argument("--port", type=int, required=True)
    ap.add_argument("--seed", default=os.path.join(os.path.dirname(__file__), "crm_seed.json"))
    ap.add_argument("--dir")  # where cert.pem and key.pem go
    a = ap.parse_args()
    with open(a.seed, encoding="utf-8") as f:
        seed = json.load(f)
    org.update(seed["company"])
    leads.extend(seed["leads"])
    users.update((u["id"], u) for u in seed["users"])
    out = os.path.abspath(a.dir or tempfile.mkdtemp())
    os.makedirs(out, exist_ok=True)
    cert, key = f"{out}/cert.pem", f"{out}/key.pem"
    subprocess.run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-subj", "/CN=localhost",
                    "-addext", "subjectAltName=DNS:localhost,IP:127.0.0.1", "-keyout", key, "-out", cert],
                   capture_output=True, check=True)
    ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    ctx.load_cert_chain(cert, key)
    server = ThreadingHTTPServer(("127.0.0.1", a.port), Handler)
    server.socket = ctx.wrap_socket(server.socket, server_side=True, do_handshake_on_connect=False)
    print(f"READY port={server.server_address[1]} cert={cert}", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
