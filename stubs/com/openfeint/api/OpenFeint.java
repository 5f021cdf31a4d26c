// Stand-in for the OpenFeint SDK and its game network, which are not rebuilt here. Achievements
// and leaderboards are kept in memory (see resource/); the dashboard only notes the page asked for.
package com.openfeint.api;

import android.content.Context;

public class OpenFeint
{
  public static void initialize(Context context, OpenFeintSettings settings, OpenFeintDelegate delegate)
  {
    // There is no network to log in to
  }
}
