/*
 * Drives a launched Application_Android through its public methods and lifecycle, and checks what
 * reached G2Interface's static fields, the billing and OpenFeint classes, and Robolectric's
 * shadows. Each test calls launch, which builds, creates, starts and resumes an activity and
 * records its controller so tearDown can unregister that activity's billing observer. Several
 * tests launch twice, after changing qualifiers or a file, and read the values the second launch
 * overwrote. G2Interface, BillingController's transaction list and Dashboard keep static state, so
 * setUp resets the back-press answer and the transactions before each test.
 */
package com.gardenor.TW3SwitcheDLite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.view.Surface;

import com.gardenor.G2.Billing.BillingController;
import com.gardenor.G2.Billing.Internal.Transaction;
import com.gardenor.G2.G2Interface;
import com.openfeint.api.ui.Dashboard;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

// The Activity's jobs, each as the engine reaches them: through the public methods of the
// Activity that Robolectric launched, reading what reached the engine stand-in.
@RunWith(RobolectricTestRunner.class)
public class Application_AndroidTest
{
  static final String LANDSCAPE = "w1280dp-h800dp-land";

  /**
   * Every controller that launch built in the current test, kept so tearDown can reach each
   * activity's billing observer.
   */
  final List<ActivityController<Application_Android>> mLaunched = new ArrayList<ActivityController<Application_Android>>();

  @Before public void setUp()
  {
    // G2Interface fields are static; backClosesOnlyWhenTheGameLetsIt sets this to 0, so it is put
    // back to 1, which lets the activity close.
    G2Interface.mBackPressed = 1;
    // Every activity reads this one static list, so transactions added by one test would otherwise
    // be counted in the next.
    BillingController.getTransactions(RuntimeEnvironment.getApplication()).clear();
  }

  // The billing stand-in's observers are static: no activity of one test may hear the next
  @After public void tearDown()
  {
    for (ActivityController<Application_Android> controller : mLaunched)
      BillingController.unregisterObserver(controller.get().mBillingObserver);
  }

  ActivityController<Application_Android> launch()
  {
    ActivityController<Application_Android> controller = Robolectric.buildActivity(Application_Android.class);
    mLaunched.add(controller);
    // Returns the controller already resumed, so get() gives an activity that has run onCreate,
    // onStart and onResume; tests that need pause or configurationChange keep the controller
    // itself.
    return controller.create().start().resume();
  }

  // ---- Screen orientation ----

  @Test public void smallScreenIsPortraitAndLargeIsLandscape()
  {
    // With the default qualifiers the screen counts as small: the activity requests portrait and
    // hands the engine 0.
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, launch().get().getRequestedOrientation());
    assertEquals(0, G2Interface.mScreenOrient);
    // setQualifiers affects only later launches, so the second activity sees the landscape screen
    // and the engine gets 1.
    RuntimeEnvironment.setQualifiers(LANDSCAPE);
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, launch().get().getRequestedOrientation());
    assertEquals(1, G2Interface.mScreenOrient);
  }

  @Test public void orientationFileOverridesTheScreenSize() throws Exception
  {
    File orientation = new File("/sdcard/GardeNor/3SwitcheD/.orientation");
    // created marks where cleanup stops walking up: /sdcard when this test has to make it,
    // otherwise the file's own directory.
    File created = new File("/sdcard").exists() ? orientation.getParentFile() : new File("/sdcard");
    orientation.getParentFile().mkdirs();
    try
    {
      // On the default small screen, a file holding 2 forces landscape, engine value 1.
      writeLine(orientation, "2");
      launch();
      assertEquals(1, G2Interface.mScreenOrient);
      RuntimeEnvironment.setQualifiers(LANDSCAPE);
      // On the landscape screen, 1 forces portrait, engine value 0.
      writeLine(orientation, "1");
      launch();
      assertEquals(0, G2Interface.mScreenOrient);
      // An empty line picks no orientation; the check is that the activity does not leave the file
      // open after reading it.
      writeLine(orientation, "");
      launch();
      assertFalse(openFiles().contains(orientation.getPath()));
    }
    finally
    {
      orientation.delete();
      // Deletes each directory from the file's parent upward while its path still starts with
      // created's; File.delete returns false on a non-empty directory, so one holding other files
      // stays.
      for (File dir = orientation.getParentFile(); dir.getPath().startsWith(created.getPath()); dir = dir.getParentFile())
        dir.delete();
    }
  }

  /**
   * Resolves each entry of /proc/self/fd to the file it points at, so this needs Linux's /proc.
   */
  static List<String> openFiles() throws Exception
  {
    List<String> open = new ArrayList<String>();
    for (File fd : new File("/proc/self/fd").listFiles())
      open.add(fd.getCanonicalPath());
    return open;
  }

  static void writeLine(File file, String line) throws Exception
  {
    FileWriter writer = new FileWriter(file);
    writer.write(line + "\n");
    // close flushes the text, so it must run before the next launch reads the file.
    writer.close();
  }

  @Test public void configurationChangeRequestsTheChosenOrientationAgain()
  {
    ActivityController<Application_Android> controller = launch();
    // Clearing the request first means the later assertion shows that the configuration change
    // itself asked for portrait again.
    controller.get().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    Configuration rotated = new Configuration(controller.get().getResources().getConfiguration());
    rotated.orientation = Configuration.ORIENTATION_LANDSCAPE;
    controller.configurationChange(rotated);
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, controller.get().getRequestedOrientation());
    RuntimeEnvironment.setQualifiers(LANDSCAPE);
    controller = launch();
    rotated = new Configuration(controller.get().getResources().getConfiguration());
    rotated.orientation = Configuration.ORIENTATION_PORTRAIT;
    controller.configurationChange(rotated);
    // The test expects the Configuration it passed in to read landscape again after the change,
    // though it was set to portrait.
    assertEquals(Configuration.ORIENTATION_LANDSCAPE, rotated.orientation);
  }

  // ---- Sensors ----

  @Test public void sensorsReachTheEngineRemappedForTheDisplay()
  {
    SensorManager manager = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Activity.SENSOR_SERVICE);
    Sensor acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    Sensor gyro = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
    Sensor compass = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
    // Sensors must be added before launch, because startup reports which ones exist; each present
    // sensor gives 1 in SetupHardwareFeatures.
    shadowOf(manager).addSensor(acc);
    shadowOf(manager).addSensor(gyro);
    shadowOf(manager).addSensor(compass);
    ActivityController<Application_Android> controller = launch();
    Application_Android activity = controller.get();
    assertArrayEquals(new int[] { 1, 1, 1 }, new int[] { G2Interface.mAcc, G2Interface.mGyro, G2Interface.mCompass });

    shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
    // At ROTATION_90 the engine gets (-y, x, z), so (1, 2, 3) arrives as (-2, 1, 3).
    shadowOf(activity.mSensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(acc, new float[] { 1, 2, 3 }).build());
    assertArrayEquals(new float[] { -2, 1, 3 }, G2Interface.mAccValues, 0);
    // Every sensor call also carries the view's GetAppPtr, the engine's handle of the game.
    assertEquals(activity.mView.GetAppPtr(), G2Interface.mAppPtr);
    shadowOf(activity.mSensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(compass, new float[] { 4, 5, 6 }).build());
    // The orientation sensor passes only its first value, 4, unchanged by ROTATION_90.
    assertEquals(4, G2Interface.mCompassValue, 0);
    shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_270);
    shadowOf(activity.mSensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(gyro, new float[] { 1, 2, 3 }).build());
    // At ROTATION_270 the engine gets (y, -x, z): (1, 2, 3) becomes (2, -1, 3).
    assertArrayEquals(new float[] { 2, -1, 3 }, G2Interface.mGyroValues, 0);
    shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_180);
    shadowOf(activity.mSensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(acc, new float[] { 1, 2, 3 }).build());
    // At ROTATION_180 it gets (-x, -y, z): (-1, -2, 3).
    assertArrayEquals(new float[] { -1, -2, 3 }, G2Interface.mAccValues, 0);

    controller.pause();
    // The activity is itself the listener; after pause it is unregistered, so events stop reaching
    // the engine.
    assertFalse(shadowOf(activity.mSensorManager).hasListener(activity));
  }

  // ---- Camera ----

  static void addCamera(int id, int facing)
  {
    Camera.CameraInfo info = new Camera.CameraInfo();
    info.facing = facing;
    ShadowCamera.addCameraInfo(id, info);
  }

  // Parameters are kept per camera id, so these are the ones the Activity gets when it opens camera 1
  static void setFrontCamera(String previewSizes)
  {
    addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
    addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
    Camera.Parameters params = Camera.open(1).getParameters();
    // Keys of Camera.Parameters' flattened form: sizes as comma-separated WxH, rates as
    // comma-separated numbers.
    params.set("preview-size-values", previewSizes);
    params.set("preview-frame-rate-values", "15,30,60");
  }

  @Test @Config(qualifiers = LANDSCAPE) public void frontCameraOpensWithTheClosestPreviewAndFramesReachTheEngine()
  {
    // Out of three sizes and rates 15, 30 and 60, the test expects 640x480 at 30.
    setFrontCamera("1280x960,352x240,640x480");
    Application_Android activity = launch().get();
    assertEquals(1, activity.CameraIsSupported());
    // The front-facing id 1 is opened, not the back camera at id 0.
    assertEquals(1, ShadowCamera.getLastOpenedCameraId());
    Camera.Parameters params = activity.mCamera.getParameters();
    assertEquals(640, params.getPreviewSize().width);
    assertEquals(30, params.getPreviewFrameRate());

    byte[] frame = new byte[] { 1, 2, 3 };
    shadowOf(activity.mCamera).invokePreviewCallback(frame);
    // The frame reaches the engine as the same array, not a copy, with the chosen preview size.
    assertSame(frame, G2Interface.mCameraFrame);
    assertArrayEquals(new int[] { 640, 480 }, new int[] { G2Interface.mCameraSizeX, G2Interface.mCameraSizeY });
  }

  @Test @Config(qualifiers = LANDSCAPE) public void withoutAMatchingAspectThePreviewClosestInHeightIsTaken()
  {
    setFrontCamera("800x480,352x240");
    // With 800x480 and 352x240 offered, the expected choice is 352x240.
    assertEquals(352, launch().get().mCamera.getParameters().getPreviewSize().width);
  }

  @Test public void cameraIsUnsupportedInPortraitOrWithOnlyABackCamera()
  {
    setFrontCamera("640x480");
    // A front camera exists, but the default qualifiers give portrait, so the camera counts as
    // unsupported.
    assertEquals(0, launch().get().CameraIsSupported());
    ShadowCamera.clearCameraInfo();
    addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
    RuntimeEnvironment.setQualifiers(LANDSCAPE);
    Application_Android activity = launch().get();
    // With only a back camera, even landscape yields 0 and no camera is opened.
    assertEquals(0, activity.CameraIsSupported());
    assertNull(activity.mCamera);
  }

  @Test @Config(qualifiers = LANDSCAPE) public void pauseReleasesTheCameraAndResumeRestartsOnlyAStartedPreview()
  {
    setFrontCamera("640x480");
    ActivityController<Application_Android> controller = launch();
    Application_Android activity = controller.get();
    // Opening the camera does not start a preview; CameraStartPreview does.
    assertFalse(shadowOf(activity.mCamera).isPreviewing());
    activity.CameraStartPreview();
    Camera first = activity.mCamera;
    assertTrue(shadowOf(first).isPreviewing());

    controller.pause();
    assertTrue(shadowOf(first).isReleased());
    controller.resume();
    // Pause released the first camera, so resume opens a new Camera object and, since a preview
    // had been started, starts it again.
    assertNotSame(first, activity.mCamera);
    assertTrue(shadowOf(activity.mCamera).isPreviewing());

    activity.CameraStopPreview();
    controller.pause().resume();
    // After CameraStopPreview, a pause and resume reopen the camera without a preview.
    assertFalse(shadowOf(activity.mCamera).isPreviewing());
  }

  // ---- In-app billing ----

  static void addTransaction(String productId, Transaction.PurchaseState state)
  {
    Transaction transaction = new Transaction();
    transaction.productId = productId;
    transaction.purchaseState = state;
    // Goes into the static list that setUp clears and BILLINGUpdateOwnedItems reads.
    BillingController.getTransactions(RuntimeEnvironment.getApplication()).add(transaction);
  }

  @Test public void billingCheckRestoresTransactionsOnlyOnce()
  {
    assertEquals(1, launch().get().BILLINGIsMarketAvail());
    // The first launch finds no restore flag in SharedPreferences, restores and shows the toast.
    assertEquals("Transactions restored!", ShadowToast.getTextOfLatestToast());
    launch();
    // The second launch finds the flag that restoreTransactions wrote and shows no toast, so the
    // count stays 1.
    assertEquals(1, ShadowToast.shownToastCount());
  }

  @Test public void ownedItemsAreThePurchasedTransactions()
  {
    Application_Android activity = launch().get();
    addTransaction("sword", Transaction.PurchaseState.PURCHASED);
    addTransaction("shield", Transaction.PurchaseState.CANCELLED);
    addTransaction("sword", Transaction.PurchaseState.PURCHASED);
    activity.BILLINGUpdateOwnedItems();
    // Of three transactions, the two purchased ones count, the duplicate sword included, so the
    // count is 2 and index 1 is sword.
    assertEquals(2, activity.BILLINGGetOwnedItemsCount());
    assertEquals("sword", activity.BILLINGGetOwnedItemID(1));
    // An index outside 0 to count minus 1 returns the text $OutOfRange$ rather than throwing.
    assertEquals("$OutOfRange$", activity.BILLINGGetOwnedItemID(2));
    assertEquals("$OutOfRange$", activity.BILLINGGetOwnedItemID(-1));
    assertTrue(logged("InAppBilling::BILLINGUpdateOwnedItems = sword ==> PURCHASED"));
  }

  @Test public void purchaseIsAnsweredUnpaidAndDestroyStopsTheAnswers()
  {
    ActivityController<Application_Android> controller = launch();
    Application_Android activity = controller.get();
    // The call returns 1, though the store answers RESULT_USER_CANCELED and adds no transaction,
    // so nothing is owned.
    assertEquals(1, activity.BILLINGPurchaseItem("sword"));
    assertTrue(logged("InAppBilling::onRequestPurchaseResponse = sword ==> RESULT_USER_CANCELED"));
    activity.BILLINGUpdateOwnedItems();
    assertEquals(0, activity.BILLINGGetOwnedItemsCount());

    controller.pause().stop().destroy();
    // The log is cleared so only messages after destroy count; none should arrive, as the
    // destroyed activity no longer hears purchase responses.
    ShadowLog.clear();
    BillingController.requestPurchase(activity, "sword");
    assertFalse(logged("onRequestPurchaseResponse"));
  }

  static boolean logged(String text)
  {
    // Matches by substring, and only entries tagged with Application_Android's full class name.
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(Application_Android.class.getName()))
      if (item.msg.contains(text)) return true;
    return false;
  }

  // ---- OpenFeint ----

  @Test public void achievementUnlocksAndABlankOneFails()
  {
    Application_Android activity = launch().get();
    assertEquals(0, activity.OFIsAchievementActivated("first_switch"));
    assertEquals(1, activity.OFActivateAchievement("first_switch"));
    // A successful unlock sets RESULT_OK as the activity result.
    assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    assertEquals(1, activity.OFIsAchievementActivated("first_switch"));

    activity.OFActivateAchievement(" ");
    // A blank id fails: the result becomes RESULT_CANCELED and a toast ends with unlocking
    // achievement.
    assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    assertTrue(ShadowToast.getTextOfLatestToast().endsWith("unlocking achievement."));
    activity.OFOpenAchievementDashboard();
    // Dashboard keeps only the last page asked for.
    assertEquals("achievements", Dashboard.mPage);
  }

  @Test public void scoreIsSubmittedAndDashboardsOpen()
  {
    Application_Android activity = launch().get();
    assertEquals(1, activity.OFSubmitScore("best_times", 120));
    assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    activity.OFSubmitScore("", 120);
    // An empty leaderboard id fails the same way, with RESULT_CANCELED and a toast.
    assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    assertTrue(ShadowToast.getTextOfLatestToast().endsWith("posting score."));

    activity.OFOpenLeaderboardDashboard("best_times");
    assertEquals("leaderboard best_times", Dashboard.mPage);
    activity.OFOpenDashboard();
    assertEquals("dashboard", Dashboard.mPage);
  }

  // ---- User name and links ----

  @Test public void userNameIsTheFirstGoogleAccountBeforeTheAt()
  {
    Application_Android activity = launch().get();
    assertNull(activity.getUsername());
    shadowOf(AccountManager.get(activity)).addAccount(new Account("switcher@example.com", "com.google"));
    // With no account the name is null; with one, the part of its address before the @ is
    // returned, so switcher.
    assertEquals("switcher", activity.getUsername());
  }

  @Test public void openLinkStartsAViewerInANewTask()
  {
    Application_Android activity = launch().get();
    activity.openLink("http://localhost/more-games");
    Intent intent = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, intent.getAction());
    assertEquals(Uri.parse("http://localhost/more-games"), intent.getData());
    // The flag is tested as a bit, so other flags may be set too.
    assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
  }

  // ---- Lifecycle and back ----

  @Test public void pauseAndResumeReachTheViewAndARestartKeepsIt()
  {
    ActivityController<Application_Android> controller = launch();
    Application_Android activity = controller.get();
    // Kept as Object only for assertSame, which checks that a stop and restart reuse the same
    // view.
    Object view = activity.mView;
    controller.pause();
    assertTrue(activity.mView.mPaused);
    controller.stop().restart().start().resume();
    assertFalse(activity.mView.mPaused);
    assertSame(view, activity.mView);
  }

  @Test public void backClosesOnlyWhenTheGameLetsIt()
  {
    Application_Android activity = launch().get();
    G2Interface.mBackPressed = 0;
    activity.onBackPressed();
    // While BackPressed returns 0, the game keeps the activity open.
    assertFalse(activity.isFinishing());
    G2Interface.mBackPressed = 1;
    activity.onBackPressed();
    // With 1, the view is told to finalize on pause before the activity finishes.
    assertTrue(activity.mView.mOnPauseFinalization);
    assertTrue(activity.isFinishing());
  }

  @Test public void callFinalizationFinishes()
  {
    Application_Android activity = launch().get();
    // Finishes the activity without going through the back-press check.
    activity.CallFinalization();
    assertTrue(activity.isFinishing());
  }
}
