#!/usr/bin/env python3
"""Stand-in for the app's backend (no such server can be had here): a small HTTP server on the
Python standard library that does the real work of each endpoint the app calls.

  GET  /data/<api key>     the client data document data/<api key>.json
  GET  /media/<name>       the media files that document points at (media/<name>)
  POST /score/submit       records {"serviceId","deviceId","score",...}
  POST /score/leaderboard  {"rank","of"}: the device's rank among the scores submitted for that service
  POST /score/user         records the winner's details
  POST /photo              stores the base64 photo of {"service-id","device-id","photo-bytes","photo-type"}
  POST /token              records {"token","deviceId"}

Usage: python3 stubs/server/server.py [port] (default 8089, the port the app's settings name).
What it receives is printed and kept under $WG_SERVER_STORE (default /tmp/wg-server).
"""
import base64, json, os, sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

HERE = os.path.dirname(os.path.abspath(__file__))
STORE = os.environ.get('WG_SERVER_STORE', '/tmp/wg-server')
scores = {}  # serviceId -> {deviceId: score}


def record(kind, body):
    os.makedirs(STORE, exist_ok=True)
    with open(os.path.join(STORE, kind + '.jsonl'), 'a') as f:
        f.write(json.dumps(body) + '\n')
    print(kind, json.dumps(body)[:200], flush=True)


class Handler(BaseHTTPRequestHandler):
    def reply(self, code, data=b'', ctype='application/json'):
        self.send_response(code)
        self.send_header('Content-Type', ctype)
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        parts = self.path.split('?')[0].strip('/').split('/')
        if len(parts) == 2 and parts[0] in ('data', 'media') and not parts[1].startswith('.'):
            name = parts[1] + '.json' if parts[0] == 'data' else parts[1]
            path = os.path.join(HERE, parts[0], name)
            if os.path.isfile(path):
                with open(path, 'rb') as f:
                    return self.reply(200, f.read(), 'application/json' if parts[0] == 'data' else 'application/octet-stream')
        self.reply(404)

    def do_POST(self):
        try:
            body = json.loads(self.rfile.read(int(self.headers.get('Content-Length', 0))) or b'{}')
        except ValueError:
            return self.reply(400)
        path = self.path.split('?')[0]
        if path == '/score/submit':
            scores.setdefault(body.get('serviceId'), {})[body.get('deviceId')] = body.get('score', 0)
            record('score', body)
            return self.reply(200, b'{}')
        if path == '/score/leaderboard':
            board = scores.get(body.get('serviceId'), {})
            if body.get('deviceId') not in board:
                return self.reply(404)
            mine = board[body.get('deviceId')]
            rank = 1 + sum(1 for s in board.values() if s > mine)
            return self.reply(200, json.dumps({'rank': rank, 'of': len(board)}).encode())
        if path == '/score/user':
            record('user', body)
            return self.reply(200, b'{}')
        if path == '/photo':
            try:
                photo = base64.b64decode(body.get('photo-bytes') or '', validate=True)
            except ValueError:
                return self.reply(400)
            os.makedirs(STORE, exist_ok=True)
            name = '%s-%s.jpg' % (body.get('service-id'), body.get('device-id'))
            with open(os.path.join(STORE, name), 'wb') as f:
                f.write(photo)
            record('photo', {k: v for k, v in body.items() if k != 'photo-bytes'} | {'file': name, 'size': len(photo)})
            return self.reply(200, b'{}')
        if path == '/token':
            record('token', body)
            return self.reply(200, b'{}')
        self.reply(404)


if __name__ == '__main__':
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8089
    print('serving on port', port, flush=True)
    ThreadingHTTPServer(('', port), Handler).serve_forever()
