#!/usr/bin/env python3
# Stand-in for the theme bazaar and app-update release hosts (not reachable here); see below.
"""Stand-in for the theme bazaar host and the app-update release host, which are not reachable
here. Python 3 standard library only.

Catalog: the manifests under --root (default: ./catalog next to this file), themes/*.json and
layouts/*.json. GET .../index.json (any path ending so, e.g. /bazaar/index.json, /index.json or
/bazaar_manifest_index.json) is built from them on each request: the first theme and the first
layout (by file name) are inlined, further themes are referenced by absolute "url", further
layouts by relative "path", each with the sha256 of the served file. Manifests are served at
.../themes/<file> and .../layouts/<file>.
Stats: GET /api/v1/bazaar/stats gives {"items":{id:{downloads,downloads7d,stars,updatedAt}}};
downloads are the seed counts in <root>/stats.json plus the downloads reported to
POST /api/v1/bazaar/download {"kind","itemId","hash"} while the server runs; updatedAt is the
manifest file's modification date.
Release: GET /repos/<owner>/<repo>/releases/latest or .../latest-release.json gives a release
JSON (tag_name, name, body, html_url, published_at, assets) for --release-tag.

Start: python3 server.py --port 0 [--tls CERT KEY]   (the chosen port is printed first)
"""
import argparse
import datetime
import hashlib
import json
import os
import ssl
import sys
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit

ARGS = None
LOCK = threading.Lock()
REPORTS = []  # (time, kind, item id, device hash)
STARTED = datetime.datetime.now(datetime.timezone.utc).replace(microsecond=0)


def manifests(kind):
    folder = os.path.join(ARGS.root, kind)
    out = []
    for name in sorted(os.listdir(folder)) if os.path.isdir(folder) else []:
        if not name.endswith(".json"):
            continue
        path = os.path.join(folder, name)
        with open(path, "rb") as f:
            raw = f.read()
        doc = json.loads(raw)
        out.append((name, raw, doc))
    return out


def seed_stats():
    path = os.path.join(ARGS.root, "stats.json")
    if not os.path.isfile(path):
        return {}
    with open(path, encoding="utf-8") as f:
        return {k.lower(): v for k, v in json.load(f).items()}


def stats_for(item_id, kind):
    seed = seed_stats().get(item_id.lower(), {})
    now = time.time()
    with LOCK:
        mine = [t for (t, k, i, _) in REPORTS if i == item_id.lower() and k == kind]
    path = None
    for name, _, doc in manifests(kind + "s"):
        if str(doc.get("id", "")).lower() == item_id.lower():
            path = os.path.join(ARGS.root, kind + "s", name)
    updated = ""
    if path:
        updated = datetime.datetime.fromtimestamp(os.path.getmtime(path), datetime.timezone.utc).strftime("%Y-%m-%d")
    return {
        "downloads": int(seed.get("downloads", 0)) + len(mine),
        "downloads7d": int(seed.get("downloads7d", 0)) + sum(1 for t in mine if now - t <= 7 * 86400),
        "stars": int(seed.get("stars", 0)),
        "updatedAt": updated,
    }


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, fmt, *args):
        if ARGS.verbose:
            sys.stderr.write("%s %s\n" % (self.address_string(), fmt % args))

    def origin(self):
        scheme = "https" if ARGS.tls else "http"
        return "%s://%s" % (scheme, self.headers.get("Host") or "127.0.0.1:%d" % self.server.server_address[1])

    def send_bytes(self, status, data, ctype="application/json; charset=utf-8"):
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(data)

    def send_json(self, status, obj):
        self.send_bytes(status, json.dumps(obj, ensure_ascii=False, indent=1).encode("utf-8"))

    def do_HEAD(self):
        self.do_GET()

    def do_GET(self):
        url = urlsplit(self.path)
        parts = [p for p in url.path.split("/") if p]
        if url.path.rstrip("/").endswith("/api/v1/bazaar/stats"):
            items = {}
            for kind in ("theme", "layout"):
                for _, _, doc in manifests(kind + "s"):
                    items[str(doc.get("id"))] = stats_for(str(doc.get("id")), kind)
            return self.send_json(200, {"items": items})
        if parts and parts[-1] in ("index.json", "bazaar_manifest_index.json"):
            base = self.origin() + "/" + "/".join(parts[:-1])
            return self.send_json(200, self.index(base.rstrip("/")))
        if len(parts) >= 2 and parts[-2] in ("themes", "layouts"):
            path = os.path.join(ARGS.root, parts[-2], os.path.basename(parts[-1]))
            if os.path.isfile(path):
                with open(path, "rb") as f:
                    return self.send_bytes(200, f.read())
        if (len(parts) >= 5 and parts[0] == "repos" and parts[-2:] == ["releases", "latest"]) or \
                (parts and parts[-1] == "latest-release.json"):
            return self.send_json(200, self.release())
        return self.send_json(404, {"message": "Not Found"})

    def do_POST(self):
        url = urlsplit(self.path)
        n = int(self.headers.get("Content-Length") or 0)
        raw = self.rfile.read(n) if n > 0 else b""
        if not url.path.rstrip("/").endswith("/api/v1/bazaar/download"):
            return self.send_json(404, {"message": "Not Found"})
        try:
            body = json.loads(raw or b"{}")
        except json.JSONDecodeError:
            return self.send_json(400, {"ok": False, "error": "invalid JSON"})
        kind = body.get("kind")
        item = str(body.get("itemId") or "").strip().lower()
        if kind not in ("theme", "layout") or not item:
            return self.send_json(400, {"ok": False, "error": "kind and itemId are required"})
        known = {str(doc.get("id", "")).lower() for _, _, doc in manifests(kind + "s")}
        if item not in known:
            return self.send_json(404, {"ok": False, "error": "unknown %s %s" % (kind, item)})
        with LOCK:
            REPORTS.append((time.time(), kind, item, str(body.get("hash") or "")))
        return self.send_json(200, {"ok": True, "downloads": stats_for(item, kind)["downloads"]})

    def index(self, base):
        out = {"themes": [], "layouts": []}
        for kind in ("theme", "layout"):
            for i, (name, raw, doc) in enumerate(manifests(kind + "s")):
                item_id = str(doc.get("id"))
                extra = dict(stats_for(item_id, kind), sha256=hashlib.sha256(raw).hexdigest(),
                             repo="local-catalog/" + kind + "s")
                if i == 0:
                    entry = dict(doc, **extra)
                elif kind == "theme":
                    entry = dict(extra, id=item_id, url="%s/themes/%s" % (base, name))
                else:
                    entry = dict(extra, id=item_id, path="layouts/" + name)
                out[kind + "s"].append(entry)
        return out

    def release(self):
        tag = ARGS.release_tag
        origin = self.origin()
        notes = "## %s\n\n" % tag
        if ARGS.release_notes:
            with open(ARGS.release_notes, encoding="utf-8") as f:
                notes = f.read()
        else:
            notes += "\n".join("- Catalog theme: %s" % doc.get("nameEn", doc.get("id"))
                               for _, _, doc in manifests("themes"))
        assets = []
        for suffix in ("", "-cnDirect"):
            name = "app-%s%s.apk" % (tag, suffix)
            assets.append({"name": name,
                           "browser_download_url": "%s/releases/download/%s/%s" % (origin, tag, name)})
        return {
            "tag_name": tag,
            "name": "Release %s" % tag,
            "body": notes,
            "html_url": "%s/releases/tag/%s" % (origin, tag),
            "published_at": STARTED.strftime("%Y-%m-%dT%H:%M:%SZ"),
            "assets": assets,
        }


def main():
    global ARGS
    ap = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    ap.add_argument("--host", default="127.0.0.1")
    ap.add_argument("--port", type=int, default=0, help="0 picks a free port")
    ap.add_argument("--root", default=os.path.join(os.path.dirname(os.path.abspath(__file__)), "catalog"))
    ap.add_argument("--tls", nargs=2, metavar=("CERT", "KEY"), help="serve https with this PEM cert and key")
    ap.add_argument("--release-tag", default="v4.0.0")
    ap.add_argument("--release-notes", help="file whose text becomes the release body")
    ap.add_argument("--verbose", action="store_true")
    ARGS = ap.parse_args()
    server = ThreadingHTTPServer((ARGS.host, ARGS.port), Handler)
    server.daemon_threads = True
    if ARGS.tls:
        ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
        ctx.load_cert_chain(ARGS.tls[0], ARGS.tls[1])
        server.socket = ctx.wrap_socket(server.socket, server_side=True)
    print(server.server_address[1], flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
