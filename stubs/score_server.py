#!/usr/bin/env python3
"""Stand-in for the high-score server (NAMCO-UPSCORE-HTML in the descriptor).

The real server can't be had. This one listens on loopback and keeps every score sent to it, in memory:
GET /score?g=GAME&n=NAME&s=SCORE&c=COUNT answers the ranking of GAME, best first, as ScoreSubmitter reads it:
"sender's rank,lines,rank,name,score,..." with at most COUNT lines.
Usage: python3 stubs/score_server.py   (port 8702)
"""
from http.server import BaseHTTPRequestHandler, HTTPServer
from urllib.parse import urlparse, parse_qs

scores = {}


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        q = parse_qs(urlparse(self.path).query)
        entries = scores.setdefault(q["g"][0], [])
        entry = (q["n"][0], int(q["s"][0]))
        entries.append(entry)
        entries.sort(key=lambda e: -e[1])
        top = entries[:int(q["c"][0])]
        fields = [str(entries.index(entry) + 1), str(len(top))]
        for i, (name, score) in enumerate(top):
            fields += [str(i + 1), name, str(score)]
        body = ",".join(fields).encode()
        self.send_response(200)
        self.send_header("Content-Type", "text/plain")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


if __name__ == "__main__":
    HTTPServer(("127.0.0.1", 8702), Handler).serve_forever()
