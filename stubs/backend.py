#!/usr/bin/env python3
"""Stand-in for the backend function and the downloads site, which can't be reached here.

Serves, on 127.0.0.1 at the port it is given, what the app calls, computed from the files in
stubs/data/: the backend under /backend/ (each request must carry an apikey header) and the
downloads site under /downloads/. Point the app at it with -Dseldero.backend and
-Dseldero.downloads. Standard library only.
"""
import datetime
import hashlib
import json
import math
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from pathlib import Path
from urllib.parse import parse_qs, urlsplit

DATA = Path(__file__).resolve().parent / "data"
SPEEDS_KMH = {"car": 50.0, "bike": 15.0, "foot": 5.0}


def load(name):
    return json.loads((DATA / name).read_text(encoding="utf-8"))


def distance_km(lat1, lon1, lat2, lon2):
    """Great-circle distance on a sphere of the Earth's mean radius."""
    p1, p2 = math.radians(lat1), math.radians(lat2)
    a = (math.sin((p2 - p1) / 2) ** 2 +
         math.cos(p1) * math.cos(p2) * math.sin(math.radians(lon2 - lon1) / 2) ** 2)
    return 6371.0 * 2 * math.asin(math.sqrt(a))


class Handler(BaseHTTPRequestHandler):
    def answer(self, status, body, kind="application/json"):
        data = body if isinstance(body, bytes) else json.dumps(body).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def release(self):
        release = load("release.json")
        apk = (DATA / "latest.apk").read_bytes()
        return {"versionCode": release["versionCode"], "versionName": release["versionName"],
                "sha256": hashlib.sha256(apk).hexdigest(),
                "apkUrl": "http://127.0.0.1:%d/downloads/latest.apk" % self.server.server_port}

    def backend(self, name, query, body):
        if name == "health":
            return {"status": "ok"}
        if name == "source-controls":
            now = datetime.datetime.now(datetime.timezone.utc)
            return {"schemaVersion": 1, "checkedAt": now.strftime("%Y-%m-%dT%H:%M:%SZ"),
                    "sources": load("sources.json")}
        if name == "release":
            return self.release()
        if name == "coffee-deals":
            return {"deals": load("coffee-deals.json")}
        if name == "geocode":
            q, country = query["q"][0].lower(), query["country"][0].upper()
            return {"places": [p for p in load("places.json")
                               if q in p["name"].lower() and p["country"] == country]}
        if name == "route":
            mode = query["mode"][0]
            speed = SPEEDS_KMH[mode]  # an unknown mode is a bad request
            km = distance_km(*(float(query[k][0]) for k in ("fromLat", "fromLon", "toLat", "toLon")))
            return {"mode": mode, "distanceKm": round(km, 3),
                    "durationMinutes": round(km / speed * 60, 1)}
        if name == "nearby-shops" and body is not None:
            shops = []
            for shop in load("shops.json"):
                km = distance_km(body["lat"], body["lon"], shop["lat"], shop["lon"])
                if km <= body["radiusKm"]:
                    shops.append(dict(shop, distanceKm=round(km, 3)))
            return {"shops": sorted(shops, key=lambda shop: shop["distanceKm"])}
        return None

    def route(self, body=None):
        url = urlsplit(self.path)
        if url.path.startswith("/backend/"):
            if not self.headers.get("apikey"):
                return self.answer(401, {"error": "missing_apikey"})
            try:
                result = self.backend(url.path[len("/backend/"):], parse_qs(url.query), body)
            except (KeyError, ValueError, TypeError):
                return self.answer(400, {"error": "bad_request"})
            return self.answer(404, {"error": "not_found"}) if result is None else self.answer(200, result)
        if url.path == "/downloads/update.json":
            return self.answer(200, self.release())
        if url.path == "/downloads/latest.apk":
            return self.answer(200, (DATA / "latest.apk").read_bytes(),
                               "application/vnd.android.package-archive")
        self.answer(404, {"error": "not_found"})

    def do_GET(self):
        self.route()

    def do_POST(self):
        length = int(self.headers.get("Content-Length") or 0)
        try:
            body = json.loads(self.rfile.read(length) or b"null")
        except ValueError:
            return self.answer(400, {"error": "bad_request"})
        self.route(body)


if __name__ == "__main__":
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler)
    print("stand-in backend on http://127.0.0.1:%d/backend/ and /downloads/" % server.server_port,
          flush=True)
    server.serve_forever()
