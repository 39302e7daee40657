#!/usr/bin/env python3
# Stand-in for the model download hosts (not reachable here); see the docstring below.
"""Stand-in for the model download hosts (modelscope / hf-mirror / huggingface / GitHub releases),
which are not reachable here; the app's downloader accepts https only, so run it with --tls.
Python 3 standard library only.

Serves the files under --root as they are, with Range requests (200, 206 + Content-Range,
416 + "bytes */size"). Also:
  GET <file>.sha256   -> "<sha256 hex>  <file name>" computed from <file> (unless that file exists)
  GET <dir>.tar.bz2   -> <dir> packed as a bzip2 tar with <dir> as its single top directory
                         (built once, byte-stable, unless that file exists)
--cut-after N closes every response after N body bytes, so a client has to resume with Range.
--hold NAME keeps the responses for file NAME open after those N bytes until the client hangs up
(a stalled download).

Start: python3 server.py --root DIR --port 0 --tls CERT KEY   (the chosen port is printed first)
"""
import argparse
import hashlib
import io
import os
import re
import ssl
import sys
import tarfile
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import unquote, urlsplit

ARGS = None
ARCHIVES = {}
LOCK = threading.Lock()


def build_archive(folder):
    """A bzip2 tar of folder with fixed metadata, so every build gives the same bytes."""
    buf = io.BytesIO()
    top = os.path.basename(folder)
    with tarfile.open(fileobj=buf, mode="w:bz2") as tar:
        for dirpath, dirnames, filenames in os.walk(folder):
            dirnames.sort()
            rel_dir = os.path.relpath(dirpath, os.path.dirname(folder))
            for name in [None] + sorted(filenames):
                path = dirpath if name is None else os.path.join(dirpath, name)
                info = tar.gettarinfo(path, rel_dir if name is None else os.path.join(rel_dir, name))
                info.mtime, info.uid, info.gid, info.uname, info.gname = 0, 0, 0, "", ""
                if name is None:
                    tar.addfile(info)
                else:
                    with open(path, "rb") as f:
                        tar.addfile(info, f)
    return buf.getvalue()


def content_of(path):
    """The bytes served for path: the file itself, else a computed .sha256 or .tar.bz2."""
    if os.path.isfile(path):
        with open(path, "rb") as f:
            return f.read()
    if path.endswith(".sha256"):
        target = content_of(path[:-7])
        if target is not None:
            return ("%s  %s\n" % (hashlib.sha256(target).hexdigest(), os.path.basename(path[:-7]))).encode()
    if path.endswith(".tar.bz2") and os.path.isdir(path[:-8]):
        with LOCK:
            if path not in ARCHIVES:
                ARCHIVES[path] = build_archive(path[:-8])
            return ARCHIVES[path]
    return None


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, fmt, *args):
        if ARGS.verbose:
            sys.stderr.write("%s %s\n" % (self.address_string(), fmt % args))

    def resolve(self):
        rel = unquote(urlsplit(self.path).path).lstrip("/")
        path = os.path.realpath(os.path.join(ARGS.root, rel))
        if not (path + os.sep).startswith(os.path.realpath(ARGS.root) + os.sep):
            return None
        return content_of(path)

    def do_HEAD(self):
        self.do_GET()

    def do_GET(self):
        data = self.resolve()
        if data is None:
            self.send_response(404)
            self.send_header("Content-Length", "0")
            self.end_headers()
            return
        size = len(data)
        start, end, status = 0, size - 1, 200
        m = re.fullmatch(r"bytes=(\d+)-(\d*)", (self.headers.get("Range") or "").strip())
        if m:
            start = int(m.group(1))
            if m.group(2):
                end = min(int(m.group(2)), size - 1)
            if start >= size or start > end:
                self.send_response(416)
                self.send_header("Content-Range", "bytes */%d" % size)
                self.send_header("Content-Length", "0")
                self.end_headers()
                return
            status = 206
        body = data[start:end + 1]
        self.send_response(status)
        self.send_header("Content-Type", "application/octet-stream")
        self.send_header("Accept-Ranges", "bytes")
        self.send_header("Content-Length", str(len(body)))
        if status == 206:
            self.send_header("Content-Range", "bytes %d-%d/%d" % (start, end, size))
        self.end_headers()
        if self.command == "HEAD":
            return
        if ARGS.cut_after and len(body) > ARGS.cut_after:
            self.wfile.write(body[:ARGS.cut_after])
            self.wfile.flush()
            if os.path.basename(urlsplit(self.path).path) in ARGS.hold:
                try:
                    self.rfile.read(1)  # returns or fails once the client hangs up
                except OSError:
                    pass
            self.close_connection = True
            return
        self.wfile.write(body)


def main():
    global ARGS
    ap = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    ap.add_argument("--host", default="127.0.0.1")
    ap.add_argument("--port", type=int, default=0, help="0 picks a free port")
    ap.add_argument("--root", required=True, help="folder whose files are served")
    ap.add_argument("--tls", nargs=2, metavar=("CERT", "KEY"), help="serve https with this PEM cert and key")
    ap.add_argument("--cut-after", type=int, default=0, help="close each response after this many body bytes")
    ap.add_argument("--hold", action="append", default=[], metavar="NAME", help="with --cut-after, hold NAME open after the cut")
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
