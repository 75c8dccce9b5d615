package com.torvevio.ommkeltoumm;

import android.os.Handler;

/** Runs a task on the main thread every {@link #interval} ms while it is {@link #running}. */
public class RepeatingTask
{
  final Handler handler = new Handler();
  int interval = 500;
  boolean running = false;

  final Runnable runnable;

  public RepeatingTask(final Runnable task)
  {
    runnable = new Runnable()
    {
      @Override
      public void run()
      {
        task.run();
        if (running) handler.postDelayed(this, interval);
      }
    };
  }
}
