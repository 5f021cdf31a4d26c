// Stand-in for the native engine's game view, which on a device renders the game through GL. The
// renderer is not rebuilt here: a plain view that keeps what it was handed.
package com.gardenor.G2;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.view.View;

public class WindowViewObjectAndroid_Android extends View
{
  private static long sAppCount = 0;

  public String  mApkFile;
  public String  mFilesDir;
  public boolean mPaused;
  public boolean mOnPauseFinalization;
  private final long mAppPtr = ++sAppCount;

  public WindowViewObjectAndroid_Android(Context context, Handler handler, Application application, boolean translucent,
                                         int depth, int stencil, String ApkFile, String FilesDir)
  {
    super(context);
    mApkFile  = ApkFile;
    mFilesDir = FilesDir;
  }

  public void onResume() { mPaused = false; }
  public void onPause()  { mPaused = true; }

  public void setOnPauseFinalization(boolean Finalize) { mOnPauseFinalization = Finalize; }

  // The engine's handle of the running game
  public long GetAppPtr() { return mAppPtr; }
}
