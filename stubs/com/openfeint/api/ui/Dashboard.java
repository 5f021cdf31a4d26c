// Stand-in for OpenFeint's dashboard (see OpenFeint): it shows nothing and keeps which page was
// asked for last.
package com.openfeint.api.ui;

public class Dashboard
{
  public static String mPage;

  public static void open()                            { mPage = "dashboard"; }
  public static void openAchievements()                { mPage = "achievements"; }
  public static void openLeaderboard(String leaderboardID) { mPage = "leaderboard " + leaderboardID; }
}
