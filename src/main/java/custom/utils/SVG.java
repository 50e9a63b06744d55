package custom.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;

import com.dalvetec.design.Layer;
import com.dalvetec.design.Stroke;

import java.util.List;

/**
 * The result of SVGParser: the drawing already converted into design layers, in document
 * coordinates (pixels).
 */
public class SVG {
	
	// longest side of the preview bitmap
	private static final int MAX_PREVIEW = 2048;
	
	public List<Layer> layers;
	
	// document size from the root element, 0 when the file gives none
	float width, height;
	
	/**
	 * Renders the layers into a new bitmap of the document size (or of the drawing's bounds when
	 * the file gives no size), scaled down so that no side exceeds MAX_PREVIEW pixels.
	 */
	public Bitmap createDrawable() {
		RectF area = new RectF(0, 0, width, height);
		if (width <= 0 || height <= 0) {
			area.setEmpty();
			RectF r = new RectF();
			for (Layer layer : layers) {
				for (Stroke stroke : layer.strokes) {
					stroke.attributes.path.computeBounds(r, false);
					area.union(r);
				}
			}
		}
		float scale = Math.min(1f, MAX_PREVIEW / Math.max(1f, Math.max(area.width(), area.height())));
		int w = Math.max(1, (int) Math.ceil(area.width() * scale));
		int h = Math.max(1, (int) Math.ceil(area.height() * scale));
		
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.scale(scale, scale);
		canvas.translate(-area.left, -area.top);
		for (Layer layer : layers) {
			if (!layer.visible)
				continue;
			int save = canvas.saveLayerAlpha(null, (int) (255 * layer.opacity));
			for (Stroke stroke : layer.strokes) {
				stroke.attributes.style.drawPath(canvas, stroke.attributes.path);
			}
			canvas.restoreToCount(save);
		}
		return bitmap;
	}
	
}
