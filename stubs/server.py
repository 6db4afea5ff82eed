#!/usr/bin/env python3
"""Stand-in for the signage server that the app calls, which can't be had here.

It listens on 127.0.0.1 (port from the command line, 8099 by default) and is reached through the
JVM's https.proxyHost and https.proxyPort: it answers each CONNECT itself, with the certificate in
stubs/tls.pem, and then the requests inside it by their path. It reads stubs/data.json on every
request: pairing codes, each with orientacao, vencimento (YYYY-MM-DD), sync_time, playlist and an
optional pending comando. Any other path serves the file of that name from stubs/.
"""
import datetime
import json
import os
import ssl
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
UPDATE_PACKAGE = "/brivolia.apk"
bound = {}  # pairing code -> hardware_id that it was first used by
handed_out = set()  # (code, comando) pairs already sent by a ping
TLS = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
TLS.load_cert_chain(os.path.join(HERE, "tls.pem"))


def player(query, account):
    code, hardware = query.get("codigo", ""), query.get("hardware_id", "")
    if account is None:
        return {"sucesso": False, "erro": "Código inválido", "config": None, "playlist": None}
    if bound.setdefault(code, hardware) != hardware:
        return {"sucesso": False, "erro": "Código vinculado a outro aparelho", "tipo_erro": "HARDWARE",
                "config": None, "playlist": None}
    config = {k: account.get(k) for k in ("sync_time", "vencimento", "orientacao")}
    if account["vencimento"] < datetime.date.today().isoformat():
        return {"sucesso": False, "erro": "Assinatura vencida", "tipo_erro": "FINANCEIRO", "config": config,
                "playlist": None}
    return {"sucesso": True, "config": config, "playlist": account["playlist"]}


def ping(query, account):
    code = query.get("codigo", "")
    if account is None:
        return {"sucesso": False, "erro": "Código inválido", "tipo_erro": "LOGOUT"}
    command = account.get("comando")
    if command and (code, command) not in handed_out:
        handed_out.add((code, command))
        return {"sucesso": True, "comando": command}
    return {"sucesso": True}


class Handler(BaseHTTPRequestHandler):
    def do_CONNECT(self):
        self.send_response(200)
        self.end_headers()
        self.connection = TLS.wrap_socket(self.connection, server_side=True)
        self.rfile, self.wfile = self.connection.makefile("rb"), self.connection.makefile("wb")
        self.close_connection = False

    def do_GET(self):
        url = urlsplit(self.path)
        host = url.hostname or self.headers.get("Host", "").split(":")[0]
        query = {k: v[0] for k, v in parse_qs(url.query).items()}
        if url.path in ("/api/api_player.php", "/api/api_ping.php"):
            with open(os.path.join(HERE, "data.json"), encoding="utf-8") as f:
                account = json.load(f).get(query.get("codigo", ""))
            answer = player(query, account) if url.path.endswith("player.php") else ping(query, account)
            self.send(200, json.dumps(answer, ensure_ascii=False).encode(), "application/json; charset=utf-8")
        elif url.path == "/" and host == "apk.signage.example":
            self.send_response(302)
            self.send_header("Location", "https://apk.signage.example" + UPDATE_PACKAGE)
            self.send_header("Content-Length", "0")
            self.end_headers()
        else:
            path = os.path.normpath(os.path.join(HERE, url.path.lstrip("/")))
            if not path.startswith(HERE + os.sep) or not os.path.isfile(path):
                self.send(404, b"not found", "text/plain")
                return
            with open(path, "rb") as f:
                self.send(200, f.read(), "text/html" if path.endswith(".html") else "application/octet-stream")

    def send(self, status, body, kind):
        self.send_response(status)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def log_message(self, fmt, *args):
        print("%s %s" % (self.address_string(), fmt % args), flush=True)


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8099
    print("Signage server stand-in on 127.0.0.1:%d" % port, flush=True)
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
