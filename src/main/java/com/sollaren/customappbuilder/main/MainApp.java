/*
 * Keeps the process-wide context and runs app startup. onCreate() stores the context and calls
 * init(), which does quick setup on the main thread (crash reporting, logging, monitors,
 * LocationMgr). init() then starts InitWorker on a low-priority thread for the database update,
 * data access, transport, jobs and logged-in tasks. The static da field is assigned only by that
 * worker, so code that uses it, including the location service connection, depends on the worker
 * having reached that point. startLocationService() and stopLocationService() start, bind, unbind
 * and stop LocationService, and the bound service reference is kept here.
 */
package com.sollaren.customappbuilder.main;

import android.app.ActivityManager;
import android.app.Application;
import android.app.ApplicationExitInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import androidx.work.Configuration;

import com.sollaren.customappbuilder.data.DataAccess;
import com.sollaren.customappbuilder.data.DataUpdater;
import com.sollaren.customappbuilder.data.IDataAccess;
import com.sollaren.customappbuilder.data.encryption.EncryptDecryptFactory;
import com.sollaren.customappbuilder.jobs.JobMgr;
import com.sollaren.customappbuilder.jobs.WMJobManagerAdapterImpl;
import com.sollaren.customappbuilder.location.LocationMgr;
import com.sollaren.customappbuilder.location.LocationService;
import com.sollaren.customappbuilder.models.EventData;
import com.sollaren.customappbuilder.transport.TransportManager;
import com.sollaren.customappbuilder.ui.view.AlertDialogWrapper;
import com.sollaren.customappbuilder.utilities.BuildConfigUtils;
import com.sollaren.customappbuilder.utilities.DeviceDozeMonitor;
import com.sollaren.customappbuilder.utilities.DeviceTimeManager;
import com.sollaren.customappbuilder.utilities.FileCleaner;
import com.sollaren.customappbuilder.utilities.LogFileLayout;
import com.sollaren.customappbuilder.utilities.NetworkMonitor;
import com.sollaren.customappbuilder.utilities.NotificationMgr;
import com.sollaren.customappbuilder.utilities.PermissionManager;
import com.sollaren.customappbuilder.utilities.SonimSentrifyManager;
import com.sollaren.customappbuilder.utilities.Utilities;
import com.microsoft.appcenter.analytics.Analytics;
import com.microsoft.appcenter.AppCenter;
import com.microsoft.appcenter.crashes.Crashes;
import com.microsoft.appcenter.CustomProperties;

import java.util.List;
import java.util.Set;

import net.danlew.android.joda.JodaTimeAndroid;

import org.joda.time.format.DateTimeFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Custom {@link Application} class for storing singleton instance of application context.
 */
public class MainApp extends Application implements Configuration.Provider {
    public static final String DEVICE_ID = "DEVICE_ID";
    public static final String USERNAME = "USERNAME";
    public static final String USER_ID = "USER_ID";
    /**
     * Assigned in init() after logging is set up; it stays null when onCreate skips init() because
     * Utilities.isRoboUnitTest() is true.
     */
    private static Logger Log;
    private static Context context;
    /**
     * Set by InitWorker after DataUpdater has run; null until then.
     */
    private static IDataAccess da;

    private LocationService locationService;
    /**
     * Changed under the synchronized start/stop methods, so repeated starts do not start or bind
     * the service twice.
     */
    private boolean locationServiceStarted;
    /**
     * volatile because InitWorker writes it on its own thread while other threads read it through
     * isAppStartupComplete().
     */
    private volatile boolean appStartupComplete;

    private ServiceConnection locationServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder iBinder) {
            // A null binder is ignored and leaves locationService unset.
            if (iBinder != null) {
                Log.debug("Location service connected");
                LocationService.LocalBinder binder = (LocationService.LocalBinder) iBinder;
                locationService = binder.getService();
                // Uses da, which InitWorker has assigned before doLoggedInStartupTasks() starts
                // the service.
                da.checkTrackingSchedule();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            Log.debug("Location service disconnected");
            locationService = null;
            // Clearing the started flag lets a later startLocationService() start and bind again
            // after the service connection is lost.
            locationServiceStarted = false;
        }
    };

    /**
     * Clear the "Permission Request In Progress" flag from the saved permission history on start up.
     */
    private void clearPermissionRequestInProgressFlag() {
        Set<String> requestPermsHistory = da.getPermissionHistory();
        Log.debug("clearPermissionRequestInProgressFlag(): Clearing {}", requestPermsHistory);
        // The whole history set is read, edited and written back, rather than one entry being
        // changed in place.
        requestPermsHistory = PermissionManager.clearRequestInProgress(requestPermsHistory);
        da.savePermissionHistory(requestPermsHistory);
    }

    /**
     * Startup jobs that need to be done only if user is logged in.
     */
    private void doLoggedInStartupTasks() {
        // Nothing runs unless the user database is open and a user is logged in. The location
        // service is started last, after the startup event has been submitted.
        if (da.isUserDatabaseOpen()) {
            if (da.isLoggedIn()) {
                da.updatePushRegIfAppWasUpdated();
                //Send app startup event if logged in
                sendAppStartupEvent();

                startLocationService();
            }
        }
    }

    public static Context getAppContext() {
        return MainApp.context;
    }

    public static MainApp getInstance() {
        // The cast holds because onCreate() stores this instance; before onCreate() the field is
        // null and so is the result.
        return (MainApp) MainApp.context;
    }

    private void init(Application application) {
        // Runs before Log exists, so its failures go to printStackTrace rather than the logger.
        initAnalyticsAndCrashReporting(application);

        //Attach context to the logging layout so we have access
        //to it in the event we need to write logfiles.
        LogFileLayout.initLogging(MainApp.context, false, true);

        // Log is assigned only here, so nothing earlier in init() can log through it.
        Log = LoggerFactory.getLogger(MainApp.class);
        Log.info("Starting CAB {}", Utilities.getAppVersion(this));

        JodaTimeAndroid.init(this);

        logAppExitReason();

        if (SonimSentrifyManager.isSentrifySupported()) {
            SonimSentrifyManager.register("com.sollaren.federal");
        }

        NotificationMgr.createChannels(this);

        DeviceDozeMonitor.getInstance().start(this);

        NetworkMonitor.getInstance().init(this);

        LocationMgr.INSTANCE.init(this, (LocationManager) getSystemService(Context.LOCATION_SERVICE));

        // The remaining startup work runs on this thread so that onCreate() can return;
        // MIN_PRIORITY keeps it from competing with other threads.
        InitWorker initWorker = new InitWorker();
        initWorker.setPriority(Thread.MIN_PRIORITY);
        initWorker.start();
    }

    public static void initAnalyticsWithCustomKeys() {

        // Requires da, so it is only usable after InitWorker has assigned it. It does nothing
        // while the user database is closed.
        if (da.isUserDatabaseOpen()) {
            //Custom key/value pairs
            CustomProperties props = new CustomProperties();

            String userId = da.getUserId();
            props.set(USER_ID, userId);
            AppCenter.setUserId(userId);

            if (BuildConfigUtils.isCabInternal()) {
                String userName = da.getUserName();
                // In internal builds the username replaces the user ID just set on AppCenter,
                // while the custom properties keep both.
                AppCenter.setUserId(userName);
                props.set(USERNAME, userName);
            }

            //Add the device ID to the analytics properties.
            props.set(DEVICE_ID, da.getDeviceId(context));

            AppCenter.setCustomProperties(props);
        }
    }

    /**
     * In R and above, the Android ActivityManager records exit info for an app so we can determine why our
     * app was killed.  Log any exit data here.
     */
    private void logAppExitReason() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {

            ActivityManager  am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            // A null package name means this app, pid 0 means any process, and at most 5 records
            // are returned.
            List<ApplicationExitInfo> applicationExits = am.getHistoricalProcessExitReasons(null, 0, 5);

            if (applicationExits.size() > 0) {
                int numRecords = applicationExits.size();

                for (int i = 0; i < numRecords; i++ ) {
                    ApplicationExitInfo exitInfo = applicationExits.get(i);

                    Log.debug("App exit reason: timestamp={}, reason={}, importance={}, description={}",
                            DateTimeFormat.shortDateTime().print(exitInfo.getTimestamp()),
                            exitInfo.getReason(),
                            exitInfo.getImportance(),
                            exitInfo.getDescription());
                }
            }
        }
    }

    /**
     * Send app startup event to server. Look for a recent location, but don't fetch
     * a current location just for the sake of getting a location for this event.
     */
    private void sendAppStartupEvent() {
        Location location = LocationMgr.INSTANCE.getLastKnownLocation(this, 70000);

        EventData eventData = EventData.createAppStartupEvent(location);

        da.submitEventData(eventData, false);
    }

    public LocationService getLocationService() {
        return locationService;
    }

    @Override
    public Configuration getWorkManagerConfiguration() {
        return WMJobManagerAdapterImpl.getWorkManagerConfiguration();
    }

    @SuppressWarnings("ConstantConditions")
    public void initAnalyticsAndCrashReporting(Application application)
    {
        try {
            ApplicationInfo app = getPackageManager().getApplicationInfo(application.getPackageName(), PackageManager.GET_META_DATA);
            final Bundle metaData = app.metaData;
            final String apiKey = metaData.getString("com.sollaren.customappbuilder.analytics.API_KEY");
            // A missing key is raised as NameNotFoundException so that it shares the catch below.
            // In both cases App Center is not started and startup carries on.
            if(apiKey == null) {
                throw new PackageManager.NameNotFoundException("Analytics/Crash API KEY key not found");
            }
            AppCenter.start(application, apiKey, Analytics.class, Crashes.class);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    public boolean isAppStartupComplete() {
        return appStartupComplete;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must be set before init(), since everything after it reads the context through this
        // field or getAppContext().
        MainApp.context = this;

        // Only InitWorker sets this back to true.
        appStartupComplete = false;

        if (!Utilities.isRoboUnitTest()) {
            init(this);
        }
    }

    /**
     * synchronized with stopLocationService(), so the started flag and the binding change
     * together.
     */
    public synchronized void startLocationService() {
        if (!locationServiceStarted) {
            Log.debug("Starting location service");

            Intent intent = new Intent(this, LocationService.class);
            // From Android O a background start must use startForegroundService(), and the service
            // must then call startForeground() promptly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(intent);
            } else {
                startService(intent);
            }
            // Binding delivers the LocalBinder to locationServiceConnection, which stores the
            // service reference.
            bindService(intent, locationServiceConnection, Context.BIND_AUTO_CREATE);

            // The flag is set before the connection callback arrives, so getLocationService() can
            // still return null right after this call.
            locationServiceStarted = true;
        } else {
            Log.debug("Location service already started");
        }
    }

    public synchronized void stopLocationService() {
        if (locationServiceStarted) {
            Log.debug("Stopping location service");

            // The reference is cleared here because onServiceDisconnected() is not called for an
            // unbind requested by the app itself.
            unbindService(locationServiceConnection);
            stopService(new Intent(this, LocationService.class));

            locationService = null;
            locationServiceStarted = false;
        } else {
            Log.debug("Location service not started");
        }
    }

    private class InitWorker extends Thread {
        @Override
        public void run() {
            //Database alterations
            DataUpdater dataUpdater = new DataUpdater(MainApp.context, EncryptDecryptFactory.create());
            // Database alterations run before DataAccess.getInstance(), so data access always sees
            // the updated data.
            dataUpdater.update();

            da = DataAccess.getInstance();

            // Log files get the device ID as soon as data access is available.
            LogFileLayout.setDeviceId(da.getDeviceId(MainApp.context));

            //If debug logging is not enabled, delete any left over logging files.
            if (!da.getDebugLoggingEnabled()) {
                LogFileLayout.stopLogging(MainApp.this);
                LogFileLayout.deleteExistingLogFiles(MainApp.this);
            }

            //Clean up app files in the files folder.
            FileCleaner fileCleaner = new FileCleaner(MainApp.context);
            fileCleaner.clean();

            initAnalyticsWithCustomKeys();

            // TransportManager is initialized before DeviceTimeManager, which takes its API
            // client.
            TransportManager.getInstance().init(context);

            DeviceTimeManager.INSTANCE.init(da, TransportManager.getInstance().getCabApiClient(), new AlertDialogWrapper());

            //Init Firebase to enable push notifications if enabled
            da.startFirebase(context, true);

            //Init the job scheduler
            JobMgr.getInstance().init(context, da);

            //Logged in users only
            doLoggedInStartupTasks();

            // Runs for every user, whether logged in or not.
            clearPermissionRequestInProgressFlag();

            //Save the fact that we've completed app startup.
            appStartupComplete = true;

            // The flag is set before the broadcast is sent. Anything registering later must check
            // isAppStartupComplete() instead.
            Broadcast.send(MainApp.context, Broadcast.APP_STARTUP_COMPLETE);

            Log.debug("App startup complete");
        }
    }
}
