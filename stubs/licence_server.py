#!/usr/bin/env python3
"""Stand-in for the licence server (NAMCO-URL + NAMCO-AUTH-HTML in the descriptor).

The real server can't be had. This one listens on loopback and refuses every licence:
it answers the one digit "0" (AuthStore: 0 refused, 1 passed, 2 passed with a message).
Usage: python3 stubs/licence_server.py [port]   (default 8701)
"""
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        self.send_response(200)
        self.send_header("Content-Type", "text/plain")
        self.send_header("Content-Length", "1")
        self.end_headers()
        self.wfile.write(b"0")


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8701
    HTTPServer(("127.0.0.1", port), Handler).serve_forever()
