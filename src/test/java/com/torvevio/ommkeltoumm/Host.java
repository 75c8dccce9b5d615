package com.torvevio.ommkeltoumm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.view.Menu;
import android.widget.AdapterView;
import android.widget.ListView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Does the part of Android's work that Robolectric leaves to its caller: it starts the services
 * that the app starts (each created once), connects bindService to AudioService and
 * AudioCacheService, gives every MediaPlayer data source a duration, mounts external storage, and
 * runs the main looper and the app's background work until both are quiet.
 */
public class Host
{
  /** The duration of every track, in ms. */
  static final int DURATION = 3000;

  final Application app = RuntimeEnvironment.getApplication();
  private final Map<Class<?>, Service> services = new HashMap<>();
  private int startId = 0;

  /** Robolectric records bindService intents with the started ones: those of a bind alone, and the intents already delivered. */
  private final Set<Intent.FilterComparison> bindOnly = new HashSet<>();
  private final Set<Intent> delivered = Collections.newSetFromMap(new IdentityHashMap<>());

  /** The app's AsyncTasks not yet finished: the host counts them through AsyncTask's default executor. */
  private final AtomicInteger tasks = new AtomicInteger();

  Host()
  {
    Executor serial = AsyncTask.SERIAL_EXECUTOR;
    AsyncTask.setDefaultExecutor(task -> {
      tasks.incrementAndGet();
      serial.execute(() -> {
        try
        {
          task.run();
        }
        finally
        {
          tasks.decrementAndGet();
        }
      });
    });
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
    DataSource.setFileDescriptorTransform((fd, offset) -> "fd@" + offset);

    ShadowApplication shadowApp = shadowOf(app);
    String[] audioActions = { "com.torvevio.ommkeltoumm.audio.action.START", new AudioService().getPlayAction() };
    for (String action : audioActions)
    {
      Intent intent = new Intent(action, null, app, AudioService.class);
      shadowApp.setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
          new LocalBinder(service(AudioService.class)));
    }
    bindOnly.add(new Intent.FilterComparison(new Intent(audioActions[0], null, app, AudioService.class)));
    Intent cache = new Intent(app, AudioCacheService.class);
    bindOnly.add(new Intent.FilterComparison(cache));
    shadowApp.setComponentNameAndServiceForBindServiceForIntent(cache, cache.getComponent(),
        new LocalBinder(service(AudioCacheService.class)));
  }

  /** @return the one instance of the service class, created on first use. */
  @SuppressWarnings("unchecked")
  <T extends Service> T service(Class<T> type)
  {
    return (T) services.computeIfAbsent(type, t -> Robolectric.buildService(type).create().get());
  }

  /** Ends the service class's instance (onDestroy) and makes a new one. */
  <T extends Service> T restart(Class<T> type)
  {
    services.remove(type).onDestroy();
    return service(type);
  }

  /** Launches the activity as Android would, then lets it settle. */
  ActivityController<Audio22179> launch()
  {
    ActivityController<Audio22179> controller = Robolectric.buildActivity(Audio22179.class).setup();
    settle();
    return controller;
  }

  /** Delivers each started service intent and runs the main looper and the background work until all are quiet. */
  void settle()
  {
    for (int round = 0; round < 2000; round++)
    {
      boolean tasksDone = tasks.get() == 0;
      if (!step() && tasksDone && (shadowOf(app).peekNextStartedService() == null) && (tasks.get() == 0))
      {
        return;
      }
      try
      {
        Thread.sleep(5);
      }
      catch (InterruptedException e)
      {
        Thread.currentThread().interrupt();
        return;
      }
    }
    throw new AssertionError("the app did not settle");
  }

  /**
   * Delivers the started service intents and runs the main looper once, without waiting for
   * background work.
   *
   * @return whether any intent was delivered.
   */
  boolean step()
  {
    boolean delivered = false;
    for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; delivered = true)
    {
      deliver(intent);
    }
    shadowOf(Looper.getMainLooper()).idle();
    return delivered;
  }

  /** Lets the given time pass on the main looper (tracks play on), then settles. */
  void play(int millis)
  {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    settle();
  }

  /** @return the context menu of the list row at the position. */
  Menu contextMenu(Audio22179 activity, int position)
  {
    ContextMenuBuilder menu = new ContextMenuBuilder(activity);
    ListView list = activity.getListView();
    activity.onCreateContextMenu(menu, list, new AdapterView.AdapterContextMenuInfo(list, position, position));
    return menu;
  }

  /**
   * Builds the context menu of the list row at the position, selects its item with the title, and
   * settles.
   */
  void contextItem(Audio22179 activity, int position, int titleId)
  {
    Menu menu = contextMenu(activity, position);
    for (int i = 0; i < menu.size(); i++)
    {
      if (menu.getItem(i).getTitle().toString().equals(activity.getString(titleId)))
      {
        activity.onContextItemSelected(menu.getItem(i));
        settle();
        return;
      }
    }
    throw new AssertionError("no context menu item " + activity.getString(titleId));
  }

  private void deliver(Intent intent)
  {
    if (bindOnly.contains(new Intent.FilterComparison(intent)) || !delivered.add(intent)) return;
    ComponentName component = intent.getComponent();
    String name;
    if (component != null)
    {
      name = component.getClassName();
    }
    else
    {
      ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
      name = info.serviceInfo.name;
    }
    try
    {
      service(Class.forName(name).asSubclass(Service.class)).onStartCommand(intent, 0, ++startId);
    }
    catch (ClassNotFoundException e)
    {
      throw new AssertionError(e);
    }
  }
}
