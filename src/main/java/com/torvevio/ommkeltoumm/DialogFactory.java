/*
 * Builds the app's progress dialog; the caller shows and dismisses it.
 */
package com.torvevio.ommkeltoumm;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;

/** Makes the app's common dialogs. */
public class DialogFactory
{
  public static Dialog createProgressDialog(Context context)
  {
    ProgressDialog dialog = new ProgressDialog(context);
    dialog.setMessage(context.getString(R.string.please_wait));
    // Indeterminate means no percentage is shown, only the spinner.
    dialog.setIndeterminate(true);
    return dialog;
  }
}
