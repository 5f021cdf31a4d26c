// Stand-in for OpenFeint's score (see OpenFeint). The network refuses a blank leaderboard id, as
// it refuses an id that it doesn't know.
package com.openfeint.api.resource;

public class Score
{
  public interface SubmitToCB
  {
    void onSuccess(boolean newHighScore);
    void onFailure(String exceptionMessage);
  }

  public long score;

  public Score(long score, String displayText)
  {
    this.score = score;
  }

  public void submitTo(Leaderboard leaderboard, SubmitToCB cb)
  {
    String Id = leaderboard.resourceID;
    if (Id == null || Id.trim().isEmpty()) { cb.onFailure("Unknown leaderboard"); return; }
    Long Best = Leaderboard.sBestScores.get(Id);
    boolean HighScore = Best == null || score > Best;
    if (HighScore) Leaderboard.sBestScores.put(Id, score);
    cb.onSuccess(HighScore);
  }
}
