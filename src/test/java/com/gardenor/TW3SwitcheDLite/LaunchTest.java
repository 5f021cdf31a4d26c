/*
 * Launches Application_Android once through Robolectric with one Google account present, and
 * checks what the engine got at startup: portrait on the default screen, the device model, the
 * account name before the @, the activity for callbacks, no sensors, and the APK and files paths
 * given to the view.
 */
package com.gardenor.TW3SwitcheDLite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.Build;

import com.gardenor.G2.G2Interface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import static org.robolectric.Shadows.shadowOf;

// The start: Robolectric launches the Activity as Android would, and the engine stand-in shows
// what the game was handed.
@RunWith(RobolectricTestRunner.class)
public class LaunchTest
{
  @Test public void launchHandsTheEngineItsEnvironmentAndView()
  {
    // Sends Robolectric's log to the console so the activity's messages appear in the run.
    ShadowLog.stream = System.out;
    // The account must exist before launch, since startup reads the name.
    shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account("player@example.com", "com.google"));

    ActivityController<Application_Android> controller = Robolectric.buildActivity(Application_Android.class);
    Application_Android activity = controller.create().start().resume().get();

    assertEquals(0, G2Interface.mScreenOrient);
    assertEquals(Build.MODEL, G2Interface.mDeviceModel);
    assertEquals("player", G2Interface.mUserName);
    assertSame(activity, G2Interface.mActivity);
    // No sensors were added, so all three flags are 0.
    assertEquals(0, G2Interface.mAcc + G2Interface.mGyro + G2Interface.mCompass);
    assertNotNull(activity.mView.mApkFile);
    assertEquals("/data/data/com.gardenor.TW3SwitcheDLite/files", activity.mView.mFilesDir);
    assertFalse(activity.mView.mPaused);
    System.out.println("APK handed to the view: " + activity.mView.mApkFile);
  }
}
