// Stand-in for an EnvisionWare JQE server, for runs on this machine only. It speaks what the
// connector's client (envisionwarejqe/EnvisionwareJqe.kt) sends and reads:
//   GET  /printer-families/<name>/price  -> {unit: "Page"|"Sheet", pricePerUnit, freeUnits, maximumUnits}
//   GET  /printer-families/<name>/format -> {width, height (deci-mm), color: "Color"|"BlackAndWhite",
//                                            duplex: "None"|"LongEdge"|"ShortEdge"}
//   POST /jobs (multipart: "settings" JSON, "document" file) -> {jobId}
// The printer families are data/printer-families.json ({name: {price, format}}), a file a user edits
// and that is read on each request. Every job's document is kept as jobs/<jobId>.pdf and its
// settings appended to jobs.jsonl, both in the data folder (JQE_DATA_DIR, default ./data). Like the
// real server it announces itself by UDP, every second, to JQE_ANNOUNCE (default 127.0.0.1:17833),
// where EnvisionwareJqeDiscoverer listens during a discovery.
'use strict';
const http = require('node:http');
const dgram = require('node:dgram');
const fs = require('node:fs');
const path = require('node:path');
const crypto = require('node:crypto');

const PORT = Number(process.env.JQE_PORT || 8634);
const HOST = process.env.JQE_HOST || '127.0.0.1';
const DATA = path.resolve(process.env.JQE_DATA_DIR || path.join(__dirname, 'data'));
const [ANNOUNCE_HOST, ANNOUNCE_PORT] = (process.env.JQE_ANNOUNCE || '127.0.0.1:17833').split(':');
const JOBS = path.join(DATA, 'jobs');

const stamp = () => new Date().toISOString().slice(11, 23);
const families = () => JSON.parse(fs.readFileSync(path.join(DATA, 'printer-families.json'), 'utf8'));
const sendJson = (res, code, obj) => { res.writeHead(code, { 'content-type': 'application/json' }); res.end(JSON.stringify(obj)); };
const readBody = req => new Promise((ok, fail) => {
  const parts = [];
  req.on('data', c => parts.push(c)).on('end', () => ok(Buffer.concat(parts))).on('error', fail);
});

async function submit(req, res) {
  const form = await new Response(await readBody(req), { headers: { 'content-type': req.headers['content-type'] ?? '' } }).formData();
  const settings = JSON.parse(form.get('settings') ?? 'null');
  const document = form.get('document');
  if (!settings || typeof document !== 'object' || document === null) return sendJson(res, 400, { error: 'parts "settings" and "document" are needed' });
  if (!(settings.printerFamily in families())) return sendJson(res, 404, { error: `no printer family ${settings.printerFamily}` });
  const jobId = crypto.randomUUID();
  const data = Buffer.from(await document.arrayBuffer());
  fs.mkdirSync(JOBS, { recursive: true });
  fs.writeFileSync(path.join(JOBS, `${jobId}.pdf`), data);
  fs.appendFileSync(path.join(DATA, 'jobs.jsonl'), JSON.stringify({ at: new Date().toISOString(), jobId, ...settings, documentBytes: data.length }) + '\n');
  console.log(`${stamp()} job ${jobId} on "${settings.printerFamily}" for ${settings.userId}: ${settings.pages} pages, ${settings.copies} copies, price ${settings.price} (${data.length} bytes)`);
  sendJson(res, 200, { jobId });
}

const server = http.createServer(async (req, res) => {
  try {
    const p = new URL(req.url, 'http://jqe').pathname;
    console.log(`${stamp()} ${req.method} ${req.url}`);
    const info = /^\/printer-families\/([^/]+)\/(price|format)$/.exec(p);
    if (req.method === 'GET' && info) {
      const family = families()[decodeURIComponent(info[1])];
      return family ? sendJson(res, 200, family[info[2]]) : sendJson(res, 404, { error: `no printer family ${decodeURIComponent(info[1])}` });
    }
    if (req.method === 'POST' && p === '/jobs') return await submit(req, res);
    sendJson(res, 404, { error: `${req.method} ${p} not served` });
  } catch (e) {
    console.log(`${stamp()} error ${e.stack}`);
    if (!res.headersSent) sendJson(res, 500, { error: String(e.message) });
  }
});

const announcer = dgram.createSocket('udp4').on('error', e => console.log(`${stamp()} announcement failed: ${e.message}`));
const announcement = Buffer.from(JSON.stringify({ service: 'envisionware-jqe', port: PORT }));
server.listen(PORT, HOST, () => {
  console.log(`${stamp()} EnvisionWare JQE stand-in on http://${HOST}:${PORT} (data ${DATA}), announcing to ${ANNOUNCE_HOST}:${ANNOUNCE_PORT}`);
  setInterval(() => announcer.send(announcement, Number(ANNOUNCE_PORT), ANNOUNCE_HOST), 1000);
});
