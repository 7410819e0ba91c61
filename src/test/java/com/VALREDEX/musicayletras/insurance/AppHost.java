/*
 * Built once per test before the screen starts: the constructor mounts external storage, fixes
 * every media source at 120 s, and registers the two bindable services so that bindService returns
 * their real binders. services holds one controller per class, shared by binding and starting, so
 * host.service(X) returns the same instance the app talks to. settle() then pumps started
 * services, loopers and the AsyncTask pool, play() moves the main clock forward between two
 * settles, and stop() destroys every service created.
 */
package com.VALREDEX.musicayletras.insurance;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * The host's part, which Android does for the app and Robolectric leaves out: it creates each
 * service the app binds or starts (one instance per class), connects bindService to the real
 * binder, hands each started intent to its service, runs the loopers, and names the length of
 * each media source, since Robolectric's MediaPlayer decodes nothing.
 */
final class AppHost {

    static final String P = "com.VALREDEX.musicayletras.insurance.";

    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private final List<Intent> bindIntents = new ArrayList<>();
    private int startId = 0;

    AppHost() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every source reports 120_000 ms, which the screens show as 2:00, with a 50 ms
        // preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(120_000, 50));
        bindable(AudioService.class, new Intent(P + "audio.action.START", null, app, AudioService.class));
        bindable(AudioCacheService.class, new Intent(app, AudioCacheService.class));
    }

    <T extends Service> T service(Class<T> type) {
        // computeIfAbsent builds the service and runs onCreate once per class; later calls, from
        // binding, starting or a test, return that same instance.
        return type.cast(services.computeIfAbsent(type, c -> Robolectric.buildService(type).create()).get());
    }

    private void bindable(Class<? extends Service> type, Intent intent) {
        bindIntents.add(intent);
        // The binder comes from onBind on the shared instance, so a connection made through
        // bindService reaches the object the tests inspect.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service(type).onBind(intent));
    }

    /**
     * Starts the started services and runs every looper and AsyncTask until the app is quiet (or
     * 10 s pass).
     */
    void settle() {
        int quiet = 0;
        // Stops after five quiet rounds in a row or 10 s of wall-clock time; one quiet round alone
        // is not enough, since a task that has just finished can post more work.
        for (long end = System.currentTimeMillis() + 10_000; (quiet < 5) && (System.currentTimeMillis() < end); ) {
            boolean started = false;
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; started = true) {
                // Robolectric lists bindService calls too; Android starts nothing for them.
                if (bindIntents.stream().anyMatch(intent::filterEquals)) {
                    continue;
                }
                try {
                    service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class))
                            .onStartCommand(intent, 0, ++startId);
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper()) {
                    // Background loopers, such as the HandlerThread of an IntentService, run
                    // before the main looper, so the results they post are handled in the same
                    // round.
                    shadowOf(looper).idle();
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
            // A round counts as quiet only when no service was started and the AsyncTask pool has
            // nothing running or queued; anything else resets the count to 0.
            quiet = (started || (tasks.getActiveCount() > 0) || !tasks.getQueue().isEmpty()) ? 0 : quiet + 1;
            try {
                // The short pause gives pool threads time to pick up queued work before the next
                // check.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Destroys the services, which lets go of their receivers: the LocalBroadcastManager that later
     * tests share would keep them.
     */
    void stop() {
        for (ServiceController<? extends Service> service : services.values()) {
            // Only services reached through service() are in the map, so these are all of them.
            service.destroy();
        }
    }

    /**
     * Lets the app's clock run, e.g. for a track to play on.
     */
    void play(long millis) {
        settle();
        // idleFor moves the main looper's clock on by millis and runs the work that falls due, so
        // play(2_000) lets a playing track advance two seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        settle();
    }
}
