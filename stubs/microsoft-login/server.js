// Stand-in for the Microsoft sign-in (OAuth 2.0 device-code flow) that the connector's
// microsoft/MicrosoftAuthentication.java uses, for runs on this machine only:
//   POST /oauth2/v2.0/devicecode  (client_id, scope)                   -> device_code, user_code, ...
//   POST /oauth2/v2.0/token       (grant_type device_code | refresh_token) -> access and refresh tokens
//   GET  /device                  the page where the user enters the code ("signs in");
//   POST /device                  user_code=... (also: curl -d user_code=CODE http://localhost:8635/device)
// Settings: MICROSOFT_PORT (8635), MICROSOFT_DATA_DIR (./data), MICROSOFT_INTERVAL (polling interval
// in seconds, 5), MICROSOFT_TOKEN_SECONDS (access token lifetime, 120). Every request and answer is
// appended to record.jsonl in the data folder; the codes and tokens it issued are kept in state.json.
'use strict';
const http = require('node:http');
const fs = require('node:fs');
const path = require('node:path');
const crypto = require('node:crypto');

const PORT = Number(process.env.MICROSOFT_PORT || 8635);
const DATA = path.resolve(process.env.MICROSOFT_DATA_DIR || path.join(__dirname, 'data'));
const INTERVAL = Number(process.env.MICROSOFT_INTERVAL || 5);
const TOKEN_SECONDS = Number(process.env.MICROSOFT_TOKEN_SECONDS || 120);
const CODE_SECONDS = 900;
const BASE_URL = `http://localhost:${PORT}`;
const STATE = path.join(DATA, 'state.json');

fs.mkdirSync(DATA, { recursive: true });
// codes: device_code -> { userCode, clientId, scope, expires, signedIn }; refresh: refresh_token -> clientId
const state = fs.existsSync(STATE) ? JSON.parse(fs.readFileSync(STATE, 'utf8')) : { codes: {}, refresh: {} };
const save = () => fs.writeFileSync(STATE, JSON.stringify(state, null, 2));
const record = entry => fs.appendFileSync(path.join(DATA, 'record.jsonl'), JSON.stringify({ at: new Date().toISOString(), ...entry }) + '\n');
const stamp = () => new Date().toISOString().slice(11, 23);

function issueTokens(clientId) {
  const tokens = { token_type: 'Bearer', expires_in: TOKEN_SECONDS, access_token: crypto.randomBytes(24).toString('hex'), refresh_token: crypto.randomBytes(24).toString('hex') };
  state.refresh[tokens.refresh_token] = clientId;
  return [200, tokens];
}

function deviceCode(form) {
  if (!form.client_id) return [400, { error: 'invalid_request', error_description: 'client_id missing' }];
  const userCode = crypto.randomBytes(4).toString('hex').toUpperCase();
  const code = crypto.randomBytes(24).toString('hex');
  state.codes[code] = { userCode, clientId: form.client_id, scope: form.scope, expires: Date.now() + CODE_SECONDS * 1000, signedIn: false };
  return [200, { device_code: code, user_code: userCode, verification_uri: `${BASE_URL}/device`, expires_in: CODE_SECONDS, interval: INTERVAL,
    message: `To sign in, open ${BASE_URL}/device and enter the code ${userCode}.` }];
}

function token(form) {
  if (form.grant_type === 'urn:ietf:params:oauth:grant-type:device_code') {
    const c = state.codes[form.device_code];
    if (!c || c.clientId !== form.client_id) return [400, { error: 'invalid_grant' }];
    if (Date.now() > c.expires) return [400, { error: 'expired_token' }];
    if (!c.signedIn) return [400, { error: 'authorization_pending' }];
    delete state.codes[form.device_code];
    return issueTokens(c.clientId);
  }
  if (form.grant_type === 'refresh_token') {
    if (state.refresh[form.refresh_token] !== form.client_id) return [400, { error: 'invalid_grant' }];
    delete state.refresh[form.refresh_token];
    return issueTokens(form.client_id);
  }
  return [400, { error: 'unsupported_grant_type' }];
}

function signIn(form) {
  const entry = Object.values(state.codes).find(c => c.userCode === String(form.user_code ?? '').trim().toUpperCase() && Date.now() < c.expires);
  if (!entry) return [404, 'No sign-in waits for this code.'];
  entry.signedIn = true;
  return [200, 'Signed in. The connector fetches its tokens at its next poll.'];
}

const PAGE = '<!doctype html><title>Sign in (stand-in)</title><form method="post">Code: <input name="user_code"> <button>Sign in</button></form>';

http.createServer((req, res) => {
  const parts = [];
  req.on('data', c => parts.push(c)).on('end', () => {
    const form = Object.fromEntries(new URLSearchParams(Buffer.concat(parts).toString()));
    const p = new URL(req.url, BASE_URL).pathname.replace(/^\/+/, '/');
    const route = req.method === 'POST' && p.endsWith('/oauth2/v2.0/devicecode') ? deviceCode
      : req.method === 'POST' && p.endsWith('/oauth2/v2.0/token') ? token
      : req.method === 'POST' && p === '/device' ? signIn : null;
    const [status, answer] = route ? route(form) : req.method === 'GET' && p === '/device' ? [200, PAGE] : [404, { error: 'not_found' }];
    if (route) save();
    record({ method: req.method, path: p, form, status, answer });
    console.log(`${stamp()} ${req.method} ${p} ${form.grant_type ?? ''} -> ${status} ${answer.error ?? ''}`);
    const json = typeof answer === 'object';
    res.writeHead(status, { 'content-type': json ? 'application/json' : 'text/html; charset=utf-8' });
    res.end(json ? JSON.stringify(answer) : answer);
  });
}).listen(PORT, '127.0.0.1', () => console.log(`${stamp()} Microsoft sign-in stand-in on ${BASE_URL} (data ${DATA})`));
