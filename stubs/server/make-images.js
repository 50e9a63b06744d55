// Writes the plain shape images that the search of server.js finds: node make-images.js
const fs = require('fs');
const path = require('path');
const { PNG } = require('pngjs');

const SIZE = 64;

/** A SIZE x SIZE PNG, transparent except where inside(x, y) holds, which gets color [r, g, b]. */
function draw(file, color, inside) {
	const png = new PNG({ width: SIZE, height: SIZE });
	for (let y = 0; y < SIZE; y++) {
		for (let x = 0; x < SIZE; x++) {
			const i = (y * SIZE + x) * 4;
			const on = inside(x + 0.5, y + 0.5);
			png.data[i] = color[0];
			png.data[i + 1] = color[1];
			png.data[i + 2] = color[2];
			png.data[i + 3] = on ? 255 : 0;
		}
	}
	fs.writeFileSync(path.join(__dirname, 'images', file), PNG.sync.write(png));
}

fs.mkdirSync(path.join(__dirname, 'images'), { recursive: true });
draw('red-circle.png', [220, 30, 30], (x, y) => (x - 32) * (x - 32) + (y - 32) * (y - 32) <= 28 * 28);
draw('blue-square.png', [30, 60, 220], (x, y) => x >= 8 && x <= 56 && y >= 8 && y <= 56);
// a triangle crown over a trunk
draw('green-tree.png', [30, 160, 50], (x, y) => (y >= 4 && y <= 44 && Math.abs(x - 32) <= (y - 4) * 0.6) || (x >= 27 && x <= 37 && y > 44 && y <= 60));
