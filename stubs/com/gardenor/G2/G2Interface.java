// Stand-in for the native game engine's interface, which a device reaches through JNI. The engine
// is not rebuilt here: each call keeps what it was handed, so that a run can read it.
package com.gardenor.G2;

import android.app.Activity;

public class G2Interface
{
  public static int      mMarketLicenceMask, mMarketLicenceValue;
  public static long     mMarketLicence, mVersion;
  public static int      mAcc, mGyro, mCompass;
  public static int      mScreenOrient;
  public static String   mDeviceModel, mUserName;
  public static int      mEnviroFlags;
  // The Activity through which the engine calls the game's public methods back
  public static Activity mActivity;
  public static byte[]   mCameraFrame;
  public static int      mCameraSizeX, mCameraSizeY;
  public static float[]  mAccValues, mGyroValues;
  public static float    mCompassValue;
  public static long     mTimestamp, mAppPtr;
  // What the game answers to a back press: above 0 lets it close
  public static int      mBackPressed = 1;

  public static void MarketLicenceMask(int Mask, int Value) { mMarketLicenceMask = Mask; mMarketLicenceValue = Value; }
  public static void SetupMarketLicence(long Licence)       { mMarketLicence = Licence; }
  public static void SetupVersion(long Version)             { mVersion = Version; }
  public static void ScreenOrient(int Orient)               { mScreenOrient = Orient; }

  public static void SetupHardwareFeatures(int Acc, int Gyro, int Compass)
  {
    mAcc = Acc; mGyro = Gyro; mCompass = Compass;
  }

  public static void SetupEnviro(String DeviceModel, String UserName, int Flags, Activity Act)
  {
    mDeviceModel = DeviceModel; mUserName = UserName; mEnviroFlags = Flags; mActivity = Act;
  }

  public static void CameraFramePreview(byte[] Data, int SizeX, int SizeY)
  {
    mCameraFrame = Data; mCameraSizeX = SizeX; mCameraSizeY = SizeY;
  }

  public static int BackPressed() { return mBackPressed; }

  public static void Acc(float x, float y, float z, long Timestamp, long AppPtr)
  {
    mAccValues = new float[] { x, y, z }; mTimestamp = Timestamp; mAppPtr = AppPtr;
  }

  public static void Gyro(float x, float y, float z, long Timestamp, long AppPtr)
  {
    mGyroValues = new float[] { x, y, z }; mTimestamp = Timestamp; mAppPtr = AppPtr;
  }

  public static void Compass(float Value, long Timestamp, long AppPtr)
  {
    mCompassValue = Value; mTimestamp = Timestamp; mAppPtr = AppPtr;
  }
}
