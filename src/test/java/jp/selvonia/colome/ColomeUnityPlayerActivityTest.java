/*
 * Runs ColomeUnityPlayerActivity under Robolectric and checks four things. A link intent at launch
 * or through newIntent must reach pullLastUrl, Adjust and the Unity messages. The C2D_MESSAGE
 * constants of three Manifest classes must equal the permission the app declares. The memory
 * figure from ColomeNativePlugin must match what DeviceMemoryShadow reports.
 * UnityPlayer.sentMessages is static and so is shared by every test, which is why it is cleared
 * before each one.
 */
package jp.selvonia.colome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.adjust.sdk.Adjust;
import com.unity3d.player.UnityPlayer;

import jp.selvonia.colome.lib.ColomeNativePlugin;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceMemoryShadow.class)
public class ColomeUnityPlayerActivityTest {

    @Before
    public void forgetEarlierMessages() {
        // Without this, a test would also see messages left by tests run before it in the same
        // JVM.
        UnityPlayer.sentMessages.clear();
    }

    @Test
    public void customSchemeLinkAtColdStartAndWhileRunning() {
        Uri first = Uri.parse("colome://room/1");
        ActivityController<ColomeUnityPlayerActivity> controller =
                Robolectric.buildActivity(ColomeUnityPlayerActivity.class, new Intent(Intent.ACTION_VIEW, first)).setup();
        ColomeUnityPlayerActivity activity = controller.get();

        assertEquals("colome://room/1", activity.pullLastUrl());
        // The link is handed out once: the second call gets the empty string, not null.
        assertEquals("", activity.pullLastUrl());
        assertEquals(first, Adjust.lastOpenedUrl);

        Uri second = Uri.parse("colome://room/2?x=1");
        // newIntent delivers the second link to the activity that is already running instead of
        // building a new one.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, second));

        assertEquals("colome://room/2?x=1", activity.pullLastUrl());
        assertEquals("", activity.pullLastUrl());
        assertEquals(second, Adjust.lastOpenedUrl);
        // One message per link, in arrival order, each recorded as object.method(argument).
        assertEquals(2, UnityPlayer.sentMessages.size());
        assertEquals("CustomSchemeReciever.OnRecieveCustomScheme(colome://room/1)", UnityPlayer.sentMessages.get(0));
        assertEquals("CustomSchemeReciever.OnRecieveCustomScheme(colome://room/2?x=1)", UnityPlayer.sentMessages.get(1));
    }

    @Test
    public void startWithoutLinkGivesNothing() {
        ColomeUnityPlayerActivity activity = Robolectric.buildActivity(ColomeUnityPlayerActivity.class).setup().get();

        assertEquals("", activity.pullLastUrl());
        assertTrue(UnityPlayer.sentMessages.isEmpty());
        assertNull(Adjust.lastOpenedUrl);
    }

    @Test
    public void pushPermissionConstantsMatchTheManifest() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);

        // Takes the first permission the app's manifest declares; the checks below hold only if
        // that one is the C2D_MESSAGE permission.
        String declared = info.permissions[0].name;
        assertEquals(declared, Manifest.permission.C2D_MESSAGE);
        assertEquals(declared, jp.selvonia.colome.lib.Manifest.permission.C2D_MESSAGE);
        assertEquals(declared, com.aldelia.plugin.review.Manifest.permission.C2D_MESSAGE);
    }

    @Test
    public void usedMemoryIsThisProcessTotalPss() {
        // getUsedMemorySize is static, so the activity is only set up here and then dropped.
        Robolectric.buildActivity(ColomeUnityPlayerActivity.class).setup();

        long used = ColomeNativePlugin.getUsedMemorySize();

        assertTrue(used > 0);
        // The shadow reports heap use as dalvikPss, so equality shows the plug-in returns this
        // process's total PSS in kilobytes without rescaling it.
        assertEquals(DeviceMemoryShadow.lastReportedPssKb, used);
    }
}
