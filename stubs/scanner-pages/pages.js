// Part of the scanner stand-ins (stubs/escl-scanner, stubs/kyocera-scanner), for runs on this machine
// only: makes the JPEG image of one scanned side as a scanner delivers it. The paper (widthPx x
// heightPx at dpi) is white with a red square at its top left and one black bar per side number
// along its top; a dark band overscanPx wide on its right is what the scanner sees past the paper.
// upsideDown turns the paper (not the band) by 180 degrees. Colours change only at 8 x 8 pixel
// blocks, so a plain baseline encoder whose blocks carry only their DC value makes the JPEG.
'use strict';

const WHITE = [255, 255, 255], RED = [220, 0, 0], BLACK = [0, 0, 0], BAND = [64, 64, 64];

function colourAt({ widthPx: w, heightPx: h, dpi, side, upsideDown }) {
  const u = dpi / 3;
  return (x, y) => {
    if (x >= w) return BAND;
    if (upsideDown) [x, y] = [w - 1 - x, h - 1 - y];
    if (y < u || y >= 4 * u) return WHITE;
    if (x >= u && x < 4 * u) return RED;
    const bar = x - 5 * u;
    return bar >= 0 && bar < side * 1.2 * u && bar % (1.2 * u) < 0.6 * u ? BLACK : WHITE;
  };
}

const u16 = n => [n >> 8, n & 255];
const segment = (marker, body) => [0xff, marker, ...u16(body.length + 2), ...body];

/** The JPEG of one side: { widthPx, heightPx, dpi, side, upsideDown, overscanPx }. */
function makePage(page) {
  const width = page.widthPx + (page.overscanPx ?? 0), height = page.heightPx, colour = colourAt(page);
  // Huffman tables: DC size 0 is '0', sizes 1..11 are 10000..11010; the only AC symbol, EOB, is '0'.
  const dcBits = [1, 0, 0, 0, 11, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0];
  const acBits = [1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0];
  const head = [0xff, 0xd8,
    ...segment(0xe0, [...Buffer.from('JFIF\0'), 1, 1, 1, ...u16(page.dpi), ...u16(page.dpi), 0, 0]),
    ...segment(0xdb, [0, ...new Array(64).fill(1)]),
    ...segment(0xc0, [8, ...u16(height), ...u16(width), 3, 1, 0x11, 0, 2, 0x11, 0, 3, 0x11, 0]),
    ...segment(0xc4, [0x00, ...dcBits, ...Array.from({ length: 12 }, (_, i) => i), 0x10, ...acBits, 0]),
    ...segment(0xda, [3, 1, 0, 2, 0, 3, 0, 0, 63, 0])];
  const data = [];
  let acc = 0, n = 0;
  const put = (bits, len) => {
    for (let i = len - 1; i >= 0; i--) {
      acc = (acc << 1) | ((bits >> i) & 1);
      if (++n === 8) {
        data.push(acc);
        if (acc === 0xff) data.push(0);
        acc = n = 0;
      }
    }
  };
  const previous = [0, 0, 0];
  for (let by = 0; by < Math.ceil(height / 8); by++) {
    for (let bx = 0; bx < Math.ceil(width / 8); bx++) {
      const [r, g, b] = colour(bx * 8 + 4, by * 8 + 4);
      const ycc = [0.299 * r + 0.587 * g + 0.114 * b,
        128 - 0.168736 * r - 0.331264 * g + 0.5 * b,
        128 + 0.5 * r - 0.418688 * g - 0.081312 * b];
      ycc.forEach((v, c) => {
        const dc = Math.round(8 * (v - 128)), diff = dc - previous[c];
        previous[c] = dc;
        const size = diff === 0 ? 0 : Math.floor(Math.log2(Math.abs(diff))) + 1;
        if (size === 0) put(0, 1);
        else put(0b10000 + size - 1, 5), put(diff < 0 ? diff + (1 << size) - 1 : diff, size);
        put(0, 1);
      });
    }
  }
  if (n > 0) put((1 << (8 - n)) - 1, 8 - n);
  return Buffer.concat([Buffer.from(head), Buffer.from(data), Buffer.from([0xff, 0xd9])]);
}

/**
 * The sides a job delivers: the glass holds one upright page; the feeder holds `sheets` sheets,
 * delivered front and back when duplex, fronts only otherwise, fronts upside down when
 * frontsUpsideDown.
 */
function sides({ feeder, duplex, sheets = 1, frontsUpsideDown = false }) {
  if (!feeder) return [{ side: 1, upsideDown: false }];
  const all = [];
  for (let s = 1; s <= 2 * sheets; s++) {
    if (s % 2 === 1 || duplex) all.push({ side: s, upsideDown: s % 2 === 1 && frontsUpsideDown });
  }
  return all;
}

module.exports = { makePage, sides };
