/*
 * Runs the game as one Android activity that connects platform services to G2Interface calls and
 * offers helper methods to callers. onCreate sets up the window, in-app billing, sensors, a fixed
 * screen orientation, environment data and OpenFeint, and picks a front camera only on landscape
 * devices with at least two cores. onStart builds the view once, and onResume and onPause register
 * and release the sensors and open and release the camera. Sensor readings are remapped to the
 * display rotation and forwarded with the view's app pointer, and preview frames are forwarded
 * with their size. Billing results reach mBillingOwnedItems and mIsMarketAvail through observer
 * callbacks, and most public BILLING, OF and Camera methods report 1 or 0 instead of a boolean.
 */
package com.gardenor.TW3SwitcheDLite;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.FloatMath;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.openfeint.api.OpenFeint;
import com.openfeint.api.OpenFeintDelegate;
import com.openfeint.api.OpenFeintSettings;
import com.openfeint.api.resource.Achievement;
import com.openfeint.api.resource.Leaderboard;
import com.openfeint.api.resource.Score;
import com.openfeint.api.ui.Dashboard;
import com.gardenor.G2.Billing.BillingController;
import com.gardenor.G2.Billing.BillingRequest;
import com.gardenor.G2.Billing.Internal.AbstractBillingObserver;
import com.gardenor.G2.Billing.Internal.Transaction;
import com.gardenor.G2.G2Interface;
import com.gardenor.G2.WindowViewObjectAndroid_Android;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

// ########################################################################## //
// ###### Application_Android ############################################### //
// ########################################################################## //

public class Application_Android extends Activity implements SensorEventListener
{
  /**
   * Guards onStart so the view is created and set only on the first start of this instance; later
   * starts skip that branch.
   */
  boolean           mWasInOnStart   = false;
  /**
   * Set in onPause and cleared in onResume and onStop; onStart finishes the activity if it sees
   * this set before the first start has run.
   */
  boolean           mWasInOnPause   = false;
  /**
   * True means landscape was chosen in onCreate; onConfigurationChanged reapplies that choice, and
   * the camera is only looked for when it is true.
   */
  boolean           mScreenOrient;
  /**
   * Wanted preview state, kept apart from mCamera so a start asked for while no camera is open
   * takes effect when onResume reopens it.
   */
  boolean           mCameraPreviewStarted;
  /**
   * Set only by onBackPressed and reset by onStart; when true, onDestroy ends the whole process
   * after running finalizers.
   */
  boolean           mRunFinalizersOnDestroy;

  /**
   * Obtained in onCreate, then used to register the three sensors in onResume and to drop all of
   * them in onPause.
   */
  SensorManager    mSensorManager;
  /**
   * Created right after super.onCreate and handed to the view in onStart.
   */
  Handler          mHandler;
  /**
   * Last result of the billing support check, read through BILLINGIsMarketAvail.
   */
  boolean          mIsMarketAvail;
  /**
   * Forwards billing callbacks to the private BILLINGOn methods; registered in onCreate and
   * unregistered in onDestroy.
   */
  AbstractBillingObserver mBillingObserver;
  /**
   * Product ids of purchased transactions, rebuilt by BILLINGUpdateOwnedItems; it holds one entry
   * per purchased transaction, so an id that appears in two such transactions is listed twice.
   */
  ArrayList<String> mBillingOwnedItems = new ArrayList<String>();
  
  /**
   * Returned by the billing configuration set in onCreate, alongside SALT.
   */
  private static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";
  // Placeholder, replace with the app's own obfuscation salt
  private static final byte[] SALT = new byte[] { 0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0 };
  /**
   * These four values are passed to OpenFeintSettings in onCreate in the order name, key, secret,
   * id.
   */
  private static final String OFGameID     = "YOUR_OPENFEINT_GAME_ID";
  private static final String OFGameName   = "3SwitcheD";
  private static final String OFGameKey    = "YOUR_OPENFEINT_GAME_KEY";
  private static final String OFGameSecret = "YOUR_OPENFEINT_GAME_SECRET";

  /**
   * Created in onStart rather than onCreate, so onResume, onPause, onBackPressed and
   * onSensorChanged rely on onStart having run first.
   */
  WindowViewObjectAndroid_Android mView;
  
  /**
   * Open only between onResume and onPause, and null otherwise or when no front camera was chosen.
   */
  Camera mCamera;
  /**
   * Index of the chosen front-facing camera, or -1 when none was found or the search was skipped.
   */
  int mCameraID;
  
  /**
   * Each of these is null when the device lacks that sensor type.
   */
  Sensor      mAccelerometer;
  Sensor      mOrientation;
  Sensor      mGyro;
  
  /**
   * Called through the observer once billing support is known. When billing is supported and
   * transactions were not yet restored, it asks the controller to restore them and shows a toast;
   * the support flag is stored in every case.
   */
  private void BILLINGOnBillingChecked(boolean supported) 
  {
    Log.e(Application_Android.class.getName(), String.format("===> InAppBilling::onBillingChecked = %s ", supported ? "YES" : "NO"));
    if (supported && !mBillingObserver.isTransactionsRestored()) 
    {
        BillingController.restoreTransactions(Application_Android.this);
        Toast.makeText(this, "Transactions restored!", Toast.LENGTH_LONG).show();
    }
    
    mIsMarketAvail = supported;
  }
  
  /**
   * Only logs; the owned list changes solely through BILLINGUpdateOwnedItems.
   */
  private  void BILLINGOnPurchaseStateChanged(String ItemId, Transaction.PurchaseState ItemState)
  {
    Log.e(Application_Android.class.getName(), String.format("===> InAppBilling::onPurchaseStateChanged = %s ==> %2$s", ItemId, ItemState));
  }
  
  private void BILLINGOnRequestPurchaseResponse(String ItemId, BillingRequest.ResponseCode Response)
  {
    Log.e(Application_Android.class.getName(), String.format("===> InAppBilling::onRequestPurchaseResponse = %s ==> %2$s", ItemId, Response));
  }

  /**
   * Clears the list first, then adds the product id of each stored transaction in PURCHASED state,
   * so ids whose transactions are in any other state are missing after the next call.
   */
  public void BILLINGUpdateOwnedItems()
  {
    List<Transaction> Transactions = BillingController.getTransactions(Application_Android.this);
    mBillingOwnedItems.clear();
    for (Transaction transaction : Transactions)
    {
      if (transaction.purchaseState == Transaction.PurchaseState.PURCHASED)
      {
        Log.e(Application_Android.class.getName(), String.format("===> InAppBilling::BILLINGUpdateOwnedItems = %s ==> %2$s",
                                                               transaction.productId, transaction.purchaseState));
        mBillingOwnedItems.add(transaction.productId);
      }
    }
  }

  public int BILLINGGetOwnedItemsCount()
  {
    return mBillingOwnedItems.size();
  }
  
  /**
   * Checks the index against the list from the last update; with two owned items, 0 and 1 return
   * ids while 2 or -1 return the "$OutOfRange$" marker.
   */
  public String BILLINGGetOwnedItemID(int Index)
  {
    if (Index >= 0 && Index < mBillingOwnedItems.size())
      return mBillingOwnedItems.get(Index);
    else
      return "$OutOfRange$";
  }

  public int BILLINGIsMarketAvail()
  {
    return mIsMarketAvail ? 1 : 0;
  }
  
  /**
   * Returns 1 as soon as the request is issued; the outcome arrives later through the observer
   * callbacks, which only log it.
   */
  public int BILLINGPurchaseItem(String ItemID)
  {
    BillingController.requestPurchase(this, ItemID);
    return 1;
  }
  
  // =========================================================================== //
  // ==== Camera related code ================================================== //
  // =========================================================================== //
  
  private Camera.Size GetOptimalPreviewSize(List<Camera.Size> Sizes, int w, int h) 
  {
    // Picks, among sizes whose width/height ratio lies within 0.1 of w/h, the one whose height is
    // nearest h, and otherwise the nearest height overall; on ties the earlier entry stays. For
    // 320x240 (ratio 1.333) and sizes 640x480, 352x288, 320x240, the 352x288 ratio 1.222 is 0.111
    // off and is skipped, and 320x240 wins with difference 0.
    final float ASPECT_TOLERANCE = (float)0.1;
    float TargetRatio = (float)w / h;
    // A null list yields null.
    if (Sizes == null) return null;

    Camera.Size OptimalSize = null;
    // Larger than any expected height difference, so the first eligible size is always taken.
    float MinDiff = 65536.0f;

    int TargetHeight = h;

    // Try to find an size match aspect ratio and size
    for (Camera.Size size : Sizes) 
    {
      float ratio = (float) size.width / size.height;
      if (Math.abs(ratio - TargetRatio) > ASPECT_TOLERANCE) continue;
      if (Math.abs(size.height - TargetHeight) < MinDiff) 
      {
        OptimalSize = size;
        MinDiff = Math.abs(size.height - TargetHeight);
      }
    }

    // Cannot find the one match the aspect ratio, ignore the requirement
    if (OptimalSize == null) 
    {
      MinDiff = 65536.0f;
      for (Camera.Size size : Sizes) 
      {
        if (Math.abs(size.height - TargetHeight) < MinDiff) 
        {
          OptimalSize = size;
          MinDiff = Math.abs(size.height - TargetHeight);
        }
      }
    }
    return OptimalSize;
  }
  
  /**
   * Takes the first account of type "com.google" and returns its name up to the first '@'. A name
   * without '@' comes back whole, and null is returned when no such account exists.
   */
  public String getUsername()
  {
    AccountManager manager = AccountManager.get(this); 
    Account[] accounts = manager.getAccountsByType("com.google"); 
    List<String> possibleEmails = new LinkedList<String>();

    for (Account account : accounts) 
    {
      // TODO: Check possibleEmail against an email regex or treat
      // account.name as an email address only for certain account.type values.
      possibleEmails.add(account.name);
    }

    if(!possibleEmails.isEmpty() && possibleEmails.get(0) != null)
    {
      String email = possibleEmails.get(0);
      String[] parts = email.split("@");

      if(parts.length > 0 && parts[0] != null)
      {
         return parts[0];
      }
      else
      {
         return null;
      }
    }
    else
    {
      return null;
    }
  }
  
  /**
   * Hands the URL to whatever activity handles ACTION_VIEW; the new-task flag starts it in its own
   * task.
   */
  public void openLink(String url) {
	  Uri uriUrl = Uri.parse(url);
	  Intent intent = new Intent(Intent.ACTION_VIEW, uriUrl);
	  intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	  startActivity(intent);
  }
  
  // =========================================================================== //
  // ==== OpenFeint related code =============================================== //
  // =========================================================================== //
    
  public int OFActivateAchievement(String AchievementID)
  {
    // Returns 1 once the unlock request is sent, without waiting for its callback, whose outcome
    // only sets the activity result and shows a toast on failure; any exception while building or
    // sending gives 0.
    int Result = 0;
    try
    {
      Achievement OFObject = new Achievement(AchievementID);
      OFObject.unlock( new Achievement.UnlockCB()
                       {
                         public void onSuccess( boolean newUnlock )
                         {
                           Application_Android.this.setResult(Activity.RESULT_OK);
                         }
                         public void onFailure( String error )
                         {
                           Toast.makeText(Application_Android.this, "OpenFeint error (" + error + ") unlocking achievement.", Toast.LENGTH_SHORT).show();
                           Application_Android.this.setResult(Activity.RESULT_CANCELED);
                         }
                       } );
      Result = 1;
    }
    catch (Exception e)
    {
      Log.w(Application_Android.class.getName(), String.format("===> Activity::OpenFeint => AnyException"));      
    }

    return Result;
  }
  
  public int OFIsAchievementActivated(String AchievementID)
  {
    // Reads isUnlocked from a new Achievement built from the id: 1 if it is set, 0 otherwise or on
    // any exception.
    int Result = 0;
    try
    {
      Achievement OFObject = new Achievement(AchievementID);
      if (OFObject.isUnlocked) Result = 1;
    }
    catch (Exception e)
    {
      Log.w(Application_Android.class.getName(), String.format("===> Activity::OpenFeint => AnyException"));      
    }

    return Result;
  }
  
  public void OFOpenAchievementDashboard()
  {
    Log.w(Application_Android.class.getName(), String.format("===> Activity::OpenFeint => OpenAchievementDashboard"));
    // Exceptions from the dashboard are logged and swallowed, so callers get no failure signal.
    try   { Dashboard.openAchievements();                                  }
    catch (Exception e) { Log.w(Application_Android.class.getName(), String.format("===> Activity::OpenFeint => AnyException")); }  
  }

  public int OFSubmitScore(String LeaderboardID, int Points)
  {
    // The score goes out with null display text. As with achievements, 1 means the submission was
    // started, not that it succeeded.
    int Result = 0;
    try
    {
      Score OFScore = new Score(Points, null);
      Leaderboard OFObject = new Leaderboard(LeaderboardID);
      OFScore.submitTo( OFObject, new Score.SubmitToCB()
                                  {
                                    public void onSuccess( boolean isHighScore )
                                    {
                                      Application_Android.this.setResult(Activity.RESULT_OK);
                                    }
                                    public void onFailure( String error )
                                    {
                                      Toast.makeText(Application_Android.this, "OpenFeint error (" + error + ") posting score.", Toast.LENGTH_SHORT).show();
                                      Application_Android.this.setResult(Activity.RESULT_CANCELED);
                                    }
                                  } );
      Result = 1;
    }
    catch (Exception e)
    {
      Log.w(Application_Android.class.getName(), String.format("===> Activity::OpenFeint => AnyException"));
    }
    return Result;
  }
  
  public void OFOpenLeaderboardDashboard(String LeaderboardID)
  {
    Log.w(Application_Android.class.getName(), String.format("===> Activity::OpenFeint => OpenLeaderboardDashboard"));
    try   { Dashboard.openLeaderboard(LeaderboardID);                      }
    catch (Exception e) { Log.w(Application_Android.class.getName(), String.format("===> Activity::OpenFeint => AnyException")); }
  }

  public void OFOpenDashboard()
  {
    Log.w(Application_Android.class.getName(), String.format("===> Activity::OpenFeint => OpenDashboard"));
    try   { Dashboard.open();                                              }
    catch (Exception e) { Log.w(Application_Android.class.getName(), String.format("===> Activity::OpenFeint => AnyException")); }
  }
  
  // =========================================================================== //
  // ==== Basic application funcitons ========================================== //
  // =========================================================================== //
  
  
  public void CameraStartPreview()
  {
    // The flag is set even when no camera is open, so onResume starts the preview after it reopens
    // the camera.
    mCameraPreviewStarted = true;
    if (mCamera != null) mCamera.startPreview();
  }
   
  public void CameraStopPreview()
  {
    // Clearing the flag also stops onResume from restarting the preview later.
    mCameraPreviewStarted = false;
    if (mCamera != null) mCamera.stopPreview();
  }
  
  public int CameraIsSupported()
  {
    // 1 only when onCreate found a front camera, which also needs landscape and at least two
    // cores.
    return (mCameraID == -1) ? 0 : 1; 
  }

  @Override protected void onCreate(Bundle icicle)
  {
    Log.w(Application_Android.class.getName(), String.format("===> Activity::OnCreate()"));

    // Flush variables
    mView = null;
    // Reset at every creation so no field carries a stale value from earlier use of the object.
    mCameraID   = -1;
    mCamera     = null;
    mHandler    = null;
    mScreenOrient = false;
    mCameraPreviewStarted   = false;
    mRunFinalizersOnDestroy = false;
    
    // Create window
    
    super.onCreate(icicle);    
    mHandler = new Handler();
    Window MyActWin = getWindow();
    // Keeps the display on while this window is visible.
    MyActWin.setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, 
                      WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
    
    // Basic return to activity finish func
    
    G2Interface.MarketLicenceMask(0xff, 0);
    // The same licence calls are repeated in onStart after the view is created.
    G2Interface.SetupMarketLicence( 255L );
    
    // Setup in-app billing
    
    BillingController.setDebug(false);
    // Stays false until the observer reports the support check.
    mIsMarketAvail = false;
    // Set before checkBillingSupported is called, so the controller has the key and salt from the
    // start.
    BillingController.setConfiguration(new BillingController.IConfiguration() 
    {
      public byte[] getObfuscationSalt() {return SALT;}
      public String getPublicKey() {return BASE64_PUBLIC_KEY;}
    	});
    
    mBillingObserver = new AbstractBillingObserver(this) 
      {
        public void onBillingChecked(boolean supported) { BILLINGOnBillingChecked(supported); }
        public void onPurchaseStateChanged(String itemId, Transaction.PurchaseState state) { BILLINGOnPurchaseStateChanged(itemId, state); }
        public void onRequestPurchaseResponse(String itemId, BillingRequest.ResponseCode response) { BILLINGOnRequestPurchaseResponse(itemId, response); }
      };
      
    BillingController.registerObserver(mBillingObserver);
    // The answer returns through the observer's onBillingChecked, which stores mIsMarketAvail.
    BillingController.checkBillingSupported(this);

    // Setup sensors

    boolean isAccPresent = false;
    boolean isGyroPresent = false;
    boolean isCompasPresent  = false;
    try
    {
 
      mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
      
      mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
      if (mAccelerometer == null)
        Log.w(Application_Android.class.getName(), String.format("===> onCreate sensor: ACCELEROMETER not present"));
      else isAccPresent = true;
      
      mOrientation = mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
      if (mOrientation == null)
        Log.w(Application_Android.class.getName(), String.format("===> onCreate sensor: ORIENTATION not present"));
      else isCompasPresent = true;
      
      mGyro = mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
      if (mGyro == null)
        Log.w(Application_Android.class.getName(), String.format("===> onCreate sensor: GYROSCOPE not present"));
      else isGyroPresent = true;
      
      // Each presence flag is passed as 1 or 0; if an exception occurs before this call, the
      // features are never reported.
      G2Interface.SetupHardwareFeatures(isAccPresent ? 1 : 0, isGyroPresent ? 1 : 0, isCompasPresent ? 1 : 0);
    }
    catch (Exception e)
    {
      Log.w(Application_Android.class.getName(), String.format("===> Activity::Sensors => AnyException"));
    }
        
    // Read orientation file
    
    int orientFromFile = 0;
    try
    {
      // The first character of the first line picks the orientation, '1' for portrait and '2' for
      // landscape. A missing file, an empty file, an empty line or any other character leaves 0,
      // and the screen size decides.
      FileReader      TextInARF = new FileReader("/sdcard/GardeNor/3SwitcheD/.orientation");
      BufferedReader  TextInBRF = new BufferedReader(TextInARF);
    
      String TextLine = TextInBRF.readLine();
      TextInBRF.close();
      if( TextLine.charAt(0) == '1' )
        orientFromFile = 1;
      else if( TextLine.charAt(0) == '2' )
        orientFromFile = 2;
    }
    catch (Exception e)
    {
      Log.w(Application_Android.class.getName(), String.format("===> Activity::FileReader => AnyException"));   
    }
    
    // Check for screen orientation, Set horizontal mode at this step ...
    
    float  ScreenDPIX    = getResources().getDisplayMetrics().xdpi;
    float  ScreenDPIY    = getResources().getDisplayMetrics().ydpi;
    float  HeightPIX     = getResources().getDisplayMetrics().heightPixels;
    float  WidthPIX      = getResources().getDisplayMetrics().widthPixels;
    // Diagonal in inches from pixel counts and densities: 480x800 at 240 dpi gives 2 by 3.33
    // inches, about 3.89 diagonal, so portrait; 1280x800 at 160 dpi gives 8 by 5, about 9.43, so
    // landscape.
    float  ScreenSizeInInchi = FloatMath.sqrt( (HeightPIX / ScreenDPIY) * (HeightPIX / ScreenDPIY) + (WidthPIX / ScreenDPIX) * (WidthPIX / ScreenDPIX) );
    
    Log.w(Application_Android.class.getName(), String.format("===> Activity::ScreenSizeInInches = %f %f %f %f %f", ScreenSizeInInchi, ScreenDPIX, ScreenDPIY, WidthPIX, HeightPIX));
    // A choice from the file wins over the size rule, which uses portrait below 5 inches. Each
    // branch tells G2Interface 0 for portrait or 1 for landscape and records landscape in
    // mScreenOrient.
    if( orientFromFile == 1){ G2Interface.ScreenOrient(0); setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT ); this.mScreenOrient = false; }
    else if( orientFromFile == 2) { G2Interface.ScreenOrient(1); setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE); this.mScreenOrient = true; }
    else if ( ScreenSizeInInchi < 5.0f)  { G2Interface.ScreenOrient(0); setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT ); this.mScreenOrient = false; }
    else                                 { G2Interface.ScreenOrient(1); setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE); this.mScreenOrient = true; }
    
    // Setup enviro
      
    G2Interface.SetupVersion(0L);
    
    String deviceModel = Build.MODEL ;
    
    // Null when no matching account exists, and passed on as it is.
    String userName = getUsername() ;
    G2Interface.SetupEnviro(deviceModel, userName, 0, this);
    
    // Initialize OpenFeint

    try
    {
      Log.w(Application_Android.class.getName(), String.format("===> Activity::OpenFeint => Start initialization"));
      OpenFeintSettings OFSettings  = new OpenFeintSettings(OFGameName, OFGameKey, OFGameSecret, OFGameID);
      // An empty delegate takes no action on OpenFeint events.
      OpenFeint.initialize(this, OFSettings, new OpenFeintDelegate() {} );
      Log.w(Application_Android.class.getName(), String.format("===> Activity::OpenFeint => Initialized"));
    }
    catch (Exception e) { Log.w(Application_Android.class.getName(), "===> Activity::OpenFeint => AnyException"); }
    
    // Setup camera only in landscape mode on devices with more than one core

    int Processors = Runtime.getRuntime().availableProcessors();
    
    // The camera is only looked for in landscape on devices reporting two or more processors;
    // otherwise mCameraID stays -1 and the camera is never opened.
    if (this.mScreenOrient && Processors >= 2)
    {
      Camera.CameraInfo CamInfo = new Camera.CameraInfo();
      int NumberOfCameras = Camera.getNumberOfCameras();
      for (int i = 0; i < NumberOfCameras; i++)
      {
        Camera.getCameraInfo(i, CamInfo);
        // The first front-facing camera wins, and the break keeps later ones from replacing it.
        if (CamInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {mCameraID = i; break;}
      }
              
      if (mCameraID != -1) Log.w(Application_Android.class.getName(), String.format("===> Activity::Camera => Front facing camera found !"));
      Log.w(Application_Android.class.getName(), String.format("===> Activity::Camera => Initialized"));
    }
  }
  
  @Override public void onConfigurationChanged(Configuration newConfig)
  {
    Log.w(Application_Android.class.getName(), String.format("===> Activity::onConfigurationChanged()"));
    // This locks orientation changes
    this.setRequestedOrientation(this.mScreenOrient ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
    // Overwrites the reported orientation so super and the rest of the activity see the locked
    // orientation, not the device's.
    newConfig.orientation = this.mScreenOrient ? Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT;
    super.onConfigurationChanged(newConfig);
  }
  
  @Override protected void onStart()
  {
    Log.w(Application_Android.class.getName(), String.format("===> Activity::OnStart()"));
    super.onStart();
    // Later starts do nothing here, and the view built on the first start is kept.
    if (mWasInOnStart)
    {      
    }
    else
    {
        if(mWasInOnPause)
        {
            Log.w(Application_Android.class.getName(), String.format("===> Activity::OnStart() ===> Already started ?!"));
            // Finishes the activity when a pause is seen before the first start has completed.
            finish();
        }
        else
        {
            mWasInOnStart = true;
            mRunFinalizersOnDestroy = false;
      
            // Get application APK file path
        
            String ApkFile = null;
            PackageManager PackMgmr = getPackageManager();
            // If the lookup fails, ApkFile stays null and is still logged and passed to the view.
            try   { ApkFile = PackMgmr.getApplicationInfo(Application_Android.class.getPackage().getName(), 0).sourceDir; }
            catch (PackageManager.NameNotFoundException e) { Log.e(Application_Android.class.getName(), "===> Activity::Cannot get APK file path !"); }
            
            Log.w(Application_Android.class.getName(), String.format("===> Activity::APK = %s", ApkFile));
        
            // Create view with new glContext
        
            mView = new WindowViewObjectAndroid_Android(this, mHandler, getApplication(), false, 16, 0, 
                                                ApkFile, "/data/data/"+Application_Android.class.getPackage().getName()+"/files");
            // The view receives mHandler, the APK path and the app's private files directory, so
            // it needs the handler made in onCreate.
            setContentView(mView);

            G2Interface.MarketLicenceMask(0xff, 0);
            G2Interface.SetupMarketLicence( 255L );
      }
    }   
  }
  
  @Override protected void onResume()
  {
    Log.w(Application_Android.class.getName(), String.format("===> Activity::OnResume()"));
    // Cleared so a later onStart is not treated as a start after a pause.
    mWasInOnPause = false;

    // mView must already exist, which onStart guarantees before the first resume.
    mView.onResume();
    super.onResume();
    
    // Registered at game rate on every resume; onPause removes all of them at once.
    mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_GAME);
    mSensorManager.registerListener(this, mOrientation, SensorManager.SENSOR_DELAY_GAME);
    mSensorManager.registerListener(this, mGyro, SensorManager.SENSOR_DELAY_GAME);

    if (mCameraID != -1)
    {
      Log.w(Application_Android.class.getName(), String.format("===> Activity::CameraOpen(%d)", mCameraID));
      // Opened again on every resume because onPause releases it.
      mCamera = Camera.open(mCameraID);
      
      // Set preview
      int PreviewFPS = 24;
    
      List<Camera.Size> SupportedPreviewSizes = mCamera.getParameters().getSupportedPreviewSizes();
      List<Integer>     SupportedPreviewFPS   = mCamera.getParameters().getSupportedPreviewFrameRates();
    
      // Aims at 320x240 with a 4:3 ratio.
      Camera.Size PreviewSize = GetOptimalPreviewSize(SupportedPreviewSizes, 320, 240);
      if (SupportedPreviewFPS != null)
      {
        PreviewFPS = 0;
        // Keeps the first rate of 25 or more, otherwise the last one listed: [15, 24, 30] gives 30
        // and [15, 20] gives 20. An empty list leaves 0, so no rate is set, and a null list keeps
        // the default 24.
        for (int FPS : SupportedPreviewFPS) {PreviewFPS = FPS; if (PreviewFPS >= 25) break;}
        
        Log.w(Application_Android.class.getName(), String.format("===> Activity::CameraPreviewFPS(%d)", PreviewFPS));
      }
    
      Camera.Parameters Params = mCamera.getParameters();
      Params.setPreviewSize(PreviewSize.width, PreviewSize.height);
      Params.setZoom(0);
      if (PreviewFPS != 0) Params.setPreviewFrameRate(PreviewFPS);
      Log.w(Application_Android.class.getName(), String.format("===> Activity::CameraSetPreviewSize(%d, %d)", PreviewSize.width, PreviewSize.height));
      mCamera.setParameters(Params);
    
      mCamera.setPreviewCallback(new Camera.PreviewCallback()
      { 
        private int mSizeX = 0;
        private int mSizeY = 0;
        public void onPreviewFrame(byte[] _data, Camera _camera)
        { 
          // A zero width means the size is not read yet; it is read once from the camera on the
          // first frame and reused.
          if (mSizeX == 0) 
          {
            Camera.Parameters Params = mCamera.getParameters();
            Camera.Size PreviewSize = Params.getPreviewSize();
            mSizeX = PreviewSize.width;
            mSizeY = PreviewSize.height;
          }
          
          G2Interface.CameraFramePreview(_data, mSizeX, mSizeY); 
        }
      } );
    
      Log.w(Application_Android.class.getName(), String.format("===> Activity::CameraStartPreview(%d)", mCameraID));
      // Starts only if CameraStartPreview asked for it, possibly before this resume.
      if (mCameraPreviewStarted) mCamera.startPreview();
    }
  }
  
  @Override protected void onPause()    
  {
    Log.w(Application_Android.class.getName(), String.format("===> Activity::OnPause()"));
    // Seen by onStart, and cleared again in onResume or onStop.
    mWasInOnPause = true;

    mView.onPause();
    super.onPause();
    
    mSensorManager.unregisterListener(this);
    
    if (mCamera != null)
    {
      Log.w(Application_Android.class.getName(), String.format("===> Activity::CameraStop(%d)", mCameraID));
      
      // Stopping and detaching the callback before release, then nulling mCamera, lets onResume
      // open it again and keeps CameraStartPreview and CameraStopPreview from touching a released
      // camera.
      mCamera.stopPreview();
      mCamera.setPreviewCallback(null);
      mCamera.release();
      mCamera = null;
    }
  }
  
  @Override protected void onStop()     
  {
    Log.w(Application_Android.class.getName(), String.format("===> Activity::OnStop()"));
    super.onStop();
    // Clears the pause mark so a later onStart does not finish the activity.
    mWasInOnPause   = false;
  }
  
  @Override protected void onRestart()  
  {
    Log.w(Application_Android.class.getName(), String.format("===> Activity::OnRestart()"));    
    super.onRestart();
  }
  
  @Override protected void onDestroy()
  {
    Log.w(Application_Android.class.getName(), String.format("===> Activity::OnDestroy()"));
    // Unregisters the observer that was registered in onCreate.
    BillingController.unregisterObserver(mBillingObserver);
    // Calls finalization-methods on exit
    super.onDestroy();
    // True only after a back press closed the activity, in which case finalizers are run and the
    // process exits with status 0.
    if(mRunFinalizersOnDestroy)
    {
      System.runFinalizersOnExit(true);
      System.exit(0);
    }    
  }
  
  @Override public void onBackPressed()
  {
    // E.g. finish if true ...
    
    if (G2Interface.BackPressed() > 0)
    {
      // Only a positive result from G2Interface.BackPressed closes the activity; otherwise the
      // press is ignored, since super is not called. Closing this way marks the view for
      // finalization on pause and makes onDestroy end the process.
      mView.setOnPauseFinalization( true );
      mRunFinalizersOnDestroy = true;
      finish();
    }
  }
  
  public void CallFinalization()
  {
    Log.w(Application_Android.class.getName(), String.format("===> Activity::CallFinalization()"));
    // Finishes without setting mRunFinalizersOnDestroy, so onDestroy does not end the process.
    finish();
  }
  
  public void onAccuracyChanged(Sensor sensor, int accuracy) {}
  /**
   * Remaps the three axes to the current display rotation, then routes the reading by sensor type
   * to G2Interface along with the event time and the view's app pointer.
   */
  public void onSensorChanged(SensorEvent event) 
  {
    float x, y, z;
      
    // The rotation is queried again on every event, so a rotation change takes effect from the
    // next reading.
    WindowManager wm = (WindowManager) getApplication().getSystemService(Context.WINDOW_SERVICE);
    Display d = wm.getDefaultDisplay();

    if( d.getRotation() == Surface.ROTATION_270)
    {
      // At 270 degrees the device y becomes x and the negated device x becomes y; values (1, 2,
      // 9.8) become (2, -1, 9.8).
      x =  event.values[1];
      y = -event.values[0];
      z =  event.values[2];
    }
    else if( d.getRotation() == Surface.ROTATION_90)
    {
      // At 90 degrees the mapping is mirrored; (1, 2, 9.8) becomes (-2, 1, 9.8).
      x = -event.values[1];
      y =  event.values[0];
      z =  event.values[2];
    }
    else if( d.getRotation() == Surface.ROTATION_180)
    {
      // At 180 degrees both horizontal axes flip sign.
      x = -event.values[0];
      y = -event.values[1];
      z =  event.values[2];
    }
    else
    {
      x = event.values[0];
      y = event.values[1];
      z = event.values[2];
    }
    // Accelerometer and gyroscope readings use the remapped axes, while the orientation sensor
    // passes only its raw first value with no remapping.
    if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
      G2Interface.Acc(x, y, z, event.timestamp, mView.GetAppPtr());
    else if (event.sensor.getType() == Sensor.TYPE_ORIENTATION)
        G2Interface.Compass(event.values[0],event.timestamp, mView.GetAppPtr());
    else if (event.sensor.getType() == Sensor.TYPE_GYROSCOPE)
      G2Interface.Gyro(x, y, z, event.timestamp, mView.GetAppPtr());
  }
}
