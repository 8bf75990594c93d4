// Stand-in for the cloud's side of a command: sends one event to the connector connected to the
// running server.js (through its local /_cli/ endpoint) and prints what comes back.
// usage: node cli.js [--wait S] [--ttl S] [--all] [--url URL] NAME [BODY_JSON | @file.json]
//        node cli.js status
// Without a body, the body is <data folder>/commands/NAME.json (or {}). Each {{uuid}} in the body
// becomes a fresh UUID, e.g. for an idempotencyKey that must differ per submission.
'use strict';
const fs = require('node:fs');
const path = require('node:path');
const crypto = require('node:crypto');

const args = process.argv.slice(2);
const opts = { wait: 5, ttl: 30, all: false, url: `http://127.0.0.1:${process.env.CLOUD_PORT || 8088}` };
while (args[0]?.startsWith('--')) {
  const opt = args.shift().slice(2);
  if (opt === 'all') opts.all = true;
  else if (opt in opts) opts[opt] = opt === 'url' ? args.shift() : Number(args.shift());
  else throw new Error(`unknown option --${opt}`);
}
const [name, bodyArg] = args;
if (!name) {
  console.error('usage: node cli.js [--wait S] [--ttl S] [--all] [--url URL] NAME [BODY_JSON | @file.json]\n       node cli.js status');
  process.exit(64);
}
const show = ev => console.log(`${ev.meta?.name}  ${JSON.stringify(ev.body, null, 2)}`);

(async () => {
  if (name === 'status') {
    const res = await fetch(`${opts.url}/_cli/status`);
    return console.log(JSON.stringify(await res.json(), null, 2));
  }
  const fallback = path.join(path.resolve(process.env.CLOUD_DATA_DIR || path.join(__dirname, 'data')), 'commands', `${name}.json`);
  const text = bodyArg === undefined ? (fs.existsSync(fallback) ? fs.readFileSync(fallback, 'utf8') : '{}')
    : bodyArg.startsWith('@') ? fs.readFileSync(bodyArg.slice(1), 'utf8') : bodyArg;
  const body = JSON.parse(text.replaceAll('{{uuid}}', () => crypto.randomUUID()));
  const res = await fetch(`${opts.url}/_cli/send`, {
    method: 'POST',
    headers: { 'content-type': 'application/json' },
    body: JSON.stringify({ name, body, wait: opts.wait, ttl: opts.ttl }),
  });
  const out = await res.json();
  if (!res.ok) {
    console.error(`error: ${out.error}`);
    process.exit(1);
  }
  console.log(`sent ${name} correlationId ${out.correlationId}; replies within ${opts.wait} s: ${out.replies.length}`);
  out.replies.forEach(show);
  if (opts.all && out.others.length) {
    console.log(`-- other events from the connector meanwhile: ${out.others.length}`);
    out.others.forEach(ev => console.log(`${ev.meta?.name}  ${JSON.stringify(ev.body).slice(0, 200)}`));
  }
  process.exit(out.replies.length ? 0 : 2);
})().catch(e => {
  console.error(`error: ${e.cause?.message ?? e.message} (is server.js running at ${opts.url}?)`);
  process.exit(1);
});
