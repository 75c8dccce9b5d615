/*
 * Sets an ImageView's picture from a drawable resource id, looked up through the given Resources.
 */
package com.torvevio.ommkeltoumm;

import android.content.res.Resources;
import android.widget.ImageView;

/** Image helpers. */
public class ImageUtils
{
  public static void setImage(ImageView view, Resources resources, int drawableId)
  {
    view.setImageDrawable(resources.getDrawable(drawableId));
  }
}
