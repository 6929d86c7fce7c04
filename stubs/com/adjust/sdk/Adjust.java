// Stand-in for the Adjust attribution SDK (an ad service, not rebuilt here): it only keeps the
// last URI it was told about, null included, as the activity passes null when no link came.
package com.adjust.sdk;

import android.net.Uri;

/**
 * Only stores the link, where the real SDK reports it for attribution.
 */
public class Adjust {

    public static volatile Uri lastOpenedUrl;

    public static void appWillOpenUrl(Uri url) {
        lastOpenedUrl = url;
    }
}
