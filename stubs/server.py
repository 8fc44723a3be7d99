#!/usr/bin/env python3
"""Stand-in for the app's REST server (ApiInterface): device registration and reading uploads.

Usage: python3 stubs/server.py [PORT]   (default 8080, RetrofitClient's default setting)
Listens on 127.0.0.1 and keeps everything in memory.
"""
import json
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from threading import Lock

devices = {}  # uid -> {"name": ..., "email": ...}
readings = []
lock = Lock()


def register(body):
    name, email = body.get("name", ""), body.get("email", "")
    missing = [field for field, value in (("name", name), ("email", email)) if not value]
    if missing:
        return {"success": False, "message": "Missing " + " and ".join(missing), "uid": 0}
    uid = str(body.get("uid", ""))
    with lock:
        if not uid:
            uid = str(len(devices) + 1)
            message = "Device registered"
        elif uid in devices:
            message = "Device updated"
        else:
            return {"success": False, "message": "Unknown device " + uid, "uid": 0}
        devices[uid] = {"name": name, "email": email}
    return {"success": True, "message": message, "uid": int(uid)}


def data(body):
    uid = str(body.get("deviceId", ""))
    with lock:
        if uid not in devices:
            return {"success": False, "message": "Unknown device " + uid, "uid": 0}
        readings.append(body)
    print("reading", json.dumps(body, sort_keys=True), flush=True)
    return {"success": True, "message": "Data saved: " + str(body.get("status")), "uid": int(uid)}


ROUTES = {"/register": register, "/data": data}


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        route = ROUTES.get(self.path)
        if route is None:
            self.send_error(404)
            return
        try:
            body = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))))
        except ValueError:
            self.send_error(400, "Body is not JSON")
            return
        answer = json.dumps(route(body)).encode()
        self.send_response(200)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(answer)))
        self.end_headers()
        self.wfile.write(answer)


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8080
    print("listening on 127.0.0.1:%d" % port, flush=True)
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
