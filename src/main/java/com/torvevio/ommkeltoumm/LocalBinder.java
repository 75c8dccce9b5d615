package com.torvevio.ommkeltoumm;

import android.app.Service;
import android.os.Binder;

/** The binder of a service in this process: it hands the bound client the service itself. */
public class LocalBinder extends Binder
{
  private final Service service;

  public LocalBinder(Service service)
  {
    this.service = service;
  }

  public Service getService()
  {
    return service;
  }
}
