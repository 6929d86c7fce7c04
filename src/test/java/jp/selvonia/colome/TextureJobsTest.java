/*
 * Checks the activity's path from image bytes to GL textures. decodeImageAsync decodes the bytes
 * on another thread and answers a Unity game object with a result and the image id. flushToTexture
 * then uploads a decoded image once through GLUtils.texSubImage2D, and RendererShadow records each
 * upload. updateTextureImage decodes and uploads at an offset in one call, and releaseImage or
 * releaseAllImage drop decoded images before a flush. Native graphics mode gives Bitmap real pixel
 * data for PNG compress and getPixels.
 */
package jp.selvonia.colome;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.opengl.GLES10;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = RendererShadow.class)
public class TextureJobsTest {

    /**
     * The tests expect decoding these bytes to fail, answering 0 with no upload.
     */
    private static final byte[] NOT_AN_IMAGE = {1, 2, 3, 4, 5, 6, 7, 8};
    /** Rows of a 2x3 image, top to bottom. */
    private static final int[] ROWS = {Color.RED, Color.GREEN, Color.BLUE};

    private ColomeUnityPlayerActivity activity;

    @Before
    public void startGame() {
        UnityPlayer.sentMessages.clear();
        RendererShadow.uploads.clear();
        activity = Robolectric.buildActivity(ColomeUnityPlayerActivity.class).setup().get();
    }

    /**
     * Both pixels of row y are ROWS[y], so each row has one colour and a vertical flip shows in
     * the uploaded pixels.
     */
    static byte[] png() {
        Bitmap bitmap = Bitmap.createBitmap(2, ROWS.length, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < ROWS.length; y++) {
            bitmap.setPixel(0, y, ROWS[y]);
            bitmap.setPixel(1, y, ROWS[y]);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** Waits for the game object to get its answer from the decode thread. */
    static void awaitMessage(String message) throws InterruptedException {
        // Polls every 10 ms for at most 500 tries, about five seconds; the assertion after it
        // makes a timeout fail and lists the messages that did arrive.
        for (int i = 0; i < 500 && !UnityPlayer.sentMessages.contains(message); i++) {
            Thread.sleep(10);
        }
        assertTrue(message + " in " + UnityPlayer.sentMessages, UnityPlayer.sentMessages.contains(message));
    }

    private static void assertUpsideDownAt(RendererShadow.Upload upload, int x, int y) {
        assertEquals(GLES10.GL_TEXTURE_2D, upload.target);
        assertEquals(x, upload.x);
        assertEquals(y, upload.y);
        assertEquals(2, upload.width);
        assertEquals(3, upload.height);
        int[] expected = new int[6];
        for (int row = 0; row < 3; row++) {
            // Upload row r must hold ROWS[2 - r]: row 0 is BLUE, the image's bottom row, and row 2
            // is RED, so the plug-in flips the image vertically before uploading.
            expected[row * 2] = expected[row * 2 + 1] = ROWS[2 - row];
        }
        assertArrayEquals(expected, upload.pixels);
    }

    @Test
    public void decodeInBackgroundThenFlushOnce() throws Exception {
        assertTrue(activity.decodeImageAsync(5, png(), "TextureLoader", "OnDecoded"));
        // The answer gives the result first and the image id second: 1 for decoded, 5 for this
        // image.
        awaitMessage("TextureLoader.OnDecoded(1,5)");

        activity.flushToTexture(5);
        activity.flushToTexture(5);

        // The second flush of id 5 adds nothing, so a flush uses up the decoded image.
        assertEquals(1, RendererShadow.uploads.size());
        assertUpsideDownAt(RendererShadow.uploads.get(0), 0, 0);
    }

    @Test
    public void decodeOfNoImageAnswersZero() throws Exception {
        activity.decodeImageAsync(5, NOT_AN_IMAGE, "TextureLoader", "OnDecoded");
        awaitMessage("TextureLoader.OnDecoded(0,5)");

        activity.flushToTexture(5);

        assertTrue(RendererShadow.uploads.isEmpty());
    }

    @Test
    public void updateTextureImageUploadsAtOffset() {
        assertTrue(activity.updateTextureImage(6, png(), 4, 2));
        // Bytes that do not decode give false and no upload; only the PNG above is uploaded, at
        // offset (4,2).
        assertFalse(activity.updateTextureImage(6, NOT_AN_IMAGE, 0, 0));

        assertEquals(1, RendererShadow.uploads.size());
        assertUpsideDownAt(RendererShadow.uploads.get(0), 4, 2);
    }

    @Test
    public void releasedImagesAreNotUploaded() throws Exception {
        activity.decodeImageAsync(5, png(), "TextureLoader", "OnDecoded");
        awaitMessage("TextureLoader.OnDecoded(1,5)");
        // Releasing after the decode answer but before the flush leaves nothing to upload.
        activity.releaseImage(5);
        activity.flushToTexture(5);
        assertTrue(RendererShadow.uploads.isEmpty());

        UnityPlayer.sentMessages.clear();
        activity.decodeImageAsync(5, png(), "TextureLoader", "OnDecoded");
        awaitMessage("TextureLoader.OnDecoded(1,5)");
        // releaseAllImage has the same effect on id 5 as releasing it by id.
        activity.releaseAllImage();
        activity.flushToTexture(5);
        assertTrue(RendererShadow.uploads.isEmpty());

        UnityPlayer.sentMessages.clear();
        // After both kinds of release the same id decodes and uploads again, so releasing does not
        // block later use of that id.
        activity.decodeImageAsync(5, png(), "TextureLoader", "OnDecoded");
        awaitMessage("TextureLoader.OnDecoded(1,5)");
        activity.flushToTexture(5);
        assertEquals(1, RendererShadow.uploads.size());
    }
}
