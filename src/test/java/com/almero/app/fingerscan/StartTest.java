/*
 * Starts the app the way a launcher would and checks its manifest. The ACTION_MAIN launcher intent
 * is resolved within this package, the resolved class is loaded by name and started, and the
 * result must be the security overview with four titled rows. The second test checks that each
 * activity other apps start is exported.
 */
package com.almero.app.fingerscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.SystemProperties;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Starts the program as its host does: the manifest's launcher intent, with the bumper attached. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherOpensSecurityOverviewWithFourTitledRows() throws Exception {
        // Attaches the bumper before launch, using the same property the overview tests set.
        SystemProperties.set("persist.finger.bumper.state", "1");
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // A null result here means no activity in the package declares the launcher intent filter.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launch, 0);
        assertNotNull(info);
        launch.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
        Activity activity = Robolectric.buildActivity(cls, launch).setup().get();
        ShadowLooper.idleMainLooper();

        assertEquals(FingerScanSecureSettingsActivity.class, activity.getClass());
        ListView list = (ListView) activity.getFragmentManager().findFragmentById(android.R.id.content)
                .getView().findViewById(android.R.id.list);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        // Expects four adapter items, each with non-empty title text.
        assertEquals(4, list.getAdapter().getCount());
        for (int i = 0; i < 4; i++) {
            TextView title = (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.title);
            assertEquals(false, title.getText().toString().isEmpty());
        }
    }

    @Test
    public void entriesThatOtherAppsStartAreExported() throws Exception {
        for (Class<?> entry : new Class<?>[] {FingerScanVerifyActivity.class, FingerScanVerifyBackupActivity.class,
                FingerScanRegisterActivity.class, FingerScanHelpActivity.class, FingerScanSuccessRegisterDialog.class}) {
            // The simple name is the failure message, so a failing run names the entry that is not
            // exported.
            assertTrue(entry.getSimpleName(), RuntimeEnvironment.getApplication().getPackageManager()
                    .getActivityInfo(new ComponentName(RuntimeEnvironment.getApplication(), entry), 0).exported);
        }
    }
}
