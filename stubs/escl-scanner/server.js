// Stand-in for an eSCL scanner (the device side of escl/EsclApi.java and EsclScannerAdapter), for
// runs on this machine only. Under /eSCL it serves ScannerCapabilities, ScannerStatus, POST ScanJobs
// (201 with Location /eSCL/ScanJobs/<uuid>; 409 for settings it cannot do; 503 while down or busy
// with another job), GET ScanJobs/<uuid>/NextDocument (the job's next side as a JPEG made at the
// job's resolution and scan region by ../scanner-pages/pages.js, after pageSeconds of scanning; 404
// when the job has no more) and DELETE ScanJobs/<uuid>. What the scanner is comes from
// <data>/scanner.json, read at each request: makeAndModel, serialNumber, resolutions (dpi),
// feederSheets, feederFrontsUpsideDown, overscanMm (what it sees past the paper's right edge),
// pageSeconds, brokenPage (that side of each job breaks off half sent; 0 for none), down (answers
// 503). Every request and what it served is appended to <data>/record.jsonl.
// Settings: ESCL_PORT (default 8632), ESCL_DATA_DIR (default ./data beside this file).
'use strict';
const http = require('node:http');
const fs = require('node:fs');
const path = require('node:path');
const crypto = require('node:crypto');
const { makePage, sides } = require('../scanner-pages/pages.js');

const PORT = Number(process.env.ESCL_PORT || 8632);
const DATA = path.resolve(process.env.ESCL_DATA_DIR || path.join(__dirname, 'data'));
const ROOT = '/eSCL';
const NS = 'xmlns:pwg="http://www.pwg.org/schemas/2010/12/sm" xmlns:scan="http://schemas.hp.com/imaging/escl/2011/05/03"';
const jobs = new Map();

const scanner = () => JSON.parse(fs.readFileSync(path.join(DATA, 'scanner.json'), 'utf8'));
const record = entry => fs.appendFileSync(path.join(DATA, 'record.jsonl'), JSON.stringify({ at: new Date().toISOString(), ...entry }) + '\n');
const tag = (xml, name) => (new RegExp(`<(?:[\\w-]+:)?${name}>\\s*([^<]*?)\\s*</`).exec(xml) ?? [])[1];
const xml = body => `<?xml version="1.0" encoding="UTF-8"?>\n${body}`;

function capabilities(s) {
  const caps = `<scan:MinWidth>16</scan:MinWidth><scan:MaxWidth>2550</scan:MaxWidth><scan:MinHeight>16</scan:MinHeight><scan:MaxHeight>4200</scan:MaxHeight>
    <scan:SettingProfiles><scan:SettingProfile><scan:ColorModes><scan:ColorMode>RGB24</scan:ColorMode></scan:ColorModes>
    <scan:ContentTypes><pwg:ContentType>Photo</pwg:ContentType><pwg:ContentType>Text</pwg:ContentType></scan:ContentTypes>
    <scan:DocumentFormats><pwg:DocumentFormat>image/jpeg</pwg:DocumentFormat></scan:DocumentFormats>
    <scan:SupportedResolutions><scan:DiscreteResolutions>${s.resolutions.map(r => `<scan:DiscreteResolution><scan:XResolution>${r}</scan:XResolution><scan:YResolution>${r}</scan:YResolution></scan:DiscreteResolution>`).join('')}</scan:DiscreteResolutions></scan:SupportedResolutions>
    </scan:SettingProfile></scan:SettingProfiles>`;
  return xml(`<scan:ScannerCapabilities ${NS}><pwg:Version>2.63</pwg:Version><pwg:MakeAndModel>${s.makeAndModel}</pwg:MakeAndModel>
  <pwg:SerialNumber>${s.serialNumber}</pwg:SerialNumber><scan:UUID>${crypto.createHash('md5').update(s.serialNumber).digest('hex')}</scan:UUID>
  <scan:Platen><scan:PlatenInputCaps>${caps}</scan:PlatenInputCaps></scan:Platen>
  <scan:Adf><scan:AdfSimplexInputCaps>${caps}</scan:AdfSimplexInputCaps><scan:AdfDuplexInputCaps>${caps}</scan:AdfDuplexInputCaps><scan:FeederCapacity>50</scan:FeederCapacity></scan:Adf>
</scan:ScannerCapabilities>`);
}

function status(s) {
  const busy = [...jobs.values()].some(j => j.state === 'Processing');
  const info = [...jobs.entries()].slice(-10).map(([id, j]) => `<scan:JobInfo><pwg:JobUri>${ROOT}/ScanJobs/${id}</pwg:JobUri><pwg:JobUuid>${id}</pwg:JobUuid>
    <scan:Age>${Math.round((Date.now() - j.created) / 1000)}</scan:Age><pwg:ImagesCompleted>${j.next}</pwg:ImagesCompleted><pwg:ImagesToTransfer>${j.pages.length - j.next}</pwg:ImagesToTransfer>
    <pwg:JobState>${j.state}</pwg:JobState><pwg:JobStateReasons><pwg:JobStateReason>${j.state === 'Processing' ? 'JobScanning' : 'JobCompletedSuccessfully'}</pwg:JobStateReason></pwg:JobStateReasons></scan:JobInfo>`);
  return xml(`<scan:ScannerStatus ${NS}><pwg:Version>2.63</pwg:Version><pwg:State>${s.down ? 'Down' : busy ? 'Processing' : 'Idle'}</pwg:State>
  <scan:Jobs>${info.join('')}</scan:Jobs></scan:ScannerStatus>`);
}

// A new job from ScanSettings: the sides it will deliver, at its resolution and scan region.
function newJob(s, body) {
  const settings = {
    inputSource: tag(body, 'InputSource'), duplex: tag(body, 'Duplex') === 'true',
    xResolution: Number(tag(body, 'XResolution')), yResolution: Number(tag(body, 'YResolution')),
    width: Number(tag(body, 'Width')), height: Number(tag(body, 'Height')),
    colorMode: tag(body, 'ColorMode'), documentFormat: tag(body, 'DocumentFormatExt') ?? tag(body, 'DocumentFormat'),
  };
  const dpi = settings.xResolution;
  const problem = !['Platen', 'Feeder'].includes(settings.inputSource) ? 'input source'
    : dpi !== settings.yResolution || !s.resolutions.includes(dpi) ? 'resolution'
      : settings.documentFormat !== 'image/jpeg' ? 'document format'
        : !(settings.width > 0 && settings.height > 0) ? 'scan region' : null;
  if (problem) return { settings, problem };
  const paper = { widthPx: Math.round(settings.width * dpi / 300), heightPx: Math.round(settings.height * dpi / 300), dpi, overscanPx: Math.round(s.overscanMm * dpi / 25.4) };
  const pages = sides({ feeder: settings.inputSource === 'Feeder', duplex: settings.duplex, sheets: s.feederSheets, frontsUpsideDown: s.feederFrontsUpsideDown })
    .map(side => ({ ...paper, ...side }));
  return { settings, pages, next: 0, state: 'Processing', created: Date.now() };
}

const readBody = req => new Promise((ok, fail) => {
  const parts = [];
  req.on('data', c => parts.push(c)).on('end', () => ok(Buffer.concat(parts).toString())).on('error', fail);
});

async function handle(req, res) {
  const p = new URL(req.url, 'http://localhost').pathname;
  const body = await readBody(req);
  const s = scanner();
  const answer = (code, headers = {}, text = '', extra = {}) => {
    record({ method: req.method, path: p, status: code, ...extra });
    res.writeHead(code, headers);
    res.end(text);
  };
  const jobMatch = new RegExp(`^${ROOT}/ScanJobs/([\\w-]+)(/NextDocument)?$`).exec(p);
  const job = jobMatch && !jobs.get(jobMatch[1])?.deleted && jobs.get(jobMatch[1]);
  if (req.method === 'GET' && p === `${ROOT}/ScannerStatus`) return answer(200, { 'content-type': 'text/xml' }, status(s));
  if (s.down) return answer(503);
  if (req.method === 'GET' && p === `${ROOT}/ScannerCapabilities`) return answer(200, { 'content-type': 'text/xml' }, capabilities(s));
  if (req.method === 'POST' && p === `${ROOT}/ScanJobs`) {
    if ([...jobs.values()].some(j => j.state === 'Processing')) return answer(503, {}, '', { reason: 'busy' });
    const created = newJob(s, body);
    if (created.problem) return answer(409, {}, '', { settings: created.settings, reason: `unsupported ${created.problem}` });
    const id = crypto.randomUUID();
    jobs.set(id, created);
    return answer(201, { location: `${ROOT}/ScanJobs/${id}` }, '', { job: id, settings: created.settings, sides: created.pages.length });
  }
  if (req.method === 'GET' && job && jobMatch[2]) {
    if (job.next >= job.pages.length) {
      if (job.state === 'Processing') job.state = 'Completed';
      return answer(404, {}, '', { job: jobMatch[1] });
    }
    const index = job.next++;
    const { widthPx, heightPx, overscanPx, dpi, side, upsideDown } = job.pages[index];
    const jpeg = makePage(job.pages[index]);
    await new Promise(ok => setTimeout(ok, (s.pageSeconds ?? 0) * 1000));
    const broken = s.brokenPage === index + 1;
    const page = { side, upsideDown, width: widthPx + overscanPx, height: heightPx, dpi, bytes: jpeg.length, broken };
    if (!broken) return answer(200, { 'content-type': 'image/jpeg', 'content-length': jpeg.length }, jpeg, { job: jobMatch[1], page });
    record({ method: req.method, path: p, status: 200, job: jobMatch[1], page });
    res.writeHead(200, { 'content-type': 'image/jpeg', 'content-length': jpeg.length });
    return res.write(jpeg.subarray(0, jpeg.length >> 1), () => res.destroy());
  }
  if (req.method === 'DELETE' && job && !jobMatch[2]) {
    if (job.state === 'Processing') job.state = 'Canceled';
    job.deleted = true;
    return answer(200, {}, '', { job: jobMatch[1], deleted: true });
  }
  answer(404);
}

fs.mkdirSync(DATA, { recursive: true });
http.createServer((req, res) => handle(req, res).catch(e => {
  console.error(e);
  if (!res.headersSent) res.writeHead(500);
  res.end();
})).listen(PORT, '127.0.0.1', () => console.log(`eSCL scanner stand-in on http://localhost:${PORT}${ROOT} (data ${DATA})`));
