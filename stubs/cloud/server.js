// Stand-in for the connector's cloud, for runs on this machine only. One port serves the socket.io
// events ("message" with {meta, body}), the HTTP file side (document files, encrypted PDFs, page and
// preview uploads, the extended-compatibility preprocessing) and /_cli/ for cli.js. Answers come from
// JSON files a user edits in the data folder (CLOUD_DATA_DIR, default ./data); everything the
// connector sends is appended to record.jsonl there and summed up on stdout.
'use strict';
const http = require('node:http');
const fs = require('node:fs');
const path = require('node:path');
const crypto = require('node:crypto');
const { Server } = require('socket.io');

const PORT = Number(process.env.CLOUD_PORT || 8088);
const HOST = process.env.CLOUD_HOST || '127.0.0.1';
const DATA = path.resolve(process.env.CLOUD_DATA_DIR || path.join(__dirname, 'data'));
const BASE_URL = `http://localhost:${PORT}`;
const TTL_MS = 30000;
const NOT_FOUND = 'RESOURCE.NOT.FOUND';
const KEY_FILE = path.join(DATA, 'connector-public-key.pem');
const UPLOADS = path.join(DATA, 'uploads');

const stamp = () => new Date().toISOString().slice(11, 23);
const short = (v, n = 200) => { const s = JSON.stringify(v) ?? ''; return s.length > n ? s.slice(0, n) + '...' : s; };
const safeId = id => typeof id === 'string' && /^[\w.-]+$/.test(id) && !id.startsWith('.');
const record = entry => fs.appendFileSync(path.join(DATA, 'record.jsonl'), JSON.stringify({ at: new Date().toISOString(), ...entry }) + '\n');
const readJson = rel => { const f = path.join(DATA, rel); return fs.existsSync(f) ? JSON.parse(fs.readFileSync(f, 'utf8')) : undefined; };
const keyed = (dir, id) => (safeId(id) ? readJson(`${dir}/${id}.json`) : undefined);
const devices = () => readJson('devices.json') ?? [];

// ---- crypto: the format encryption/EncryptionUtils.java defines ----
function publicKey() {
  if (!fs.existsSync(KEY_FILE)) throw new Error('no public key yet: the connector sends it with ADD.KEY');
  return crypto.createPublicKey(fs.readFileSync(KEY_FILE, 'utf8'));
}
function storeKey(body) {
  const text = String(body.publicKey ?? '');
  const key = text.includes('BEGIN') ? crypto.createPublicKey(text)
    : crypto.createPublicKey({ key: Buffer.from(text, 'base64'), format: 'der', type: 'spki' });
  fs.writeFileSync(KEY_FILE, key.export({ type: 'spki', format: 'pem' }));
  console.log(`${stamp()}    stored the connector's public key in ${KEY_FILE}`);
}
const rsaEncrypt = data => crypto.publicEncrypt(
  { key: publicKey(), padding: crypto.constants.RSA_PKCS1_OAEP_PADDING, oaepHash: 'sha256' }, data);
// An encrypted PDF: base64(RSA-OAEP(AES-256 key)) + '\n', the 12-byte IV, AES-GCM ciphertext + 16-byte tag.
function encryptPdf(pdf) {
  const key = crypto.randomBytes(32);
  const iv = crypto.randomBytes(12);
  const c = crypto.createCipheriv('aes-256-gcm', key, iv);
  return Buffer.concat([Buffer.from(rsaEncrypt(key).toString('base64') + '\n'), iv, c.update(pdf), c.final(), c.getAuthTag()]);
}

// ---- answers to the connector's requests ----
function document(id) {
  const d = keyed('documents', id);
  if (!d) return undefined;
  const url = typeof d.url === 'string' && d.url.startsWith('/') ? { url: BASE_URL + d.url } : {};
  return { documentId: id, createdAt: Date.now(), ...d, ...url };
}
function sensitiveData(b) {
  const values = readJson('sensitive-data.json') ?? {};
  if (!(b.sensitiveDataId in values)) return undefined;
  return { sensitiveDataId: b.sensitiveDataId, value: rsaEncrypt(Buffer.from(String(values[b.sensitiveDataId]))).toString('base64') };
}
// What the connector reported about each scan (ADD.SCAN.JOB, UPDATE.SCAN.JOB.STATE, SET.SCAN.PAGE.STATE).
const scanStates = new Map();
function noteScan({ meta = {}, body = {} }) {
  const st = scanStates.get(body.scanId) ?? { pages: 0 };
  if (meta.name === 'ADD.SCAN.JOB') st.lastScanJobState = 'IN_PROGRESS';
  else if (meta.name === 'UPDATE.SCAN.JOB.STATE') st.lastScanJobState = body.state;
  else if (meta.name === 'SET.SCAN.PAGE.STATE') st.pages = Math.max(st.pages, Number(body.pageNumber) || 0);
  else return;
  scanStates.set(body.scanId, st);
}
const builtIn = {
  'GET.CONNECTOR.DEVICES': () => ({ devices: devices() }),
  'GET.DEVICE': b => devices().find(d => d.deviceId === b.deviceId),
  'GET.DOCUMENT': b => document(b.documentId),
  'GET.SCAN': b => keyed('scans', b.scanId),
  'GET.SCAN.STATE': b => keyed('scan-states', b.scanId) ?? scanStates.get(b.scanId) ?? { pages: 0 },
  'MIGRATE.CONNECTOR': () => ({ apiKeyId: crypto.randomUUID(), apiKey: crypto.randomBytes(24).toString('hex') }),
  'GET.SENSITIVE.DATA': sensitiveData,
  'ADD.KEY': b => { storeKey(b); return {}; },
};

// answers/<REQUEST.NAME>.json, when present, is the answer; else the built-in one; else, for a
// request that expects a response, an empty body. "_reply" in an answer names the reply instead of
// the request's first expected response (e.g. OPERATION.UNSUCCESSFUL).
function answer(ev) {
  const { name, expectedResponses = [] } = ev.meta ?? {};
  const override = safeId(name) ? readJson(`answers/${name}.json`) : undefined;
  let ans;
  try {
    if (builtIn[name]) ans = builtIn[name](ev.body ?? {}) ?? { _reply: NOT_FOUND, message: `no data for ${short(ev.body)}` };
  } catch (e) {
    if (override === undefined) throw e;
  }
  ans = override ?? ans;
  if (ans === undefined && !expectedResponses.length) return null;
  const { _reply, ...body } = ans ?? {};
  const replyName = _reply || expectedResponses[0];
  return replyName ? { name: replyName, body } : null;
}

// ---- socket.io ----
const waiters = new Set();
const server = http.createServer((req, res) => handleHttp(req, res).catch(e => {
  console.log(`${stamp()} HTTP error ${e.stack}`);
  if (!res.headersSent) res.writeHead(500, { 'content-type': 'text/plain' });
  res.end(String(e.message));
}));
const io = new Server(server, { serveClient: false, maxHttpBufferSize: 1e8 });

function send(socket, name, body, correlationId = crypto.randomUUID(), ttl = TTL_MS, extraMeta = {}) {
  const event = { meta: { name, correlationId, expirationTime: Date.now() + ttl, ttl, ...extraMeta }, body };
  socket.emit('message', event);
  record({ dir: 'to-connector', event });
  console.log(`${stamp()} -> ${name} ${correlationId.slice(0, 8)} ${short(body)}`);
}

io.on('connection', socket => {
  const { query, headers } = socket.handshake;
  record({ dir: 'connected', socket: socket.id, query, headers });
  console.log(`${stamp()} connector connected (${socket.id}) query ${JSON.stringify(query)}`);
  socket.on('disconnect', reason => {
    record({ dir: 'disconnected', socket: socket.id, reason });
    console.log(`${stamp()} connector disconnected (${socket.id}): ${reason}`);
  });
  socket.on('message', raw => {
    let ev;
    try {
      ev = typeof raw === 'string' ? JSON.parse(raw) : raw;
    } catch (e) {
      record({ dir: 'from-connector', unparsed: String(raw) });
      return console.log(`${stamp()} <- unparsable message: ${short(String(raw))}`);
    }
    const meta = ev.meta ?? {};
    record({ dir: 'from-connector', event: ev });
    console.log(`${stamp()} <- ${meta.name} ${String(meta.correlationId).slice(0, 8)} ${short(ev.body)}`);
    waiters.forEach(w => w(ev));
    noteScan(ev);
    try {
      const r = answer(ev);
      if (r) send(socket, r.name, r.body, meta.correlationId);
    } catch (e) {
      console.log(`${stamp()}    no answer to ${meta.name}: ${e.message}`);
    }
  });
});

// ---- HTTP side ----
const readBody = req => new Promise((ok, fail) => {
  const parts = [];
  req.on('data', c => parts.push(c)).on('end', () => ok(Buffer.concat(parts))).on('error', fail);
});
const sendJson = (res, code, obj) => { res.writeHead(code, { 'content-type': 'application/json' }); res.end(JSON.stringify(obj)); };
const EXT = { 'image/jpeg': '.jpg', 'application/pdf': '.pdf', 'application/json': '.json', 'text/plain': '.txt' };
const TYPES = { '.pdf': 'application/pdf', '.jpg': 'image/jpeg', '.jpeg': 'image/jpeg', '.json': 'application/json', '.txt': 'text/plain', '.ps': 'application/postscript' };

// Uploads land in data/uploads/<request path>, e.g. uploads/previews/<previewId>/1.jpg.
function save(name, data) {
  const file = path.join(UPLOADS, ...name.split('/').filter(seg => seg && seg !== '.' && seg !== '..').map(seg => seg.replace(/[^\w.-]+/g, '_')));
  fs.mkdirSync(path.dirname(file), { recursive: true });
  fs.writeFileSync(file, data);
  console.log(`${stamp()}    saved ${path.relative(DATA, file)} (${data.length} bytes)`);
  return file;
}
async function formParts(req, body) {
  const form = await new Response(body, { headers: { 'content-type': req.headers['content-type'] } }).formData();
  const parts = {};
  for (const [k, v] of form) parts[k] = typeof v === 'string' ? v : Object.assign(Buffer.from(await v.arrayBuffer()), { type: v.type });
  return parts;
}

// GET /files/<path>: data/files/<path> as it is, or, for /files/<pdfFileId>, data/files/<pdfFileId>.pdf
// encrypted to the connector's public key.
function serveFile(req, res, p) {
  const rel = path.normalize(p.slice('/files/'.length)).replace(/^(\.\.([/\\]|$))+/, '');
  const file = path.join(DATA, 'files', rel);
  const pdf = path.join(DATA, 'files', `${rel}.pdf`);
  let data, type;
  if (p.startsWith('/files/') && rel && fs.existsSync(file) && fs.statSync(file).isFile()) {
    [data, type] = [fs.readFileSync(file), TYPES[path.extname(file).toLowerCase()] ?? 'application/octet-stream'];
  } else if (p.startsWith('/files/') && safeId(rel) && fs.existsSync(pdf)) {
    [data, type] = [encryptPdf(fs.readFileSync(pdf)), 'application/octet-stream'];
    console.log(`${stamp()}    sent ${path.relative(DATA, pdf)} encrypted`);
  } else {
    return sendJson(res, p === '/files' || p === '/' ? 200 : 404, p === '/files' || p === '/' ? {} : { error: `no file for ${p}` });
  }
  res.writeHead(200, { 'content-type': type, 'content-length': data.length });
  res.end(req.method === 'HEAD' ? undefined : data);
}

async function handleHttp(req, res) {
  const url = new URL(req.url, BASE_URL);
  const p = decodeURIComponent(url.pathname);
  const body = await readBody(req);
  if (p.startsWith('/_cli/')) return cli(req, res, p, body);
  record({ dir: 'http', method: req.method, url: req.url, headers: req.headers, size: body.length });
  const auth = /^Basic (.+)/.exec(req.headers.authorization ?? '');
  const who = auth ? ` as ${Buffer.from(auth[1], 'base64').toString().split(':')[0]}` : '';
  console.log(`${stamp()} HTTP ${req.method} ${req.url} (${body.length} bytes)${who}`);
  if (p === '/connection-test') return sendJson(res, 418, { test: 'ok' });
  const multipart = /^multipart\//.test(req.headers['content-type'] ?? '');
  if (req.method === 'POST' && p === '/preprocess') {
    // Extended compatibility: give back the PDF it receives.
    const { file, options } = multipart ? await formParts(req, body) : { file: body };
    console.log(`${stamp()}    preprocess options ${options}`);
    save(`preprocess/${Date.now()}.pdf`, file);
    res.writeHead(200, { 'content-type': 'application/pdf' });
    return res.end(file);
  }
  if (req.method === 'GET' || req.method === 'HEAD') return serveFile(req, res, p);
  if (req.method === 'PUT' || req.method === 'POST') {
    const ext = EXT[(req.headers['content-type'] ?? '').split(';')[0]] ?? '.bin';
    if (!multipart) save(p + ext, body);
    else for (const [k, v] of Object.entries(await formParts(req, body))) save(`${p}-${k}${typeof v === 'string' ? '.txt' : EXT[v.type] ?? '.bin'}`, v);
    return sendJson(res, 200, {});
  }
  sendJson(res, 405, { error: `${req.method} not served` });
}

// ---- /_cli/: cli.js sends a command to the connected connector and gets what comes back ----
function cli(req, res, p, body) {
  if (!['127.0.0.1', '::1', '::ffff:127.0.0.1'].includes(req.socket.remoteAddress)) return sendJson(res, 403, { error: 'local only' });
  const sockets = [...io.of('/').sockets.values()];
  if (p === '/_cli/status') return sendJson(res, 200, { connected: sockets.map(s => ({ id: s.id, query: s.handshake.query })) });
  if (p !== '/_cli/send' || req.method !== 'POST') return sendJson(res, 404, { error: 'POST /_cli/send or GET /_cli/status' });
  const { name, body: eventBody = {}, wait = 5, ttl = TTL_MS / 1000 } = JSON.parse(body.toString() || '{}');
  if (!name) return sendJson(res, 400, { error: 'name missing' });
  if (!sockets.length) return sendJson(res, 409, { error: 'no connector connected' });
  const correlationId = crypto.randomUUID();
  const seen = [];
  const waiter = ev => seen.push(ev);
  waiters.add(waiter);
  sockets.forEach(s => send(s, name, eventBody, correlationId, ttl * 1000, { replyTo: 'cloud-stand-in', credentials: {} }));
  setTimeout(() => {
    waiters.delete(waiter);
    const isReply = ev => ev.meta?.correlationId === correlationId;
    sendJson(res, 200, { correlationId, replies: seen.filter(isReply), others: seen.filter(ev => !isReply(ev)) });
  }, wait * 1000);
}

fs.mkdirSync(DATA, { recursive: true });
server.listen(PORT, HOST, () => console.log(`${stamp()} cloud stand-in on ${BASE_URL} (data ${DATA})`));
