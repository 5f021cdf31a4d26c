// Stand-in for OpenFeint's leaderboard (see OpenFeint): the best score of each is kept in memory.
package com.openfeint.api.resource;

import java.util.HashMap;
import java.util.Map;

public class Leaderboard
{
  static final Map<String, Long> sBestScores = new HashMap<String, Long>();

  public String resourceID;

  public Leaderboard(String resourceID) { this.resourceID = resourceID; }
}
