#!/usr/bin/env python3
"""Stand-in for the "More games" catalog server (NAMCO-MG-URL and NAMCO-MG-SEND-URL in the descriptor).

The real server can't be had. This one listens on loopback, holds a catalog of its own in English and German
and answers NetworkThread (plain text, UTF-8):
GET /catalog?l=LANG      the group list, then "group|key|title|||", "game|key|title|text|link||" and
                         "list|group,game,game,..." lines
GET /game?l=LANG&id=KEY  the game's text (404 for a game it doesn't know)
GET /picture?id=KEY      the game's picture: a one-colour 120x90 PNG, its colour made from KEY
GET /send?from=GAME&id=KEY&to=NUMBER&link=LINK   (values percent-encoded)
                         "sends" LINK to NUMBER (prints the text message);
                         400 unless NUMBER is 6 to 15 digits, with an optional leading +
Usage: python3 stubs/catalog_server.py   (port 8703)
"""
import re
import struct
import zlib
from http.server import BaseHTTPRequestHandler, HTTPServer
from urllib.parse import parse_qsl, urlparse

GROUPS = {"arcade": ("Arcade classics", "Arcade-Klassiker", ["galaga", "digdug", "xevious", "mappy"]),
          "puzzle": ("Puzzle games", "Puzzlespiele", ["mrdriller", "pacattack", "cosmogang"]),
          "racing": ("Racing", "Rennspiele", ["ridgeracer", "polepos"])}
GAMES = {
    "galaga": ("Galaga", "Fight off the alien swarm and win back your captured fighter: let a boss Galaga catch your "
               "ship in its tractor beam, then shoot the boss and fly two fighters side by side. Clear the "
               "challenging stages for bonus points.",
               "Wehre den Alienschwarm ab und hol dir deinen gefangenen Jäger zurück: Lass einen Boss-Galaga dein "
               "Schiff mit dem Traktorstrahl fangen, dann schieß den Boss ab und fliege mit zwei Jägern "
               "nebeneinander. Meistere die Bonusrunden für Extrapunkte."),
    "digdug": ("Dig Dug", "Dig tunnels, pump up monsters and drop rocks on them.",
               "Grabe Tunnel, puste Monster auf und lass Felsen auf sie fallen."),
    "xevious": ("Xevious", "Fly over the Nazca lines and bomb the Xevious ground forces.",
                "Fliege über die Nazca-Linien und bombardiere die Bodentruppen von Xevious."),
    "mappy": ("Mappy", "Mappy the police mouse bounces through the mansion of the cats.",
              "Mappy, die Polizeimaus, hüpft durch die Villa der Katzen."),
    "mrdriller": ("Mr. Driller", "Drill down through coloured blocks before your air runs out.",
                  "Bohre dich durch bunte Blöcke, bevor dir die Luft ausgeht."),
    "pacattack": ("Pac-Attack", "Drop blocks and ghosts, then let Pac-Man eat the ghosts.",
                  "Lass Blöcke und Geister fallen, dann frisst Pac-Man die Geister."),
    "cosmogang": ("Cosmo Gang the Puzzle", "Line up the falling Cosmos and clear the board.",
                  "Reihe die fallenden Cosmos auf und räume das Feld."),
    "ridgeracer": ("Ridge Racer", "Drift through the curves of Ridge City.",
                   "Drifte durch die Kurven von Ridge City."),
    "polepos": ("Pole Position", "Qualify, then race for the pole on Fuji.",
                "Qualifiziere dich und fahre auf dem Fuji um die Pole."),
}

def png(key):
    colour = zlib.crc32(key.encode()).to_bytes(4, "big")[:3] + b"\xff"
    rows = (b"\0" + colour * 120) * 90

    def chunk(t, d):
        return struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", 120, 90, 8, 6, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b""))


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlparse(self.path)
        q = dict(parse_qsl(url.query))
        de = q.get("l") == "de"
        body, code = None, 200
        if url.path == "/catalog":
            lines = [",".join(GROUPS)]
            lines += ["group|%s|%s|||" % (k, g[1] if de else g[0]) for k, g in GROUPS.items()]
            lines += ["game|%s|%s|%s|http://127.0.0.1:8703/get/%s||" % (k, g[0], g[2] if de else g[1], k)
                      for k, g in GAMES.items()]
            lines += ["list|" + ",".join([k] + g[2]) for k, g in GROUPS.items()]
            body = "\n".join(lines).encode()
        elif url.path == "/game" and q.get("id") in GAMES:
            body = GAMES[q["id"]][2 if de else 1].encode()
        elif url.path == "/picture" and q.get("id") in GAMES:
            body = png(q["id"])
        elif url.path == "/send" and "id" in q and "link" in q:
            if re.fullmatch(r"\+?[0-9]{6,15}", q.get("to", "")):
                print("SMS to %s: %s recommends %s" % (q["to"], q.get("from"), q["link"]), flush=True)
                body = b"sent"
            else:
                code = 400
        else:
            code = 404
        self.send_response(code)
        self.send_header("Content-Type", "text/plain")
        self.send_header("Content-Length", str(len(body or b"")))
        self.end_headers()
        self.wfile.write(body or b"")


if __name__ == "__main__":
    HTTPServer(("127.0.0.1", 8703), Handler).serve_forever()
