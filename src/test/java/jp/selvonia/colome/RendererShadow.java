// Stands in for the GPU, which Robolectric does not have: GLUtils.texSubImage2D keeps what was
// uploaded (target, offset and a copy of the bitmap's pixels, row by row) instead of drawing it.
package jp.selvonia.colome;

import android.graphics.Bitmap;
import android.opengl.GLUtils;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@Implements(GLUtils.class)
public class RendererShadow {

    /**
     * One texSubImage2D call: target, offset, size and ARGB pixels, row-major with width ints per
     * row.
     */
    public static class Upload {
        public int target;
        public int x;
        public int y;
        public int width;
        public int height;
        public int[] pixels;
    }

    /**
     * Static and shared by every test, so each test clears it before it runs.
     */
    public static final List<Upload> uploads = Collections.synchronizedList(new ArrayList<Upload>());

    @Implementation
    protected static void texSubImage2D(int target, int level, int xoffset, int yoffset, Bitmap bitmap) {
        Upload upload = new Upload();
        upload.target = target;
        upload.x = xoffset;
        upload.y = yoffset;
        upload.width = bitmap.getWidth();
        upload.height = bitmap.getHeight();
        // The pixels are copied now, so a later change to or recycling of the bitmap does not
        // alter the record. A 2x3 bitmap gives 6 ints.
        upload.pixels = new int[upload.width * upload.height];
        bitmap.getPixels(upload.pixels, 0, upload.width, 0, 0, upload.width, upload.height);
        uploads.add(upload);
    }
}
