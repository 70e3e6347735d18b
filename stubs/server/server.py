#!/usr/bin/env python3
"""Stand-in for the MOSVND app's server (the /api/* calls of dataexchange/Ws_*), not the real one.

Usage: python3 server.py <port> <state_dir>   (port 0 picks a free port)
Serves HTTPS on 127.0.0.1 with a self-signed certificate made at start (<state_dir>/cert.pem,
<state_dir>/truststore.p12), answers from seed.json, keeps uploads in memory and photos under
<state_dir>/photos/<ID>.jpg, prints "LISTENING <port>" once ready and stops on SIGTERM.
"""
import base64, datetime, json, os, secrets, signal, ssl, subprocess, sys, threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

HERE = os.path.dirname(os.path.abspath(__file__))
APK = 'MOSVND_update.apk'
COLS = {  # reply columns, as the Ws_* classes read them
    'AMU11': 'VNDNO EMPID NM EMAIL PSWD STS STUTM ERATM WGTSETTM NOMK',
    'NA011': 'ID CO PMFCT RVSNO EQNO VHNO IT CONM PMFCTNM EQNM RVSNM MNTCO MNTDP MNTDPNM MNT MNTEMPNM'
             ' CNTRCO CNTRNO CNTRNONM CREDAT PRODAT ENDDAT CNTRVND CNTRVNDNM COEFMK STSMK',
    'NA012': 'ID CO EGNO MTNO MTNM EGM UN',
    'NA013': 'ID CNTRCO CNTRNO RVCOEFID RVCOMT RVCOEF',
    'NA014': 'ID CO PMFCT RVSNO EQNO RDFRMNO SORT IT RDFRMNM PARTNM MNTIT STD LL UPL UN ATR'
             ' MTNO EQTYPE EQKD RGNID CHKSTD',
    'NA016': 'ID PUBDAT EFDAT DTRMNDAT PUBTITLE PUBCOMT',
    'NA017': 'ID NTIDAT NTIVNDNO NTIEMPID NTITITLE NTICOMT',
}
ORDER = ('CO', 'PMFCT', 'RVSNO', 'EQNO')
AUTH = ('CHECKVNDNO', 'CHECKEMPID', 'TOKEN', 'BASE64CODE')


def day(expr):
    """Seed dates relative to today: "@d-3" is today less 3 days, "@m-1/15" the 15th of last month."""
    today = datetime.date.today()
    if expr[1] == 'd':
        return (today + datetime.timedelta(days=int(expr[2:]))).strftime('%Y%m%d')
    months, dd = expr[2:].split('/')
    y, m = divmod(today.year * 12 + today.month - 1 + int(months), 12)
    return '%04d%02d%02d' % (y, m + 1, int(dd))


def load_seed():
    with open(os.path.join(HERE, 'seed.json'), encoding='utf-8') as f:
        seed = json.load(f)
    for rows in seed.values():
        if isinstance(rows, list):
            for row in rows:
                for k, v in row.items():
                    if isinstance(v, str) and v.startswith('@'):
                        row[k] = day(v)
    return seed


SEED = load_seed()
LOCK = threading.Lock()
TOKENS = {}  # token -> (VNDNO, EMPID)
UPLOADS = {t: {} for t in ('NA018', 'NAA11', 'NAA12', 'NAA13', 'NAA14')}
PHOTOS = ''
BROKEN = set()  # api names whose next reply is a proxy's error page, not JSON (GET /break/<name>)
PORT = 0


def pick(table, rows):
    return [{c: r.get(c, '') for c in COLS[table].split()} for r in rows]


def ok(**kw):
    return dict(code='0', msg='', **kw)


def refuse(msg, code='1', **kw):
    return dict(code=code, msg=msg, **kw)


def staff(req):
    for e in SEED['AMU11']:
        if e['VNDNO'] == req.get('CHECKVNDNO') and e['EMPID'] == req.get('CHECKEMPID'):
            return e
    return None


def issue(e):
    token = secrets.token_hex(16)
    TOKENS[token] = (e['VNDNO'], e['EMPID'])
    return token


def login(req, all_staff):
    e = staff(req)
    if e is None or e['PSWD'] != req.get('PSWD'):
        return refuse('廠商、帳號或密碼錯誤')
    with LOCK:
        rows = [s for s in SEED['AMU11'] if s['VNDNO'] == e['VNDNO']] if all_staff else [e]
        return ok(token=issue(e), rows=pick('AMU11', rows))


def update_emp(req):
    e = staff(req)
    if e['PSWD'] != req.get('PSWD'):
        return refuse('舊密碼錯誤')
    with LOCK:
        e['PSWD'] = req.get('NEWPSWD', '')
        return ok(token=issue(e))


def systime(req):
    row = dict(SEED['SYS'], SYSTIME=datetime.datetime.now().strftime('%Y-%m-%d %H:%M:%S'))
    return ok(rows=[row])


def orders(req):
    ym, kw = req.get('YM', ''), req.get('KEYWORD', '').upper()
    return [o for o in SEED['NA011'] if o['CNTRVND'] == req['CHECKVNDNO'] and o['CREDAT'].startswith(ym)
            and (not kw or any(kw in o[k].upper() for k in ('CNTRNO', 'RVSNO', 'EQNO')))]


def contracts(req):
    return {(o['CNTRCO'], o['CNTRNO']) for o in orders(req)}


def na011(req):
    return ok(rows=pick('NA011', orders(req)))


def na012(req):
    c = contracts(req)
    return ok(rows=pick('NA012', [r for r in SEED['NA012'] if (r['CO'], r['EGNO']) in c]))


def na013(req):
    c = contracts(req)
    return ok(rows=pick('NA013', [r for r in SEED['NA013'] if (r['CNTRCO'], r['CNTRNO']) in c]))


def na014(req):
    keys = {tuple(o[k] for k in ORDER) for o in orders(req)}
    return ok(rows=pick('NA014', [r for r in SEED['NA014'] if tuple(r[k] for k in ORDER) in keys]))


def na016(req):
    return ok(rows=pick('NA016', [r for r in SEED['NA016'] if r['VNDNO'] == req['CHECKVNDNO']]))


def notices(req):
    return [r for r in SEED['NA017'] if (r['NTIVNDNO'], r['NTIEMPID']) == (req['CHECKVNDNO'], req['CHECKEMPID'])]


def na017(req):
    return ok(rows=pick('NA017', notices(req)))


def apk_url(req):
    return ok(url='https://127.0.0.1:%d/apk/%s' % (PORT, APK))


def upload(table):
    def take(req):
        row = {k: v for k, v in req.items() if k not in AUTH}
        rid = str(row.get('ID', ''))
        if table == 'NA018':
            good = (row.get('NTIVNDNO'), row.get('NTIEMPID')) == (req['CHECKVNDNO'], req['CHECKEMPID']) \
                and any(n['ID'] == row.get('BRRRSHTID') for n in notices(req))
        else:  # the row's order must be one of the caller's vendor's orders
            mine = {tuple(o[k] for k in ORDER) for o in SEED['NA011'] if o['CNTRVND'] == req['CHECKVNDNO']}
            good = row.get('VNDNO') == req['CHECKVNDNO'] and tuple(row.get(k) for k in ORDER) in mine
        if good and rid and table == 'NAA13':
            try:
                photo = base64.b64decode(''.join(str(req.get('BASE64CODE', '')).split()), validate=True)
                if not photo:
                    raise ValueError('empty photo')
                with open(os.path.join(PHOTOS, rid + '.jpg'), 'wb') as f:
                    f.write(photo)
                row['PHOTOBYTES'] = str(len(photo))
            except (ValueError, OSError):  # binascii.Error is a ValueError
                good = False
        if not (good and rid):
            return refuse('資料無法接收', code='2', ID=rid)
        with LOCK:
            UPLOADS[table][(rid, row.get('RVCOEFID')) if table == 'NAA12' else rid] = row
        return ok(ID=rid)
    return take


# path -> (handler, needs a valid TOKEN for CHECKVNDNO/CHECKEMPID)
API = {
    'getSYSTIMEData': (systime, False),
    'getUserData': (lambda r: login(r, True), False),
    'checkLogin': (lambda r: login(r, False), False),
    'updateEmpData': (update_emp, True),
    'getNA011Data': (na011, True), 'getNA012Data': (na012, True),
    'getNA013Data': (na013, True), 'getNA014Data': (na014, True),
    'getNA016Data': (na016, True), 'getNA017Data': (na017, True),
    'uploadNA018Data': (upload('NA018'), True),
    'uploadNAA11Data': (upload('NAA11'), True), 'uploadNAA12Data': (upload('NAA12'), True),
    'uploadNAA13Data': (upload('NAA13'), True), 'uploadNAA14Data': (upload('NAA14'), True),
    'dlAPK': (apk_url, True),
}


class Handler(BaseHTTPRequestHandler):
    def send(self, status, data, ctype='application/json; charset=utf-8'):
        if not isinstance(data, bytes):
            data = json.dumps(data, ensure_ascii=False).encode('utf-8')
        self.send_response(status)
        self.send_header('Content-Type', ctype)
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_POST(self):
        path = self.path.split('?')[0]
        name = path[5:] if path.startswith('/api/') else ''
        if not path.startswith('/api/'):  # outside the API, the web server's own page, not JSON
            return self.send(404, b'<html><body><h1>404 Not Found</h1></body></html>', 'text/html')
        if name not in API:
            return self.send(404, refuse('無此服務'))
        try:
            req = json.loads(self.rfile.read(int(self.headers.get('Content-Length', 0))).decode('utf-8'), strict=False)
            if not isinstance(req, dict):
                raise ValueError('not an object')
        except ValueError:
            return self.send(200, refuse('資料格式錯誤'))
        with LOCK:
            broken = name in BROKEN
            BROKEN.discard(name)
        if broken:
            return self.send(502, b'<html><body>502 Bad Gateway</body></html>', 'text/html')
        handler, needs_token = API[name]
        with LOCK:
            known = TOKENS.get(req.get('TOKEN')) == (req.get('CHECKVNDNO'), req.get('CHECKEMPID'))
        if needs_token and not known:
            return self.send(200, refuse('登入憑證無效，請重新登入'))
        self.send(200, handler(req))

    def do_GET(self):
        if self.path == '/apk/' + APK:
            with open(os.path.join(HERE, APK), 'rb') as f:
                return self.send(200, f.read(), 'application/vnd.android.package-archive')
        if self.path.startswith('/break/'):
            with LOCK:
                BROKEN.add(self.path[len('/break/'):])
            return self.send(200, ok())
        if self.path == '/state':
            with LOCK:
                state = {t: list(rows.values()) for t, rows in UPLOADS.items()}
                state['AMU11'] = pick('AMU11', SEED['AMU11'])
                return self.send(200, state)
        self.send(404, refuse('無此資源'))


def make_cert(state_dir):
    cert, key = os.path.join(state_dir, 'cert.pem'), os.path.join(state_dir, 'key.pem')
    store = os.path.join(state_dir, 'truststore.p12')
    subprocess.run(['openssl', 'req', '-x509', '-newkey', 'rsa:2048', '-nodes', '-days', '30',
                    '-keyout', key, '-out', cert, '-subj', '/CN=127.0.0.1',
                    '-addext', 'subjectAltName=IP:127.0.0.1'], check=True, capture_output=True)
    if os.path.exists(store):
        os.remove(store)
    subprocess.run(['keytool', '-importcert', '-noprompt', '-storetype', 'PKCS12', '-storepass', 'changeit',
                    '-alias', 'stub', '-file', cert, '-keystore', store], check=True, capture_output=True)
    return cert, key


def main():
    global PHOTOS, PORT
    port, state_dir = int(sys.argv[1]), sys.argv[2]
    PHOTOS = os.path.join(state_dir, 'photos')
    os.makedirs(PHOTOS, exist_ok=True)
    cert, key = make_cert(state_dir)
    ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    ctx.load_cert_chain(cert, key)
    server = ThreadingHTTPServer(('127.0.0.1', port), Handler)
    server.socket = ctx.wrap_socket(server.socket, server_side=True)
    PORT = server.server_address[1]
    signal.signal(signal.SIGTERM, lambda *a: sys.exit(0))
    print('LISTENING %d' % PORT, flush=True)
    try:
        server.serve_forever()
    finally:
        server.server_close()


if __name__ == '__main__':
    main()
