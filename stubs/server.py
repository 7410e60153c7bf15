#!/usr/bin/env python3
"""Stand-in for the company server (업체 전산) that CallRoad talks to; not the real one.

    python3 stubs/server.py PORT [APK_FOLDER]

Keeps its data in small JSON files beside this script, read on every request:
customers.json (number -> name, kind), config.json, codes.json and texts.json (queued texts).
Calls it registers and texts whose outcome came back are kept in memory for the run.
Serves the newest callroad-<version>.apk of APK_FOLDER. Prints each call, result and text outcome."""
import hashlib, json, os, re, sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

HERE = os.path.dirname(os.path.abspath(__file__))
APKS = sys.argv[2] if len(sys.argv) > 2 else None
calls = {}      # key -> registered call
texts_done = set()


def data(name):
    with open(os.path.join(HERE, name), encoding='utf-8') as f:
        return json.load(f)


def newest_apk():
    if not APKS or not os.path.isdir(APKS):
        return None
    found = [(tuple(int(p) for p in m.group(1).split('.') if p), f)
             for f in os.listdir(APKS) for m in [re.fullmatch(r'callroad-([0-9.]+)\.apk', f)] if m]
    return os.path.join(APKS, max(found)[1]) if found else None


class Handler(BaseHTTPRequestHandler):
    def reply(self, code, body=None):
        raw = json.dumps(body if body is not None else {}, ensure_ascii=False).encode()
        self.send_response(code)
        self.send_header('Content-Type', 'application/json; charset=utf-8')
        self.send_header('Content-Length', str(len(raw)))
        self.end_headers()
        self.wfile.write(raw)

    def body(self):
        n = int(self.headers.get('Content-Length') or 0)
        return json.loads(self.rfile.read(n) or b'{}')

    def do_GET(self):
        if self.path == '/v1/device/config':
            return self.reply(200, {'config': data('config.json'), 'codes': data('codes.json')})
        if self.path == '/v1/device/commands':
            return self.reply(200, {'commands': [t for t in data('texts.json') if t['id'] not in texts_done]})
        if self.path == '/app/callroad.apk':
            return self.apk(True)
        self.reply(404, {'error': 'not found'})

    def do_HEAD(self):
        if self.path == '/app/callroad.apk':
            return self.apk(False)
        self.send_response(404)
        self.end_headers()

    def apk(self, send):
        path = newest_apk()
        if path is None:
            self.send_response(404)
            self.send_header('Content-Length', '0')
            return self.end_headers()
        raw = open(path, 'rb').read()
        self.send_response(200)
        self.send_header('Content-Type', 'application/vnd.android.package-archive')
        self.send_header('Content-Disposition', 'attachment; filename="%s"' % os.path.basename(path))
        self.send_header('X-Content-SHA256', hashlib.sha256(raw).hexdigest())
        self.send_header('Content-Length', str(len(raw)))
        self.end_headers()
        if send:
            self.wfile.write(raw)

    def do_POST(self):
        b = self.body()
        if self.path == '/v1/device/calls':
            key = len(calls) + 1
            digits = re.sub(r'\D', '', str(b.get('number', '')))
            who = data('customers.json').get(digits, {})
            calls[key] = b
            print('call %d %s type=%s dur=%s' % (key, b.get('number'), b.get('type'), b.get('dur')), flush=True)
            return self.reply(200, {'key': key, 'name': who.get('name', ''), 'kind': who.get('kind', '')})
        m = re.fullmatch(r'/v1/device/calls/(\d+)/result', self.path)
        if m:
            key = int(m.group(1))
            if key not in calls:
                print('result %d unknown key -> 404' % key, flush=True)
                return self.reply(404, {'error': 'unknown call'})
            if b.get('status') not in [s['code'] for s in data('codes.json')['statuses']]:
                print('result %d status=%s not in codes -> 400' % (key, b.get('status')), flush=True)
                return self.reply(400, {'error': 'unknown status'})
            print('result %d kind=%s status=%s callback_at=%s memo=%s' % (
                key, b.get('kind'), b.get('status'), b.get('callback_at', ''), b.get('memo', '')), flush=True)
            return self.reply(200)
        m = re.fullmatch(r'/v1/device/commands/(\d+)/result', self.path)
        if m:
            texts_done.add(int(m.group(1)))
            print('text %s error=%s' % (m.group(1), json.dumps(b.get('error', ''), ensure_ascii=False)), flush=True)
            return self.reply(200)
        self.reply(404, {'error': 'not found'})

    def log_message(self, *args):
        pass


if __name__ == '__main__':
    server = ThreadingHTTPServer(('127.0.0.1', int(sys.argv[1])), Handler)
    print('listening on http://127.0.0.1:%d' % server.server_address[1], flush=True)
    server.serve_forever()
