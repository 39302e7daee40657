#!/usr/bin/env python3
# Stand-in for the cloud AI provider hosts (not reachable here); see the docstring below.
"""Stand-in for the cloud AI providers (OpenAI-compatible chat/STT/model list and Gemini
generateContent), whose hosts are not reachable here. Python 3 standard library only.

No language model runs here: a chat reply is computed from the request itself. The source text
is the last <tag>...</tag> block of the last user text (else its last non-empty line), or the
transcript of audio sent inline; it is tidied (whitespace collapsed, first letter capitalised,
closing punctuation added) and sent back, streamed word by word when asked. Audio is recognised
by Debian's pocketsphinx (pocketsphinx_continuous, en-us model); only WAV is accepted, other
formats get HTTP 415 (the app then resends WAV).

Start: python3 server.py --port 0    (the chosen port is printed on the first stdout line)
"""
import argparse
import array
import base64
import email.parser
import email.policy
import io
import json
import os
import re
import subprocess
import sys
import tempfile
import time
import wave
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

ARGS = None
TOKEN_RE = re.compile(r"\s*(?:[^\x00-\x7f]|[\x21-\x7e]+)")
TAG_BLOCK_RE = re.compile(r"<([A-Za-z0-9_\-]+)>(.*?)</\1>", re.S)


class BadAudio(Exception):
    pass


def transcribe_wav(data):
    """Recognises a WAV with pocketsphinx after turning it into 16 kHz mono PCM16."""
    if data[:4] != b"RIFF" or data[8:12] != b"WAVE":
        raise BadAudio("unsupported audio format: only WAV is accepted")
    try:
        with wave.open(io.BytesIO(data)) as w:
            channels, width, rate = w.getnchannels(), w.getsampwidth(), w.getframerate()
            frames = w.readframes(w.getnframes())
    except (wave.Error, EOFError) as e:
        raise BadAudio("invalid WAV: %s" % e)
    if width != 2:
        raise BadAudio("only 16-bit PCM WAV is accepted")
    pcm = array.array("h")
    pcm.frombytes(frames[: len(frames) // 2 * 2])
    if sys.byteorder == "big":
        pcm.byteswap()
    if channels > 1:
        pcm = array.array("h", (sum(pcm[i:i + channels]) // channels for i in range(0, len(pcm) - channels + 1, channels)))
    if rate != 16000 and rate > 0 and len(pcm) > 0:
        n = max(1, len(pcm) * 16000 // rate)
        step = rate / 16000.0
        last = len(pcm) - 1
        out = array.array("h", bytes(2 * n))
        for i in range(n):
            pos = i * step
            j = min(int(pos), last)
            k = min(j + 1, last)
            f = pos - j
            out[i] = int(pcm[j] * (1 - f) + pcm[k] * f)
        pcm = out
    if len(pcm) == 0:
        return ""
    fd, path = tempfile.mkstemp(suffix=".wav")
    os.close(fd)
    try:
        with wave.open(path, "wb") as o:
            o.setnchannels(1)
            o.setsampwidth(2)
            o.setframerate(16000)
            o.writeframes(pcm.tobytes() if sys.byteorder == "little" else _swapped(pcm))
        res = subprocess.run(
            [os.environ.get("POCKETSPHINX_BIN", "pocketsphinx_continuous"), "-infile", path, "-logfn", "/dev/null"],
            stdout=subprocess.PIPE, stderr=subprocess.DEVNULL, check=True)
        lines = [l.strip() for l in res.stdout.decode("utf-8", "replace").splitlines()]
        return " ".join(l for l in lines if l)
    finally:
        os.unlink(path)


def _swapped(pcm):
    c = array.array("h", pcm)
    c.byteswap()
    return c.tobytes()


def pick_source(text):
    blocks = TAG_BLOCK_RE.findall(text or "")
    if blocks:
        return blocks[-1][1]
    lines = [l for l in (text or "").splitlines() if l.strip()]
    return lines[-1] if lines else ""


def tidy(text):
    s = " ".join(text.split())
    if not s:
        return s
    s = s[0].upper() + s[1:]
    last = s[-1]
    if last.isascii() and last.isalnum():
        s += "."
    elif not last.isascii() and last not in "。！？!?.…":
        s += "。"
    return s


def pieces_of(text, limit=None):
    pieces = TOKEN_RE.findall(text)
    if limit is not None and limit > 0:
        pieces = pieces[:limit]
    return pieces


def count_tokens(text):
    return len(TOKEN_RE.findall(text or ""))


def error_json(message, code=None):
    body = {"error": {"message": message}}
    if code is not None:
        body["error"]["code"] = code
    return body


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, fmt, *args):
        if ARGS.verbose:
            sys.stderr.write("%s %s\n" % (self.address_string(), fmt % args))

    # ---- plumbing ----
    def send_json(self, status, obj):
        data = json.dumps(obj, ensure_ascii=False).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def send_text(self, status, text):
        data = text.encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "text/plain; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def start_sse(self):
        self.send_response(200)
        self.send_header("Content-Type", "text/event-stream")
        self.send_header("Cache-Control", "no-cache")
        self.send_header("Connection", "close")
        self.end_headers()
        self.close_connection = True

    def sse(self, obj):
        payload = obj if isinstance(obj, str) else json.dumps(obj, ensure_ascii=False)
        self.wfile.write(("data: %s\n\n" % payload).encode("utf-8"))
        self.wfile.flush()
        time.sleep(ARGS.delay_ms / 1000.0)

    def body(self):
        n = int(self.headers.get("Content-Length") or 0)
        return self.rfile.read(n) if n > 0 else b""

    def authorised(self, query):
        if not ARGS.api_key:
            return True
        bearer = (self.headers.get("Authorization") or "").removeprefix("Bearer ").strip()
        google = (self.headers.get("x-goog-api-key") or "").strip()
        key = query.get("key", [""])[0]
        # The app may glue "&key=K" onto the path without a "?".
        path_key = self.path.rsplit("key=", 1)[1].split("&")[0] if "key=" in self.path else ""
        return ARGS.api_key in (bearer, google, key, path_key)

    # ---- routing ----
    def do_GET(self):
        url = urlsplit(self.path)
        query = parse_qs(url.query)
        path = url.path.rstrip("/")
        if not self.authorised(query):
            return self.send_json(401, error_json("invalid api key", 401))
        if path.endswith("/api/tags"):
            return self.send_json(200, {"models": [{"name": m, "model": m} for m in ARGS.models]})
        if path.endswith("/models"):
            if "key" in query or self.headers.get("x-goog-api-key"):
                return self.send_json(200, {"models": [{
                    "name": "models/" + m, "displayName": m,
                    "supportedGenerationMethods": ["generateContent", "streamGenerateContent"],
                } for m in ARGS.models]})
            return self.send_json(200, {"object": "list", "data": [
                {"id": m, "object": "model", "owned_by": "local-stand-in"} for m in ARGS.models]})
        return self.send_json(404, error_json("not found: " + url.path, 404))

    def do_HEAD(self):
        self.send_response(200)
        self.send_header("Content-Length", "0")
        self.end_headers()

    def do_POST(self):
        url = urlsplit(self.path)
        query = parse_qs(url.query)
        raw = self.body()
        if not self.authorised(query):
            return self.send_json(401, error_json("invalid api key", 401))
        path = url.path.rstrip("/")
        try:
            if path.endswith("/chat/completions"):
                return self.chat(json.loads(raw or b"{}"))
            if path.endswith("/audio/transcriptions") or path.endswith("/tools/asr"):
                return self.transcription(raw)
            if ":streamGenerateContent" in self.path:
                return self.gemini(json.loads(raw or b"{}"), stream=True, sse="alt=sse" in self.path)
            if ":generateContent" in self.path:
                return self.gemini(json.loads(raw or b"{}"), stream=False, sse=False)
        except json.JSONDecodeError as e:
            return self.send_json(400, error_json("invalid JSON body: %s" % e, 400))
        except BadAudio as e:
            return self.send_json(415, error_json(str(e), 415))
        except subprocess.CalledProcessError as e:
            return self.send_json(500, error_json("recognizer failed: %s" % e, 500))
        return self.send_json(404, error_json("not found: " + url.path, 404))

    # ---- OpenAI-compatible chat ----
    def chat(self, req):
        messages = req.get("messages")
        if not isinstance(messages, list) or not messages:
            return self.send_json(400, error_json("messages must be a non-empty array", 400))
        user = [m for m in messages if isinstance(m, dict) and m.get("role") == "user"]
        last = user[-1] if user else messages[-1]
        content = last.get("content")
        texts, audio_text = [], None
        if isinstance(content, str):
            texts.append(content)
        elif isinstance(content, list):
            for part in content:
                if not isinstance(part, dict):
                    continue
                if part.get("type") == "text":
                    texts.append(part.get("text") or "")
                elif part.get("type") == "input_audio":
                    audio = part.get("input_audio") or {}
                    if (audio.get("format") or "wav") != "wav":
                        raise BadAudio("unsupported audio format: %s" % audio.get("format"))
                    audio_text = transcribe_wav(base64.b64decode(audio.get("data") or ""))
        source = audio_text if audio_text is not None else pick_source("\n".join(texts))
        answer_pieces = pieces_of(tidy(source), req.get("max_tokens") or req.get("max_completion_tokens"))
        answer = "".join(answer_pieces)
        thinking = (req.get("enable_thinking") is True
                    or (req.get("thinking") or {}).get("type") == "enabled"
                    or req.get("reasoning_effort") in ("low", "medium", "high"))
        reasoning = "Tidying %d words." % len(source.split()) if thinking else ""
        prompt_tokens = sum(count_tokens(m.get("content") if isinstance(m.get("content"), str)
                                         else json.dumps(m.get("content"), ensure_ascii=False))
                            for m in messages if isinstance(m, dict))
        reasoning_tokens = count_tokens(reasoning)
        usage = {
            "prompt_tokens": prompt_tokens,
            "completion_tokens": len(answer_pieces) + reasoning_tokens,
            "total_tokens": prompt_tokens + len(answer_pieces) + reasoning_tokens,
            "prompt_tokens_details": {"cached_tokens": 0},
            "completion_tokens_details": {"reasoning_tokens": reasoning_tokens},
        }
        model = req.get("model") or ARGS.models[0]
        created = int(time.time())
        if not req.get("stream"):
            message = {"role": "assistant", "content": answer}
            if reasoning:
                message["reasoning_content"] = reasoning
            return self.send_json(200, {
                "id": "chatcmpl-%d" % time.time_ns(), "object": "chat.completion", "created": created,
                "model": model, "usage": usage,
                "choices": [{"index": 0, "message": message, "finish_reason": "stop"}],
            })
        base = {"id": "chatcmpl-%d" % time.time_ns(), "object": "chat.completion.chunk",
                "created": created, "model": model}
        self.start_sse()
        self.sse(dict(base, choices=[{"index": 0, "delta": {"role": "assistant", "content": ""}}]))
        for piece in pieces_of(reasoning):
            self.sse(dict(base, choices=[{"index": 0, "delta": {"reasoning_content": piece}}]))
        for piece in answer_pieces:
            self.sse(dict(base, choices=[{"index": 0, "delta": {"content": piece}}]))
        self.sse(dict(base, choices=[{"index": 0, "delta": {}, "finish_reason": "stop"}]))
        if (req.get("stream_options") or {}).get("include_usage"):
            self.sse(dict(base, choices=[], usage=usage))
        self.sse("[DONE]")

    # ---- OpenAI-style transcription (multipart) ----
    def transcription(self, raw):
        ctype = self.headers.get("Content-Type") or ""
        if not ctype.startswith("multipart/form-data"):
            return self.send_json(400, error_json("expected multipart/form-data", 400))
        msg = email.parser.BytesParser(policy=email.policy.HTTP).parsebytes(
            b"Content-Type: " + ctype.encode("latin-1") + b"\r\n\r\n" + raw)
        fields, audio, audio_type = {}, None, ""
        for part in msg.iter_parts():
            name = part.get_param("name", header="content-disposition")
            if name == "file":
                audio = part.get_payload(decode=True) or b""
                audio_type = part.get_content_type()
            elif name:
                fields[name] = part.get_content().strip() if part.get_content_maintype() == "text" \
                    else (part.get_payload(decode=True) or b"").decode("utf-8", "replace").strip()
        if audio is None:
            return self.send_json(400, error_json("missing file field", 400))
        if audio[:4] != b"RIFF":
            raise BadAudio("unsupported audio format: %s" % audio_type)
        text = transcribe_wav(audio)
        fmt = fields.get("response_format", "json")
        if fmt == "text":
            return self.send_text(200, text)
        if fmt == "verbose_json":
            return self.send_json(200, {"text": text, "language": fields.get("language") or "en"})
        return self.send_json(200, {"text": text})

    # ---- Gemini generateContent ----
    def gemini(self, req, stream, sse):
        contents = req.get("contents")
        if not isinstance(contents, list) or not contents:
            return self.send_json(400, {"error": {"code": 400, "message": "contents is required",
                                                  "status": "INVALID_ARGUMENT"}})
        user = [c for c in contents if isinstance(c, dict) and c.get("role", "user") == "user"]
        parts = (user[-1] if user else contents[-1]).get("parts") or []
        texts, audio_text = [], None
        for part in parts:
            if not isinstance(part, dict):
                continue
            if "text" in part:
                texts.append(part.get("text") or "")
            inline = part.get("inline_data") or part.get("inlineData")
            if isinstance(inline, dict):
                mime = inline.get("mime_type") or inline.get("mimeType") or ""
                if mime.startswith("audio/"):
                    if mime not in ("audio/wav", "audio/x-wav", "audio/wave"):
                        return self.send_json(400, {"error": {"code": 400, "status": "INVALID_ARGUMENT",
                                                              "message": "unsupported audio format: " + mime}})
                    audio_text = transcribe_wav(base64.b64decode(inline.get("data") or ""))
        cfg = req.get("generationConfig") or {}
        source = audio_text if audio_text is not None else pick_source("\n".join(texts))
        pieces = pieces_of(tidy(source), cfg.get("maxOutputTokens"))
        thinking_cfg = cfg.get("thinkingConfig") or {}
        thinking = (thinking_cfg.get("thinkingBudget") or 0) != 0 or \
            thinking_cfg.get("thinkingLevel") in ("LOW", "MEDIUM", "HIGH")
        thought = "Tidying %d words." % len(source.split()) if thinking else ""
        prompt_tokens = sum(count_tokens(t) for t in texts)
        usage = {"promptTokenCount": prompt_tokens, "candidatesTokenCount": len(pieces),
                 "totalTokenCount": prompt_tokens + len(pieces) + count_tokens(thought),
                 "cachedContentTokenCount": 0}
        if thought:
            usage["thoughtsTokenCount"] = count_tokens(thought)
        show_thoughts = bool(thought) and thinking_cfg.get("includeThoughts") is True

        def chunk(part_list, last):
            c = {"candidates": [{"content": {"role": "model", "parts": part_list}, "index": 0}],
                 "usageMetadata": usage}
            if last:
                c["candidates"][0]["finishReason"] = "STOP"
            return c

        if not stream:
            out = ([{"text": thought, "thought": True}] if show_thoughts else []) + [{"text": "".join(pieces)}]
            return self.send_json(200, chunk(out, True))
        chunks = ([chunk([{"text": thought, "thought": True}], False)] if show_thoughts else [])
        chunks += [chunk([{"text": p}], i == len(pieces) - 1) for i, p in enumerate(pieces)]
        if not pieces:
            chunks.append(chunk([{"text": ""}], True))
        if sse:
            self.start_sse()
            for c in chunks:
                self.sse(c)
            return None
        return self.send_json(200, chunks)


def main():
    global ARGS
    ap = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    ap.add_argument("--host", default="127.0.0.1")
    ap.add_argument("--port", type=int, default=0, help="0 picks a free port")
    ap.add_argument("--models", default="stub-chat,stub-vision,stub-whisper",
                    help="comma-separated ids listed by GET .../models")
    ap.add_argument("--api-key", default="", help="if set, requests must carry this key")
    ap.add_argument("--delay-ms", type=int, default=10, help="pause between streamed chunks")
    ap.add_argument("--verbose", action="store_true")
    ARGS = ap.parse_args()
    ARGS.models = [m.strip() for m in ARGS.models.split(",") if m.strip()]
    server = ThreadingHTTPServer((ARGS.host, ARGS.port), Handler)
    server.daemon_threads = True
    print(server.server_address[1], flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
