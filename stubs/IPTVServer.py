#!/usr/bin/env python3
"""Stand-in IPTV server for running the app on this machine; not a real provider.

Serves data/playlist.m3u (/playlist.m3u), data/epg.xml (/epg.xml and Xtream's /xmltv.php), the Xtream
player_api.php actions from data/xtream.json, and the stream paths (a short WAV of silence). Username and
password: demo / demo. The account-info answer (player_api.php without action) reports the subscription
as "Expired": like a billing service, it answers unpaid. Usage: python3 stubs/IPTVServer.py PORT
"""
import json, pathlib, struct, sys, urllib.parse
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

DATA = pathlib.Path(__file__).parent / "data"
USER, PASS = "demo", "demo"


def silence(seconds=3, rate=8000):
    pcm = bytes(seconds * rate * 2)
    fmt = struct.pack("<IHHIIHH", 16, 1, 1, rate, rate * 2, 2, 16)
    return b"RIFF" + struct.pack("<I", 36 + len(pcm)) + b"WAVEfmt " + fmt + b"data" + struct.pack("<I", len(pcm)) + pcm


class Handler(BaseHTTPRequestHandler):
    def reply(self, status, body, kind="application/json"):
        body = body if isinstance(body, bytes) else body.encode()
        self.send_response(status)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        url = urllib.parse.urlparse(self.path)
        query = dict(urllib.parse.parse_qsl(url.query))
        parts = url.path.strip("/").split("/")
        base = "http://" + self.headers["Host"]
        authed = (query.get("username"), query.get("password")) == (USER, PASS)
        if url.path == "/playlist.m3u":
            self.reply(200, (DATA / "playlist.m3u").read_text().replace("{base}", base), "audio/x-mpegurl")
        elif url.path == "/epg.xml" or (url.path == "/xmltv.php" and authed):
            self.reply(200, (DATA / "epg.xml").read_bytes(), "application/xml")
        elif url.path == "/player_api.php":
            data = json.loads((DATA / "xtream.json").read_text())
            action = query.get("action")
            if not authed:
                answer = {"user_info": {"auth": 0}}
            elif action is None:
                answer = {"user_info": {"auth": 1, "username": USER, "status": "Expired"}}
            elif action == "get_series_info":
                answer = data["get_series_info"].get(query.get("series_id"), {})
            else:
                answer = data.get(action, [])
            self.reply(200, json.dumps(answer))
        elif len(parts) == 4 and parts[0] in ("live", "movie", "series") and parts[1:3] == [USER, PASS]:
            self.reply(200, silence(), "audio/wav")
        else:
            self.reply(404, "not found", "text/plain")


if __name__ == "__main__":
    ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler).serve_forever()
