package com.dalvetec.infinitestudio.sketchbook;

import android.graphics.PathMeasure;
import android.graphics.Rect;
import android.graphics.RectF;

import com.dalvetec.infinitestudio.geometry.PathTracer;

import java.util.LinkedList;
import java.util.List;

/**
 * The area a stroke touches, given either by a path with a brush size or by a list of rects. It is
 * reported as a clamped bounding Rect or as 64px tiles.
 */
public class StrokeResult {

    public PathTracer path = new PathTracer();
    float size = 0;
    public Stroke stroke;

    List<RectF> rects = new LinkedList<RectF>();

    public StrokeResult() {

    }

    public StrokeResult(PathTracer path, float size) {
        this.path = path;
        this.size = size;
    }

    public StrokeResult(Stroke stroke) {
        this.stroke = stroke;
        if(stroke != null){
            path = stroke.getPath();
        }
    }

    /**
     * The rects are added to this object's own list; the caller's list is not kept.
     */
    public StrokeResult(List<RectF> rects) {
        for(RectF r : rects)
            this.rects.add(r);
    }

    /**
     * For example, path bounds from 10 to 50 with size 8 give 6 to 54. The result is then clamped
     * to 0..Camera.w and 0..Camera.h.
     */
    public Rect getBounds(){

        //path bounds widened by half the brush size on each side
        RectF rect = new RectF();
        path.computeBounds(rect, false);

        Rect r = new Rect(
                (int)Math.floor(rect.left-size/2)
                ,(int)Math.floor(rect.top-size/2)
                ,(int)Math.ceil(rect.right+size/2)
                ,(int)Math.ceil(rect.bottom+size/2));
//make sure in camera view
        if (r.left < 0)
            r.left = 0;

        if (r.top < 0)
            r.top = 0;

        if (r.right > Camera.w)
            r.right = Camera.w;

        if (r.bottom > Camera.h)
            r.bottom = Camera.h;


        return r;
    }

    //overshoot the last tile by adding 1
    public List<Rect> getTiles() {
        RectF rect = new RectF();
        path.computeBounds(rect, false);

        Rect r = new Rect(
                (int)Math.floor(rect.left-size/2)
                ,(int)Math.floor(rect.top-size/2)
                ,(int)Math.ceil(rect.right+size/2)
                ,(int)Math.ceil(rect.bottom+size/2));
//make sure in camera view
        if (r.left < 0)
            r.left = 0;

        if (r.top < 0)
            r.top = 0;

        if (r.right > Camera.w)
            r.right = Camera.w;

        if (r.bottom > Camera.h)
            r.bottom = Camera.h;

        //tiles are 64px = 1 tile
        int wt = (r.width()/64)+1;
        // The +1 adds a tile even on an exact multiple. A width of 128 gives 3 columns, so the
        // last tiles can reach past the clamped bounds and past the camera edge.
        int ht = (r.height()/64)+1;
        //this is the start of the tile rect
        int startX = r.left;
        int startY = r.top;

        List<Rect> testRects = new LinkedList<Rect>();
        //create a bunch of tiles 64px by 64px
        for(int l = 0; l < wt; l++)
            for(int t = 0; t < ht; t++)
                testRects.add(new Rect(l*64+startX, t*64+startY, (l+1)*64+startX, (t+1)*64+startY));

        //return this
        List<Rect> marked = new LinkedList<Rect>();

        //sample the path every 4px
        PathMeasure pm = new PathMeasure(path, false);
        float dist = 4f;
        float pathLength = pm.getLength();
        float[] pos = new float[2];
        // a is an int that steps by 4, so a path of length 10 is sampled at 0, 4 and 8. An empty
        // path has length 0 and yields no tiles.
        for(int a = 0; a < Math.ceil(pathLength) || (a == 0 && !path.isEmpty()); a+=dist){
            if(!pm.getPosTan(a, pos, null)){
                pos[0] = rect.left;
                pos[1] = rect.top;
            }
            float x = pos[0];
            float y = pos[1];

            //create a rect the size of the brush tip
            float s = size/2f;
            // The int casts truncate toward zero, not down.
            Rect brushRect = new Rect((int)(x-s), (int)(y-s), (int)(x+s), (int)(y+s));

            //test the tiles
            Rect remove;
            // Each sample marks every tile that overlaps its brush rect, one per pass in
            // column-major order.
            do {
            remove = null;
            for(Rect testRect : testRects) {
                //if we get a hit, save it
                if(testRect.contains(brushRect) || Rect.intersects(testRect, brushRect)) {
                    remove = testRect;
                    break;
                }
            }
//only test tiles if they were not hit, also remove from array
            if(remove != null){
                int index = testRects.indexOf(remove);
                //remove from tile list
                Rect removed = testRects.remove(index);
                //add to hit list
                marked.add(removed);
            }
            } while(remove != null);
        }

        return marked;
    }

    /**
     * Returns every tile of the clamped bounds without sampling the path.
     */
    public List<Rect> getFillTiles() {
        RectF rect = new RectF();
        path.computeBounds(rect, false);

        Rect r = new Rect(
                (int)Math.floor(rect.left-size/2)
                ,(int)Math.floor(rect.top-size/2)
                ,(int)Math.ceil(rect.right+size/2)
                ,(int)Math.ceil(rect.bottom+size/2));
//make sure in camera view
        if (r.left < 0)
            r.left = 0;

        if (r.top < 0)
            r.top = 0;

        if (r.right > Camera.w)
            r.right = Camera.w;

        if (r.bottom > Camera.h)
            r.bottom = Camera.h;

        //tiles are 64px = 1 tile
        int wt = (r.width()/64)+1;
        int ht = (r.height()/64)+1;
        //this is the start of the tile rect
        int startX = r.left;
        int startY = r.top;
        List<Rect> testRects = new LinkedList<Rect>();
        //create a bunch of tiles 64px by 64px

        for(int l = 0; l < wt; l++)
            for(int t = 0; t < ht; t++)
                testRects.add(new Rect(l*64+startX, t*64+startY, (l+1)*64+startX, (t+1)*64+startY));
        return testRects;
    }

    public List<Rect> getTilesFromRects() {
        List<Rect> marked;

        // With an empty rect list, the bounds stay at 0,0,0,0. One tile is built, but nothing
        // marks it, so the result is empty.
        if (path.isEmpty()) {
            float start = 0, top = 0, right = 0, bottom = 0;
            for (int i=0; i < rects.size(); i++) {
                RectF rect = rects.get(i);
                if (i==0) {
                    start = rect.left;
                    top = rect.top;
                    right = rect.right;
                    bottom = rect.bottom;
                } else {
                    if (rect.left < start) {
                        start = rect.left;
                    }
                    if (rect.top < top) {
                        top = rect.top;
                    }
                    if (rect.right > right) {
                        right = rect.right;
                    }
                    if (rect.bottom > bottom) {
                        bottom = rect.bottom;
                    }
                }
            }
//bounds for collective rect
            Rect r = new Rect(
                    (int)Math.floor(start)
                    ,(int)Math.floor(top)
                    ,(int)Math.ceil(right)
                    ,(int)Math.ceil(bottom));
//make sure in camera view
            if (r.left < 0)
                r.left = 0;

            if (r.top < 0)
                r.top = 0;

            if (r.right > Camera.w)
                r.right = Camera.w;

            if (r.bottom > Camera.h)
                r.bottom = Camera.h;
            //tiles are 64px = 1 tile
            int wt = (r.width()/64)+1;
            int ht = (r.height()/64)+1;
            //this is the start of the tile rect
            int startX = r.left;
            int startY = r.top;

            List<Rect> testRects = new LinkedList<Rect>();
            //create a bunch of tiles 64px by 64px
            for(int l = 0; l < wt; l++)
                for(int t = 0; t < ht; t++)
                    testRects.add(new Rect(l*64+startX, t*64+startY, (l+1)*64+startX, (t+1)*64+startY));
//get tiles that collide with the rects
            marked = new LinkedList<Rect>();
            for(RectF bRect : rects) {
                Rect brushRect = new Rect((int)bRect.left, (int)bRect.top, (int)bRect.right, (int)bRect.bottom);
//test the tiles
                Rect remove;
                do {
                remove = null;
                for(Rect testRect : testRects) {
                    //if we get a hit, save it
                    if(testRect.contains(brushRect) || Rect.intersects(testRect, brushRect) || brushRect.contains(testRect)) {
                        remove = testRect;
                        break;
                    }
                }
//only test tiles if they were not hit
                if(remove != null) {
                    int index = testRects.indexOf(remove);
                    //remove from tile list
                    Rect removed = testRects.remove(index);
                    //add to hit list
                    marked.add(removed);
                }
                } while(remove != null);
            }

            return marked;
        } else {
            // With size 0 there is no brush width to sample against, so all bounding tiles are
            // used.
            if (size == 0) {
                marked = getFillTiles();
            } else {
                marked = getTiles();
            }
        }

        return marked;
    }
}
