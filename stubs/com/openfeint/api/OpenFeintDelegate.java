// Stand-in for OpenFeint's delegate (see OpenFeint), which the game may extend to hear of the SDK.
package com.openfeint.api;

public abstract class OpenFeintDelegate
{
}
