package com.torvevio.ommkeltoumm;

import android.content.Context;

/** Looks up the app's styles by name. */
public class ThemeHelper
{
  /** @return the id of the app's style with the name, or 0 when the app has none. */
  public int lookup(Context context, String name)
  {
    return context.getResources().getIdentifier(name, "style", context.getPackageName());
  }
}
