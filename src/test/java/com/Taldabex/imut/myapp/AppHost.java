/*
 * Runs one of the app's services from the command line under Robolectric, playing Android's part
 * in starting it. start copies the files in, builds the intent from system properties, starts the
 * named service, then keeps starting every service the app queued until none is left, and copies
 * the files back. newApp resets shared state and makes AsyncTask work run inline, so results are
 * posted before the main looper is idled. record and the two printing shadows let tests and the
 * console see the app's local broadcasts and notifications. Tests in this package reuse
 * startService, runStartedServices, newApp and record.
 */
package com.Taldabex.imut.myapp;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Executor;

/**
 * The app has no activity: Android starts its services by intent. This host does Android's part
 * under Robolectric, as the README shows:
 * mvn -q test -Dtest=AppHost -Dservice=NAME -Daction=ACTION [-Dextra.KEY=VALUE ...] [-Dstorage=DIR]
 * It copies DIR's files into the app's files folder, starts the service NAME with the intent, runs
 * every service that the app starts in turn until nothing more happens, prints each local
 * broadcast and notification of the app, and copies the files folder back to DIR.
 * Extra values: true or false, a whole number (a long), @type/name (a resource id), else a string.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppHost.PrintingBroadcastManager.class, AppHost.PrintingNotificationManager.class})
public class AppHost {

    @Test
    public void start() throws Exception {
        // Runs before anything touches LocalBroadcastManager, so the stale instance is gone before
        // the printing shadow sees any broadcast.
        newApp();
        Application app = RuntimeEnvironment.getApplication();
        // Without -Dstorage a folder named "storage" under the working directory is used.
        File storage = new File(System.getProperty("storage", "storage"));
        // Files go in before the service starts, so it finds them already in its files folder.
        copyFiles(storage, app.getFilesDir());

        Intent intent = new Intent(System.getProperty("action"));
        // The service name is relative to the app package, for example -Dservice=AudioCacheService
        // names the class AudioCacheService in the app package.
        intent.setClassName(app, app.getPackageName() + "." + System.getProperty("service"));
        Properties properties = System.getProperties();
        for (String name : properties.stringPropertyNames()) {
            if (name.startsWith("extra.")) {
                // The prefix is cut off, so -Dextra.FOO=1 becomes extra FOO with the long value 1.
                putExtra(app, intent, name.substring("extra.".length()), properties.getProperty(name));
            }
        }
        startService(intent);
        runStartedServices();

        // Only runs if every service returned without throwing, so a failed run leaves DIR as it
        // was.
        copyFiles(app.getFilesDir(), storage);
    }

    private static void putExtra(Application app, Intent intent, String key, String value) {
        // The checks run in this order and need an exact lowercase match: "True" is not a boolean
        // and is stored as a string.
        if (value.equals("true") || value.equals("false")) {
            intent.putExtra(key, Boolean.parseBoolean(value));
        } else if (value.matches("-?\\d+")) {
            intent.putExtra(key, Long.parseLong(value));
        } else if (value.matches("@\\w+/\\w+")) {
            // For "@string/title" the type is "string" and the name "title". getIdentifier gives 0
            // when no such resource exists, and 0 is what gets stored.
            String[] reference = value.substring(1).split("/");
            intent.putExtra(key, app.getResources().getIdentifier(reference[1], reference[0], app.getPackageName()));
        } else {
            intent.putExtra(key, value);
        }
    }

    private static void copyFiles(File from, File to) throws Exception {
        // listFiles gives null when the folder does not exist, and then nothing is copied and the
        // target is not created.
        File[] files = from.listFiles();
        if (files != null) {
            to.mkdirs();
            for (File file : files) {
                // Only plain files at the top level are copied, and subfolders are skipped. Files
                // already in the target are overwritten, but target files that have no source
                // stay.
                if (file.isFile()) {
                    Files.copy(file.toPath(), new File(to, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    /**
     * Starts the service that the intent names, as Android does. An IntentService runs its intent
     * on its own thread, and is destroyed once it has stopped itself.
     */
    static Service startService(Intent intent) throws Exception {
        // Throws if the class is missing or is not a Service.
        Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        // Every start uses flags 0 and start id 1, whatever the service was started with before.
        ServiceController<? extends Service> controller = Robolectric.buildService(type, intent).create().startCommand(0, 1);
        if (controller.get() instanceof IntentService) {
            // An IntentService queues its intent on a looper of its own, so that looper is idled
            // here to run onHandleIntent before the service is destroyed.
            Looper looper = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
            shadowOf(looper).idle();
            controller.destroy();
        }
        // For an IntentService the service returned is already destroyed.
        return controller.get();
    }

    /**
     * Starts each service that the app has started, in turn, and runs the main looper until
     * nothing more happens.
     */
    static void runStartedServices() throws Exception {
        // Idling first delivers work already posted, such as AsyncTask results and local
        // broadcasts, which may start further services.
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedService takes each intent off the queue, so every started service runs
        // once, in the order it was started.
        for (Intent intent = nextStartedService(); intent != null; intent = nextStartedService()) {
            startService(intent);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static Intent nextStartedService() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    /**
     * Robolectric gives each test a new app but keeps the support library's LocalBroadcastManager
     * with the receivers of the tests before: a test that starts services drops it first. An
     * AsyncTask's work runs as soon as it is executed, so that its result is posted to the main
     * looper before runStartedServices idles it.
     */
    static void newApp() {
        // Clearing the singleton makes the next getInstance build a manager for the current app.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                // The command runs on the calling thread before execute returns.
                command.run();
            }
        });
    }

    /**
     * Collects the app's local broadcasts of these actions in the order they arrive.
     */
    static List<Intent> record(String... actions) {
        // The caller keeps this list. LocalBroadcastManager delivers through the main looper, so
        // entries appear only once that looper is idled, for example by runStartedServices.
        final List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // Adding the default category lets broadcasts that carry it match; intents with no
        // category match either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    // Prints each local broadcast as "broadcast ACTION key=value ...", in the Bundle's key order,
    // and then delivers it as usual.
    @Implements(LocalBroadcastManager.class)
    public static class PrintingBroadcastManager {
        @RealObject
        private LocalBroadcastManager realManager;

        @Implementation
        public boolean sendBroadcast(Intent intent) {
            StringBuilder text = new StringBuilder("broadcast " + intent.getAction());
            Bundle extras = intent.getExtras();
            if (extras != null) {
                for (String key : extras.keySet()) {
                    text.append(' ').append(key).append('=').append(extras.get(key));
                }
            }
            System.out.println(text);
            // Calling the real method through the reflector skips this shadow; calling
            // realManager.sendBroadcast would enter the shadow again.
            return reflector(BroadcastManagerReflector.class, realManager).sendBroadcast(intent);
        }
    }

    @ForType(LocalBroadcastManager.class)
    interface BroadcastManagerReflector {
        @Direct
        boolean sendBroadcast(Intent intent);
    }

    @Implements(NotificationManager.class)
    public static class PrintingNotificationManager extends ShadowNotificationManager {
        /**
         * Prints "notification ID TITLE TEXT PROGRESS/MAX". A missing title or text prints as null
         * and missing progress as 0, so a notification without a bar shows 0/0.
         */
        @Implementation
        @Override
        protected void notify(String tag, int id, Notification notification) {
            Bundle extras = notification.extras;
            System.out.println("notification " + id + " " + extras.get(Notification.EXTRA_TITLE) + " " + extras.get(Notification.EXTRA_TEXT)
                    + " " + extras.getInt(Notification.EXTRA_PROGRESS) + "/" + extras.getInt(Notification.EXTRA_PROGRESS_MAX));
            // Passing the call on keeps the notification in the shadow's records.
            super.notify(tag, id, notification);
        }
    }
}
