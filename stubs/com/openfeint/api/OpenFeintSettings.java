// Stand-in for OpenFeint's settings (see OpenFeint): the game's name, key, secret and id.
package com.openfeint.api;

public class OpenFeintSettings
{
  public OpenFeintSettings(String name, String key, String secret, String id)
  {
  }
}
