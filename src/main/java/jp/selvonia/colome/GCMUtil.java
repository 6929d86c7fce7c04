/*
 * Wraps GCM registration and unregistration in a helper task. The task runs the blocking call on a
 * new thread and waits for it, so callers get the result from a single call. A null project id
 * selects unregistering. An optional listener is called on the worker thread with the token, or
 * with null.
 */
package jp.selvonia.colome;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

public class GCMUtil {

    public interface OnDeviceTokenCompleteListener {
        void onComplete(String token);
    }


    /**
     * Returns the registration token, or null if registration failed.
     */
    public static String createDeviceToken(final Context context, final String projectId, final OnDeviceTokenCompleteListener listener) {
        DeviceTokenTask task = new DeviceTokenTask(context, projectId, listener);
        return task.execute();
    }

    public static void deleteDeviceToken(final Context context) {
        DeviceTokenTask task = new DeviceTokenTask(context, null, null);
        task.execute();
    }

    private static class DeviceTokenTask
    {
        private Context context;
        private String projectId;
        private boolean deleteToken;
        private OnDeviceTokenCompleteListener listener;
        private String token;

        public DeviceTokenTask(final Context context, final String projectId, final OnDeviceTokenCompleteListener listener) {
            this.context = context;
            this.projectId = projectId;
            // A null project id, as passed by deleteDeviceToken, switches the task to
            // unregistering.
            this.deleteToken = (projectId == null);
            this.listener = listener;
        }


        /**
         * In delete mode the token stays null, so a listener gets null; on a registration failure
         * it also gets null.
         */
        private Runnable runner = new Runnable() {
            public void run() {
                GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
                if (deleteToken) {
                    try {
                        gcm.unregister();
                    } catch (Exception e) {
                        Log.d("colome","cannot unregister device token");
                    }
                } else {
                    token = null;
                    try {
                        token = gcm.register(projectId);
                    } catch (Exception e) {
                        Log.e("colome", "cannot get device token", e);
                    }
                    Log.d("colome", "token = " + token);
                }
                Log.d("colome", "done");
                if (listener != null) {
                    listener.onComplete(token);
                }
            }
        };

        /**
         * Starts the worker and joins it, so the calling thread blocks for the whole network call.
         * If the wait is interrupted, the token is returned as it stands, which may still be null.
         */
        public synchronized String execute() {
            Thread thread = new Thread(runner);
            thread.start();
            try {
                thread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return token;
        }

        public String getDeviceToken() {
            return token;
        }
    }

}
