/*
 * Extends Unity's player activity with methods the Unity side calls for three jobs: catching deep
 * links, setting up local and push notifications, and decoding images into existing GL textures.
 * Each URI that opens or re-opens the activity is stored, sent to a Unity object and reported to
 * Adjust. Notification calls go through a ColomeNotificationManager that is created on first use,
 * and push token calls go through GCMUtil. Images decode either on the calling thread or on one
 * background thread per texture id. The asynchronous path needs decodeImageAsync, then the Unity
 * callback, then flushToTexture on the GL thread.
 */
package jp.selvonia.colome;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.opengl.GLES10;
import android.opengl.GLUtils;
import android.os.Bundle;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.HashMap;

import jp.selvonia.colome.notification.ColomeNotificationManager;
import jp.selvonia.colome.notification.ColomeNotificationService;

public class ColomeUnityPlayerActivity extends UnityPlayerActivity {

    private static final String TAG = "Unity";

    /**
     * Name of the Unity object that receives OnRecieveCustomScheme messages.
     */
    private String gameObjectName = "CustomSchemeReciever";
    /**
     * Most recent deep link, kept until pullLastUrl reads it; null means no link is waiting.
     */
    private String lastUrl = null;

    private ColomeNotificationManager notification;

    /**
     * Returns the stored link once and clears it, so a second call returns an empty string until
     * another intent brings data. This lets Unity poll for a link as well as get the message sent
     * when the link arrived.
     */
    public String pullLastUrl() {
        String url = "";
        if (lastUrl != null) {
            url = lastUrl;
            lastUrl = null;
        }
        return url;
    }

    /**
     * Builds a one-shot notification request and hands it to the notification service; timeMS
     * becomes the source's time.
     */
    public void scheduleNotification(int id, String title, String message, String url, long timeMS) {
        getNotificationManager().scheduleNotification(this, id, title, message, url, timeMS);
    }

    /**
     * Same path, but the source is marked as repeating and stores cycleSec and baseHourInDay.
     */
    public void scheduleCycleNotification(int id, String title, String message, String url, long cycleSec, int baseHourInDay) {
        getNotificationManager().scheduleCycleNotification(this, id, title, message, url, cycleSec, baseHourInDay);
    }

    public void cancelNotification(int id) {
        getNotificationManager().cancelNotification(this, id);
    }

    /**
     * Stores the base URL that the service puts in front of its token-disable request path.
     */
    public void setApiHost(String host) {
        ColomeNotificationService.setApiHost(this, host);
    }

    /**
     * Blocks the caller until registration ends, because GCMUtil starts a thread and joins it. The
     * token, or null if registration failed, is saved so the service can compare incoming push
     * targets with it.
     */
    public String getDeviceToken(String senderId) {
        String token = GCMUtil.createDeviceToken(this.getApplicationContext(),senderId, null);
        ColomeNotificationService.saveMyToken(this, token);
        return token;
    }

    /**
     * Also blocks until unregistering finishes; the saved token is left as it was.
     */
    public void deleteDeviceToken() {
        GCMUtil.deleteDeviceToken(this.getApplicationContext());
    }

    /**
     * The receiver instance made here is only used to start the notification service.
     */
    private ColomeNotificationManager getNotificationManager() {
        if (notification == null) {
            notification = new ColomeNotificationManager();
        }
        return notification;
    }

    /**
     * Intents without data are ignored; otherwise the URI is both stored for pullLastUrl and
     * pushed to Unity right away.
     */
    private void checkAndNotifyIntent (Intent intent) {
        if (intent != null && intent.getData() != null) {
            Uri data = intent.getData();
            lastUrl = data.toString();
            Log.d(TAG, "lastUrl = " + lastUrl);
            UnityPlayer.UnitySendMessage(gameObjectName, "OnRecieveCustomScheme", lastUrl);
        }
    }

    @Override
    protected void onNewIntent(final Intent intent)
    {
        Log.d(TAG, "onNewIntent start");
        super.onNewIntent(intent);

        // A re-launch with a new link arrives here rather than in onCreate, so it needs the same
        // handling.
        checkAndNotifyIntent(intent);

        Uri uri = intent.getData();
        // Reports the opening URI to the Adjust SDK.
        Adjust.appWillOpenUrl(uri);
    }

    @Override
    protected void onCreate(final Bundle inBundle) {
        super.onCreate(inBundle);
        Log.d(TAG, "onCreate start");

        Intent intent = getIntent();
        // Handles the link the activity was launched with; later links come through onNewIntent.
        checkAndNotifyIntent(intent);

        Uri uri = intent.getData();
        Adjust.appWillOpenUrl(uri);
    }

    // テクスチャの読込処理キャンセルPOOL
    private final HashMap<Integer, Decoder> workingImages = new HashMap<Integer, Decoder>();

    // テクスチャを読み込む
    public boolean decodeImageAsync(int texPtr, byte[] srcBuffer, String targetGameObjectName, String targetMethodName) {
        // Always returns true. The decode result arrives later as a Unity message to
        // targetMethodName on targetGameObjectName: "1,<texPtr>" on success, "0,<texPtr>" on
        // failure.
        Log.d(TAG, "decodeImageAsync:" + texPtr);

        // Bitmapデコードを別スレッドで起動し、キャンセルできるようにする
        Decoder decoder = null;
        // The lock covers lookup and insert, so two calls for one texture share one decoder;
        // startDecodeImage then cancels the earlier decode before it starts over.
        synchronized (workingImages) {
            decoder = workingImages.get(texPtr);
            if (decoder == null) {
                decoder = new Decoder ();
                workingImages.put (texPtr, decoder);
            }
        }

        decoder.startDecodeImage(texPtr, srcBuffer, targetGameObjectName, targetMethodName);
        return true;
    }

    // デコードされたテクスチャをGLのコンテキストへ転送する
    public void flushToTexture(int texPtr) {
        // Must run on the thread that owns the GL context, after the success message for this
        // texture. The decoder is removed from the map even when it holds no bitmap, and in that
        // case nothing is uploaded.
        Log.d(TAG, "flushToTexture:" + texPtr);

        // マップからデコードタスクを特定し削除。旧Decoderオブジェクトを取得
        Decoder decoder = null;
        synchronized (workingImages) {
            decoder = workingImages.get(texPtr);
            // Unknown or already flushed texture ids return without touching GL.
            if (decoder == null) return;
            workingImages.remove (texPtr);
        }
        // GLのコンテキストで呼び出す必要があるため、ここで実際のデータ転送を行う
        decoder.flushToTexture (texPtr);

    }

    // テクスチャを読み込む同期タイプ
    public boolean updateTextureImage(int texPtr, byte[] srcBuffer, int dstX, int dstY) {
        // Decodes on the calling thread and uploads at once, so it must run on the GL thread. The
        // image goes at offset dstX, dstY and must fit inside the existing texture. It never
        // touches workingImages, so async work for the same texture is not affected.
        Log.d(TAG, "updateTextureImage:" + texPtr);
        Decoder decoder = new Decoder();
        boolean result = decoder.decode(srcBuffer);
        if (!result) {
            return false;
        }
        decoder.flushToTexture(texPtr, dstX, dstY);
        return true;
    }

    // テクスチャ解放
    public void releaseImage (int texPtr) {
        // Stops any running decode and frees its bitmap but keeps the decoder in the map. A later
        // decodeImageAsync for this id reuses it, and a flushToTexture for it uploads nothing.
        Decoder decoder = null;
        synchronized (workingImages) {
            decoder = workingImages.get(texPtr);
        }
        if (decoder != null) {
            decoder.cancel();
            decoder.releaseImage();
        }
    }

    // テクスチャ全なリソース解放
    public void releaseAllImage () {
        Log.d ("Colome", "releaseAllImage");
        // Each cancel joins its thread while the map lock is held, so other texture calls wait
        // until every decode has stopped.
        synchronized (workingImages) {
            for (Decoder decoder : workingImages.values()) {
                decoder.cancel();
                decoder.releaseImage();
            }
            workingImages.clear();
        }
    }

    // テクスチャデコード結果をGLのコンテキストへ転送するためのAndroid Bitmapラップクラス
    private static class Decoder {
        /**
         * Pixels waiting for upload; null before a decode, after a failure or cancel, and after
         * upload or release.
         */
        private Bitmap decodedBitmap;
        /**
         * Set while a background decode runs and cleared by that thread when it ends; cancel reads
         * it to decide whether to wait.
         */
        private volatile Thread thread;
        /**
         * Checked by decode once after decoding and again before each row swap; cancel sets it,
         * and each async run resets it at its start and end.
         */
        private volatile boolean isInterruped;

        /**
         * Does nothing when no background decode runs. Otherwise it flags the decode and waits for
         * its thread, which stops at the next check, so the wait can last through a whole
         * BitmapFactory decode. Any exception from join is dropped.
         */
        public void cancel () {
            Thread t = thread;
            if (t != null) {
                isInterruped = true;
                try {
                    t.join();
                } catch (Exception e) {}
            }
        }

        /**
         * Locks on the bitmap itself and recycles it only once; a later release finds the field
         * null or the bitmap already recycled.
         */
        private void releaseImage () {
            Log.d("Colome", "releaseImage XXX");
            Bitmap bitmap = decodedBitmap;
            if (bitmap != null) {
                synchronized (bitmap) {
                    if (!bitmap.isRecycled()) {
                        Log.d("Colome", "releaseImage (recycled)");
                        bitmap.recycle();
                    }
                    decodedBitmap = null;
                }
            }
        }

        public boolean decode (byte[] srcBuffer) {
            Log.d("Colome", "begin decode!!");

            // 画像全体を読み込む
            BitmapFactory.Options opt = new BitmapFactory.Options();
            // Keeps the bitmap at the source's pixel size, with no density scaling.
            opt.inScaled = false;
            opt.inJustDecodeBounds = false;
            // The bitmap must be mutable for the setPixels calls of the row flip below.
            opt.inMutable = true;
            decodedBitmap = BitmapFactory.decodeByteArray(srcBuffer, 0, srcBuffer.length, opt);

            // キャンセルしたりデコード失敗はなにもしない
            if (isInterruped || decodedBitmap == null) {
                releaseImage ();
                return false;
            }

            // Y軸反転
            final int width = decodedBitmap.getWidth();
            final int height = decodedBitmap.getHeight();
            final int []convArray1 = new int[width];
            final int []convArray2 = new int[width];
            // Swaps row y with row height-1-y, one pair per step, because GL textures start at the
            // bottom row while bitmaps start at the top. For height 5 the loop runs for y=0 and
            // y=1, swapping rows 0 and 4, then rows 1 and 3, and row 2 stays where it is.
            for (int y=0; y < height / 2; ++y) {
                if (isInterruped) {
                    releaseImage ();
                    return false;
                }
                int yy = height - y - 1;
                decodedBitmap.getPixels(convArray1, 0, width, 0, y, width, 1);
                decodedBitmap.getPixels(convArray2, 0, width, 0, yy, width, 1);
                decodedBitmap.setPixels(convArray1, 0, width, 0, yy, width, 1);
                decodedBitmap.setPixels(convArray2, 0, width, 0, y, width, 1);
            }

            return true;
        }

        /**
         * Waits for any earlier decode on this object and frees its bitmap before starting a new
         * thread, so one decoder never runs two decodes at once. The flag is reset after the
         * cancel because cancel may have left it set.
         */
        public void startDecodeImage (final int texPtr, final byte[] srcBuffer, final String gameObjectName, final String methodName) {
            cancel();
            releaseImage();
            isInterruped = false;
            thread = new Thread (new Runnable() {
                public void run() {
                    final boolean decoded = decode (srcBuffer);
                    // Read and reset while the thread is still set, so a cancel or new decode
                    // waits for them; the callback then uses only these locals.
                    final boolean cancelled = isInterruped;
                    isInterruped = false;
                    thread = null;
                    Log.d("Colome", "end decode:" + gameObjectName + " call " + methodName + ", isInterruped =" + cancelled);
                    // A cancelled decode sends no message, so Unity hears nothing for a texture
                    // released in the middle of its decode.
                    if (!cancelled) {
                        if (!decoded) {
                            UnityPlayer.UnitySendMessage(gameObjectName, methodName, "0," + texPtr);
                        }else {
                            UnityPlayer.UnitySendMessage(gameObjectName, methodName, "1," + texPtr);
                        }
                    }
                }
            });
            thread.start();
        }

        /**
         * Uploads at offset 0,0 of the texture.
         */
        public void flushToTexture (int texPtr) {
            flushToTexture(texPtr, 0, 0);
        }

        // GLコンテキスト上で実施するためこうなっている(Unityが持っているコンテキストだと想定)
        public void flushToTexture (int texPtr, int dstX, int dstY) {
            Log.d("Colome", "flushToTexture: decodedBitmap:" + (decodedBitmap != null));
            // With no bitmap, nothing is bound or uploaded.
            if (decodedBitmap != null) {
                // GLのコンテキストへバインドする
                GLES10.glBindTexture(GLES10.GL_TEXTURE_2D, texPtr);
                Log.d("Colome", "bindTexture error = " + GLES10.glGetError());

                // Replaces a region of mip level 0 in the texture, which must already be
                // allocated; GL errors are only logged. The bitmap is freed right after, so each
                // decode can be uploaded only once.
                GLUtils.texSubImage2D(GLES10.GL_TEXTURE_2D, 0, dstX, dstY, decodedBitmap);
                Log.d("Colome", "texImage2D error = " + GLES10.glGetError());
                releaseImage();

            }
        }

    }

}
