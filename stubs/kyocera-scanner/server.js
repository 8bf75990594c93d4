// Stand-in for a Kyocera scanner's SOAP scan service (the device side of kyocera/Api.kt), for runs on
// this machine only. POST /ws/km-wsdl/job/scan_operation takes a SOAP 1.2 envelope whose wsa:Action
// ends in get_service_information, open_session, start_scan, retrieve_image or close_session, and
// answers the matching ...Response. retrieve_image answers multipart/related: an application/xop+xml
// envelope with the result (SCANNING until the side is scanned, SUCCESS with an image/jpeg part,
// NO_MORE_IMAGES at the end) and the side as a JPEG made at the scan's resolution and original size
// by ../scanner-pages/pages.js. What the scanner is comes from <data>/scanner.json, read at each
// request: modelName, resolutions (dpi), feederSheets, feederFrontsUpsideDown, overscanMm (what it
// sees past the paper's right edge), pageSeconds, brokenPage (that side of each scan breaks off half
// sent; 0 for none), down (answers 503). Every request and what it served is appended to
// <data>/record.jsonl. Settings: KYOCERA_PORT (default 8633), KYOCERA_DATA_DIR (default ./data).
'use strict';
const http = require('node:http');
const fs = require('node:fs');
const path = require('node:path');
const crypto = require('node:crypto');
const { makePage, sides } = require('../scanner-pages/pages.js');

const PORT = Number(process.env.KYOCERA_PORT || 8633);
const DATA = path.resolve(process.env.KYOCERA_DATA_DIR || path.join(__dirname, 'data'));
const SERVICE = '/ws/km-wsdl/job/scan_operation';
const NS = 'http://www.kyoceramita.com/ws/km-wsdl/job/scan_operation';
// Paper of each original_size value as placed, in mm (A4 and LETTER lie landscape; *R are portrait).
const SIZES = { A3: [297, 420], A4: [297, 210], A4R: [210, 297], LETTER: [279.4, 215.9], LETTER_R: [215.9, 279.4], LEGAL: [215.9, 355.6], LEDGER: [279.4, 431.8] };
const sessions = new Map();
let lastId = 0;

const scanner = () => JSON.parse(fs.readFileSync(path.join(DATA, 'scanner.json'), 'utf8'));
const record = entry => fs.appendFileSync(path.join(DATA, 'record.jsonl'), JSON.stringify({ at: new Date().toISOString(), ...entry }) + '\n');
const tag = (xml, name) => (new RegExp(`<(?:[\\w-]+:)?${name}(?:\\s[^>]*)?>\\s*([^<]*?)\\s*</`).exec(xml) ?? [])[1];
const envelope = (action, body) => `<?xml version="1.0" encoding="UTF-8"?>
<SOAP-ENV:Envelope xmlns:SOAP-ENV="http://www.w3.org/2003/05/soap-envelope" xmlns:wsa="http://www.w3.org/2005/08/addressing" xmlns:kmscn="${NS}">
<SOAP-ENV:Header><wsa:Action>${NS}/${action}Response</wsa:Action></SOAP-ENV:Header>
<SOAP-ENV:Body>${body}</SOAP-ENV:Body></SOAP-ENV:Envelope>`;
// result (and operation_id, model_name) are child elements of each answer.
const elements = (action, values) => envelope(action, `<kmscn:${action}Response>${Object.entries(values).map(([k, v]) => `<kmscn:${k}>${v}</kmscn:${k}>`).join('')}</kmscn:${action}Response>`);
const element = (action, result) => elements(action, { result });

// start_scan: the sides the scan will deliver, at its resolution and original size.
function startScan(s, body, session) {
  const settings = {
    color: tag(body, 'color_selection'), resolution: tag(body, 'scan_resolution'), duplex: tag(body, 'duplex_mode'),
    binding: tag(body, 'binding'), image: tag(body, 'original_image'), size: tag(body, 'original_size'),
    orientation: tag(body, 'original_orientation'), placement: tag(body, 'original_placement'), format: tag(body, 'image_file_format'),
  };
  const [, x, y] = /^DPI_(\d+)X(\d+)$/.exec(settings.resolution ?? '') ?? [];
  const dpi = Number(x);
  const ok = session && !session.pages && dpi === Number(y) && s.resolutions.includes(dpi) && SIZES[settings.size]
    && settings.format === 'JPEG' && ['PLATEN', 'DOCUMENT_PROCESSOR'].includes(settings.placement);
  if (ok) {
    const [w, h] = SIZES[settings.size].map(mm => Math.round(mm * dpi / 25.4));
    const paper = { widthPx: w, heightPx: h, dpi, overscanPx: Math.round(s.overscanMm * dpi / 25.4) };
    session.pages = sides({ feeder: settings.placement === 'DOCUMENT_PROCESSOR', duplex: settings.duplex === 'DUPLEX', sheets: s.feederSheets, frontsUpsideDown: s.feederFrontsUpsideDown })
      .map(side => ({ ...paper, ...side }));
    session.next = 0;
    session.readyAt = Date.now() + (s.pageSeconds ?? 0) * 1000;
  }
  return { settings, result: ok ? 'SUCCESS' : 'FAILURE' };
}

// retrieve_image: the multipart answer, and the side it carries (if any).
function retrieveImage(s, session) {
  const boundary = `MIMEBoundary_${crypto.randomUUID()}`;
  const part = (type, id, data) => Buffer.concat([Buffer.from(`--${boundary}\r\nContent-Type: ${type}\r\nContent-Transfer-Encoding: binary\r\nContent-ID: <${id}>\r\n\r\n`), data, Buffer.from('\r\n')]);
  let result = 'FAILURE', page, jpeg;
  if (session?.pages && session.next >= session.pages.length) result = 'NO_MORE_IMAGES';
  else if (session?.pages && Date.now() < session.readyAt) result = 'SCANNING';
  else if (session?.pages) {
    page = session.pages[session.next++];
    session.readyAt = Date.now() + (s.pageSeconds ?? 0) * 1000;
    jpeg = makePage(page);
    result = 'SUCCESS';
  }
  const parts = [part('application/xop+xml; charset=UTF-8; type="application/soap+xml"', 'root.message@kyocera', Buffer.from(element('retrieve_image', result)))];
  if (jpeg) parts.push(part('image/jpeg', 'image@kyocera', jpeg));
  parts.push(Buffer.from(`--${boundary}--\r\n`));
  const type = `multipart/related; type="application/xop+xml"; boundary="${boundary}"; start="<root.message@kyocera>"; start-info="application/soap+xml"`;
  return { result, type, data: Buffer.concat(parts), page, broken: page && s.brokenPage === session.next };
}

const readBody = req => new Promise((ok, fail) => {
  const parts = [];
  req.on('data', c => parts.push(c)).on('end', () => ok(Buffer.concat(parts).toString())).on('error', fail);
});

async function handle(req, res) {
  const p = new URL(req.url, 'http://localhost').pathname;
  const body = await readBody(req);
  const s = scanner();
  const action = (tag(body, 'Action') ?? '').split('/').pop();
  const answer = (code, text = '', extra = {}, type = 'application/soap+xml; charset=UTF-8') => {
    record({ path: p, action, status: code, ...extra });
    res.writeHead(code, { 'content-type': type });
    res.end(text);
  };
  if (req.method !== 'POST' || p !== SERVICE) return answer(404);
  if (s.down) return answer(503);
  const operationId = tag(body, 'operation_id');
  const session = sessions.get(operationId);
  switch (action) {
    case 'get_service_information':
      return answer(200, elements(action, { result: 'SUCCESS', model_name: s.modelName }));
    case 'open_session': {
      const id = String(++lastId);
      sessions.set(id, {});
      return answer(200, elements(action, { result: 'SUCCESS', operation_id: id }), { operationId: id });
    }
    case 'start_scan': {
      const { settings, result } = startScan(s, body, session);
      return answer(200, element(action, result), { operationId, settings, result, sides: session?.pages?.length });
    }
    case 'retrieve_image': {
      const { result, type, data, page, broken } = retrieveImage(s, session);
      const extra = { operationId, result, page: page && { side: page.side, upsideDown: page.upsideDown, width: page.widthPx + page.overscanPx, height: page.heightPx, dpi: page.dpi, broken } };
      if (!broken) return answer(200, data, extra, type);
      record({ path: p, action, status: 200, ...extra });
      res.writeHead(200, { 'content-type': type, 'content-length': data.length });
      return res.write(data.subarray(0, data.length >> 1), () => res.destroy());
    }
    case 'close_session':
      sessions.delete(operationId);
      return answer(200, element(action, session ? 'SUCCESS' : 'FAILURE'), { operationId, closed: !!session });
    default:
      return answer(400, '', { reason: 'unknown action' });
  }
}

fs.mkdirSync(DATA, { recursive: true });
http.createServer((req, res) => handle(req, res).catch(e => {
  console.error(e);
  if (!res.headersSent) res.writeHead(500);
  res.end();
})).listen(PORT, '127.0.0.1', () => console.log(`Kyocera scanner stand-in on http://localhost:${PORT}${SERVICE} (data ${DATA})`));
