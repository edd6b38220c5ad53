package com.velneto.lounesmatoub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Android's part for the app's services under Robolectric, which creates and binds none by
 * itself: it creates each started or bound service, hands its binder to the bindings, delivers
 * every recorded start and runs the loopers and background tasks until all is quiet.
 */
public final class AndroidHost {
    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private static final Set<String> bound = new HashSet<>();
    /** Robolectric records each bindService among the started services too: these are skipped. */
    private static final Set<Intent.FilterComparison> bindOnly = new HashSet<>();
    private static int startId;

    private AndroidHost() {
    }

    /**
     * Starts a fresh app process: a new LocalBroadcastManager, so that services of an earlier run
     * hear nothing, then the bound services, with their binders registered for the intents the
     * app binds with.
     */
    public static void install() {
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        services.clear();
        bound.clear();
        bindOnly.clear();
        Application app = RuntimeEnvironment.getApplication();
        DataSource.setFileDescriptorTransform((fd, offset) -> "fd@" + offset);
        bindable(app, new Intent("com.velneto.lounesmatoub.audio.action.START", null, app, AudioService.class));
        bindable(app, new Intent("com.velneto.lounesmatoub.audio.action.PLAY", null, app, AudioService.class));
        bindable(app, new Intent("com.velneto.lounesmatoub.AudioCache.action.START", null, app, AudioCacheService.class));
    }

    private static void bindable(Application app, Intent intent) {
        Service service = create(intent);
        if (intent.getAction().endsWith(".START")) {
            bindOnly.add(new Intent.FilterComparison(intent));
        }
        bound.add(intent.getComponent().getClassName());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
    }

    /** Tells the media player how long the bundled track at the asset path plays. */
    public static void trackLength(String assetPath, int millis) throws IOException {
        AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd(assetPath);
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(millis, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd), info);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()), info);
    }

    private static Service create(Intent intent) {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = services.get(name);
        if (controller == null) {
            try {
                controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(name, controller);
        }
        return controller.get();
    }

    @SuppressWarnings("unchecked")
    public static <T extends Service> T service(Class<T> serviceClass) {
        ServiceController<? extends Service> controller = services.get(serviceClass.getName());
        return controller == null ? null : (T) controller.get();
    }

    /**
     * Runs the main and service loopers, background tasks and recorded service starts until
     * nothing is left to do. A service that stopped itself and is not bound is destroyed, as
     * Android does.
     */
    public static void idle() {
        Application app = RuntimeEnvironment.getApplication();
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long deadline = System.currentTimeMillis() + 10000;
        for (int quiet = 0; quiet < 3 && System.currentTimeMillis() < deadline; ) {
            boolean busy = pool.getActiveCount() > 0 || !pool.getQueue().isEmpty();
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                busy |= !shadowOf(looper).isIdle();
                shadowOf(looper).idle();
            }
            for (Iterator<Map.Entry<String, ServiceController<? extends Service>>> it = services.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<String, ServiceController<? extends Service>> entry = it.next();
                if (!bound.contains(entry.getKey()) && shadowOf(entry.getValue().get()).isStoppedBySelf()) {
                    entry.getValue().destroy();
                    it.remove();
                    busy = true;
                }
            }
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent != null) {
                busy = true;
                if (!bindOnly.contains(new Intent.FilterComparison(intent))) {
                    create(intent);
                    services.get(intent.getComponent().getClassName()).withIntent(intent).startCommand(0, ++startId);
                }
            }
            if (busy) {
                quiet = 0;
            } else {
                quiet++;
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }
}
