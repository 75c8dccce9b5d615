package com.torvevio.ommkeltoumm;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;

/** Sets up the action bar of the app's screens: it shows the app's title. */
public class ThemeUtils
{
  /** @return the theme of the activity as the manifest gives it, or 0. */
  public static int getThemeId(Activity activity)
  {
    try
    {
      return activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).getThemeResource();
    }
    catch (PackageManager.NameNotFoundException e)
    {
      return 0;
    }
  }

  /**
   * @param homeAsUp whether the bar's home item leads up.
   * @param styleId an app style for the bar, or 0 for the theme's own.
   */
  public static void setupActionBar(ActionBar bar, boolean homeAsUp, int styleId)
  {
    bar.setDisplayHomeAsUpEnabled(homeAsUp);
    bar.setDisplayShowTitleEnabled(true);
  }

  public static void applyActionBarTheme(Activity activity, ActionBar bar, int themeId)
  {
    bar.setTitle(getAppTitle(activity, themeId));
  }

  public static void updateActionBar(ActionBar bar, int themeId)
  {
    if (bar != null) bar.setDisplayShowTitleEnabled(true);
  }

  public static String getAppTitle(Context context, int themeId)
  {
    return context.getString(R.string.app_name);
  }

  /**
   * Handles an item of the default options menu that its screen leaves to it.
   *
   * @return false: the default menu's only item, Refresh, is the screen's own.
   */
  public static boolean handleMenuItem(Activity activity, MenuItem item)
  {
    return false;
  }
}
