// Stand-in for OpenFeint's achievement (see OpenFeint). Unlocked ids are kept in memory; the
// network refuses a blank id, as it refuses an id that it doesn't know.
package com.openfeint.api.resource;

import java.util.HashSet;
import java.util.Set;

public class Achievement
{
  public interface UnlockCB
  {
    void onSuccess(boolean newUnlock);
    void onFailure(String exceptionMessage);
  }

  private static final Set<String> sUnlocked = new HashSet<String>();

  public String  resourceID;
  public boolean isUnlocked;

  public Achievement(String resourceID)
  {
    this.resourceID = resourceID;
    isUnlocked = sUnlocked.contains(resourceID);
  }

  public void unlock(UnlockCB cb)
  {
    if (resourceID == null || resourceID.trim().isEmpty()) { cb.onFailure("Unknown achievement"); return; }
    isUnlocked = true;
    cb.onSuccess(sUnlocked.add(resourceID));
  }
}
