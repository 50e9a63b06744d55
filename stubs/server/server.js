// A stand-in for the app's online server, for runs and tests on this machine. The app talks to
// www.studio.example, www.uploads.example and ajax.googleapis.com on
// port 80; a run points those names at 127.0.0.1 (the JVM's -Djdk.net.hosts.file=stubs/server/hosts)
// and this server does the work for real:
//   POST /uploader.php                   stores the "uploadedfile" part of a multipart upload
//   GET  /listImages.php                 [{"name": ..., "url": "http://<host>/uploads/<file>"}, ...]
//   GET  /uploads/<file>                 a stored upload
//   POST /painter/psd/psd_creator.php    builds a layered PSD from the "upload[]" PNG parts and
//                                        answers its path relative to /painter/psd/
//   GET  /painter/psd/<file>             a built PSD
//   GET  /ajax/services/search/images?q= {"responseData": {"results": [{"tbUrl", "unescapedUrl"}]}}
//                                        for the images in images/ whose file name holds the words
//   GET  /images/<file>                  one of those images
// Listens on 127.0.0.1, port $PORT (default 80); stores under $DATA_DIR (default data/ here).

const http = require('http');
const fs = require('fs');
const path = require('path');
const { PNG } = require('pngjs');
const { writePsdBuffer } = require('ag-psd');

const PORT = parseInt(process.env.PORT || '80', 10);
const DATA_DIR = path.resolve(process.env.DATA_DIR || path.join(__dirname, 'data'));
const UPLOADS_DIR = path.join(DATA_DIR, 'uploads');
const PSD_DIR = path.join(DATA_DIR, 'psd');
const IMAGES_DIR = path.join(__dirname, 'images');
// the stored uploads in upload order: [{"name": title sent with it, "file": stored file name}]
const INDEX_FILE = path.join(DATA_DIR, 'uploads.json');

fs.mkdirSync(UPLOADS_DIR, { recursive: true });
fs.mkdirSync(PSD_DIR, { recursive: true });

const TYPES = { '.png': 'image/png', '.jpg': 'image/jpeg', '.jpeg': 'image/jpeg', '.psd': 'image/vnd.adobe.photoshop' };

let counter = 0;

/** A new file name that no earlier one has: time, counter, then the given name. */
function uniqueName(name) {
	return Date.now() + '-' + (counter++) + '-' + name.replace(/[^A-Za-z0-9._-]/g, '_');
}

function readIndex() {
	return fs.existsSync(INDEX_FILE) ? JSON.parse(fs.readFileSync(INDEX_FILE, 'utf8')) : [];
}

/**
 * The parts of a multipart/form-data body: [{name, filename, type, data}]. filename is the last
 * path element of what the client sent (the app sends absolute paths), or null for text parts.
 */
function parseMultipart(body, contentType) {
	const m = /boundary=(?:"([^"]+)"|([^;]+))/i.exec(contentType || '');
	if (!m) return [];
	const delimiter = Buffer.from('\r\n--' + (m[1] || m[2]).trim());
	const data = Buffer.concat([Buffer.from('\r\n'), body]);
	const parts = [];
	let start = data.indexOf(delimiter);
	while (start !== -1) {
		const from = start + delimiter.length;
		const next = data.indexOf(delimiter, from);
		if (next === -1 || data.slice(from, from + 2).toString() === '--') break;
		// skip the line break after the delimiter, then split headers from content
		const part = data.slice(data.indexOf('\r\n', from) + 2, next);
		const split = part.indexOf('\r\n\r\n');
		const headers = part.slice(0, split).toString('utf8');
		const disposition = /content-disposition:([^\r\n]*)/i.exec(headers);
		const name = disposition && /\bname="([^"]*)"/i.exec(disposition[1]);
		const filename = disposition && /\bfilename="([^"]*)"/i.exec(disposition[1]);
		const type = /content-type:\s*([^\r\n]*)/i.exec(headers);
		parts.push({
			name: name ? name[1] : null,
			filename: filename ? path.basename(filename[1].replace(/\\/g, '/')) : null,
			type: type ? type[1].trim() : null,
			data: part.slice(split + 4)
		});
		start = next;
	}
	return parts;
}

/** The file extension that the bytes show, for stored files sent without one. */
function sniffExtension(data) {
	if (data[0] === 0xff && data[1] === 0xd8) return '.jpg';
	if (data.slice(1, 4).toString() === 'PNG') return '.png';
	return '';
}

function upload(req, body) {
	const parts = parseMultipart(body, req.headers['content-type']);
	const file = parts.find((p) => p.name === 'uploadedfile');
	if (!file) return [400, 'no uploadedfile part'];
	const text = parts.find((p) => p.name === 'name');
	let stored = uniqueName(file.filename || 'upload');
	if (!path.extname(stored)) stored += sniffExtension(file.data);
	fs.writeFileSync(path.join(UPLOADS_DIR, stored), file.data);
	const index = readIndex();
	index.push({ name: text ? text.data.toString('utf8') : '', file: stored });
	fs.writeFileSync(INDEX_FILE, JSON.stringify(index, null, 1));
	return [200, stored];
}

function listImages(base) {
	// newest first
	return JSON.stringify(readIndex().reverse().map((u) => ({ name: u.name, url: base + '/uploads/' + u.file })));
}

/** Lays b over a (both RGBA, same size) with source-over blending. */
function blendOver(a, b) {
	for (let i = 0; i < a.length; i += 4) {
		const sa = b[i + 3] / 255, da = a[i + 3] / 255;
		const oa = sa + da * (1 - sa);
		for (let c = 0; c < 3; c++) {
			a[i + c] = oa === 0 ? 0 : Math.round((b[i + c] * sa + a[i + c] * da * (1 - sa)) / oa);
		}
		a[i + 3] = Math.round(oa * 255);
	}
}

function createPsd(req, body) {
	const layers = parseMultipart(body, req.headers['content-type']).filter((p) => p.name === 'upload[]');
	if (layers.length === 0) return [400, 'no upload[] parts'];
	const pngs = layers.map((p) => PNG.sync.read(p.data));
	const width = Math.max(...pngs.map((p) => p.width));
	const height = Math.max(...pngs.map((p) => p.height));
	const composite = new Uint8ClampedArray(width * height * 4);
	// the first posted PNG is the bottom layer (ag-psd lists children bottom to top)
	const children = pngs.map((png, i) => {
		const full = new Uint8ClampedArray(width * height * 4);
		for (let y = 0; y < png.height; y++) {
			full.set(png.data.subarray(y * png.width * 4, (y + 1) * png.width * 4), y * width * 4);
		}
		blendOver(composite, full);
		const name = layers[i].filename ? layers[i].filename.replace(/\.png$/i, '') : 'layer' + i;
		return { name: name, top: 0, left: 0, imageData: { width: width, height: height, data: full } };
	});
	const psd = { width: width, height: height, children: children, imageData: { width: width, height: height, data: composite } };
	const file = uniqueName('layers.psd');
	fs.writeFileSync(path.join(PSD_DIR, file), writePsdBuffer(psd, { noBackground: true }));
	// the app prepends http://<host>/painter/psd/ to this answer
	return [200, file];
}

/** The images of images/ whose file name holds every word of the query, at most max. */
function search(base, query, max) {
	const words = query.toLowerCase().split(/\s+/).filter((w) => w.length > 0);
	const names = fs.readdirSync(IMAGES_DIR).filter((f) => words.length > 0 && words.every((w) => f.toLowerCase().includes(w)));
	const results = names.sort().slice(0, max).map((f) => {
		const url = base + '/images/' + encodeURIComponent(f);
		return { tbUrl: url, unescapedUrl: url };
	});
	return JSON.stringify({ responseData: { results: results } });
}

function sendFile(res, dir, name) {
	const file = path.join(dir, path.basename(decodeURIComponent(name)));
	if (!fs.existsSync(file)) return send(res, 404, 'not found');
	res.writeHead(200, { 'Content-Type': TYPES[path.extname(file).toLowerCase()] || 'application/octet-stream' });
	res.end(fs.readFileSync(file));
}

function send(res, status, text, type) {
	res.writeHead(status, { 'Content-Type': type || 'text/plain; charset=utf-8' });
	res.end(text);
}

const server = http.createServer((req, res) => {
	const chunks = [];
	req.on('data', (c) => chunks.push(c));
	req.on('end', () => {
		const url = new URL(req.url, 'http://localhost');
		const p = url.pathname;
		const base = 'http://' + (req.headers.host || 'www.studio.example');
		console.log(new Date().toISOString(), req.method, req.headers.host, req.url);
		try {
			let m;
			if (req.method === 'POST' && p === '/uploader.php') {
				const [status, text] = upload(req, Buffer.concat(chunks));
				send(res, status, text);
			} else if (req.method === 'POST' && p === '/painter/psd/psd_creator.php') {
				const [status, text] = createPsd(req, Buffer.concat(chunks));
				send(res, status, text);
			} else if (req.method !== 'GET') {
				send(res, 405, 'method not allowed');
			} else if (p === '/listImages.php') {
				send(res, 200, listImages(base), 'application/json');
			} else if (p === '/ajax/services/search/images') {
				const max = parseInt(url.searchParams.get('rsz') || '8', 10);
				send(res, 200, search(base, url.searchParams.get('q') || '', max), 'application/json');
			} else if ((m = /^\/uploads\/([^/]+)$/.exec(p))) {
				sendFile(res, UPLOADS_DIR, m[1]);
			} else if ((m = /^\/painter\/psd\/([^/]+)$/.exec(p))) {
				sendFile(res, PSD_DIR, m[1]);
			} else if ((m = /^\/images\/([^/]+)$/.exec(p))) {
				sendFile(res, IMAGES_DIR, m[1]);
			} else {
				send(res, 404, 'not found');
			}
		} catch (e) {
			console.error(e);
			send(res, 500, String(e));
		}
	});
});

server.listen(PORT, '127.0.0.1', () => {
	console.log('server stand-in on 127.0.0.1:' + PORT + ', data in ' + DATA_DIR);
});
