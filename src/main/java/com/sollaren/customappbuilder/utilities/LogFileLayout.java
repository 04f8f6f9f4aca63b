/*
 * A logback PatternLayout that writes a device and build information header at the top of each log
 * file, plus static helpers that manage the log directory and set up logback again from an asset
 * configuration. initLogging stops the logger context, may move files from the older external
 * directory, may delete old logs, then resets the context, loads the configuration with the
 * data-directory macro filled in, builds the header and starts logging. The header strings live in
 * static fields shared by every layout instance. setDeviceId fills the device id placeholder only
 * after a header has been built. Both cleanup and migration leave files whose names end in "zip"
 * in place.
 */
package com.sollaren.customappbuilder.utilities;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import app.ui.ids.reporting.CrashReporter;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.PatternLayout;
import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.core.joran.spi.JoranException;

import com.sollaren.customappbuilder.main.MainApp;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.Locale;

import org.slf4j.LoggerFactory;

public class LogFileLayout extends PatternLayout {
    /**
     * Name of the logback XML asset that initLogging loads.
     */
    private static        String CONFIG_FILE_NAME         = "logback_config.xml";
    public static         String DEBUG_LOG_ZIP_FILE_NAME  = "debug.log.zip";
    private static        String header;
    private static        String fancyHeader;
    /**
     * Placeholder in the configuration, replaced with the internal log directory path.
     */
    private static        String LOG_PATH_MACRO           = "${DATA_DIR}";
    private static        String TAG                      = LogFileLayout.class.getSimpleName ();
    /**
     * Appended to a base directory, so a files directory becomes "<files dir>/logs".
     */
    private static        String logPath                  = "/logs";
    /**
     * Marker in the header that setDeviceId replaces; until then the header shows it literally.
     */
    private static final  String DEVICE_ID                = "[DEVICE_ID]";


    /**
     * This layout doesn't use a presentation header
     * @return Returns null to suppress a header.
     */
    public String getPresentationHeader () {
        return null;
    }

    @Override
    public String getFileHeader () {
        // Builds the header on first use with the app context, so a layout that runs before
        // initLogging still writes a header.
        if (TextUtils.isEmpty (fancyHeader)) {
            initHeader(MainApp.getAppContext ());
        }

        return fancyHeader;
    }

    /**
     * Deletes the non-zip files in the internal log directory.
     */
    public static void deleteExistingLogFiles (Context context)  {
        deleteExistingLogFiles (getLogStorageDir (context));
    }

    /**
     * The older external log location, used only as the migration source by initLogging.
     */
    public static String getExternalLogStorageDir (Context context) {
        File logStorageDir    = context.getExternalFilesDir (null);
        String logStorageDirPath;

        // If logStorageDir is null, that means the external storage for the app and the device is not available/mounted,
        // then return the internal files directory instead.
        if (logStorageDir != null) {
            logStorageDirPath = logStorageDir.getAbsolutePath () + logPath;
        }
        else {
            logStorageDirPath = context.getFilesDir().getAbsolutePath() + logPath;
        }

        return logStorageDirPath;
    }

    /**
     * Returns the header without its asterisk border, building it on first use.
     */
    public static String getHeader (Context context) {
        if (TextUtils.isEmpty (header)) {
            LogFileLayout.initHeader (context);
        }

        return LogFileLayout.header;
    }

    /**
     * Internal directory where current log files are written.
     */
    public static String getLogStorageDir (Context context) {
        return context.getFilesDir().getAbsolutePath() + logPath;
    }

    /**
     * Rebuilds both header strings on every call. A device id set earlier is replaced by the
     * placeholder again, so setDeviceId has to be called after each rebuild. The memory figures
     * are sampled at the time of the call.
     */
    public static void initHeader (Context context)  {
        try {
            ActivityManager activityManager = (ActivityManager) context.getSystemService (Context.ACTIVITY_SERVICE);
            Runtime runtime    = Runtime.getRuntime();
            Bundle bundle      = Utilities.getManifesetMetadata(context);

            // Every line is formatted with Locale.US. The boolean lines compare SecurityManager
            // results with fixed codes.
            header = String.format(Locale.US, "CAB Ver: %s\n",                Utilities.getAppVersion(context)) +
                     String.format(Locale.US, "Model: %s %s %s\n",            Build.MANUFACTURER, Build.BRAND, Build.MODEL) +
                     String.format(Locale.US, "Android Ver: %s\n",            Build.VERSION.RELEASE) +
                     String.format(Locale.US, "Google Play Svcs Ver: %s\n",   Utilities.getPlayServicesVersion(context)) +
                     String.format(Locale.US, "Google Play Svcs Lib Ver: %s\n", Utilities.getPlayServicesLibraryVersion(context)) +
                     String.format(Locale.US, "Device ID: %s\n",                  DEVICE_ID) +
                     String.format(Locale.US, "Device Rooted: %s\n",            SecurityManager.checkDeviceRooted(context) == 1) +
                     String.format(Locale.US, "App Signature Valid: %s\n",      SecurityManager.checkAppSignature(context) == 0) +
                     String.format(Locale.US, "Play Store Install: %s\n",       SecurityManager.checkAppInstaller(context) == 0) +
                     String.format(Locale.US, "Emulator: %s\n",                 SecurityManager.checkEmulator() == 1) +
                     String.format(Locale.US, "Build Tag: %s\n",                bundle.getString("BUILD_TAG")) +
                     String.format(Locale.US, "GIT Commit: %s\n",               bundle.getString("GIT_COMMIT")) +
                     String.format(Locale.US, "GIT Branch: %s\n",               bundle.getString("GIT_BRANCH")) +
                     String.format(Locale.US, "Build Variant: %s\n",            bundle.getString("BUILD_VARIANT")) +
                     String.format(Locale.US, "Free Memory: %d\n",              runtime.freeMemory()) +
                     String.format(Locale.US, "Total Memory: %d\n",             runtime.totalMemory()) +
                     String.format(Locale.US, "Max Heap Size: %d\n",            runtime.maxMemory()) +
                     String.format(Locale.US, "Memory Class: %d\n",             activityManager.getMemoryClass());

            header += String.format(Locale.US, "Large Memory Class: %d\n", activityManager.getLargeMemoryClass());
        }
        catch (PackageManager.NameNotFoundException e) {
            // If the package lookup fails, the header is just the exception text, and fancyHeader
            // still wraps it in the border.
            header  = e.toString();
        }

        // fancyHeader is built here from header. setDeviceId replaces the placeholder in both.
        fancyHeader = "****************************************\n" + "" + header +
                      "****************************************";
    }

    /**
     * Order matters: the context is stopped before files are moved or deleted, reset before the
     * new configuration is loaded so old appenders are dropped, and started last. If reading the
     * asset or configuring throws, the error is printed and sent to CrashReporter, and the context
     * is left stopped.
     */
    public static void initLogging (Context context, boolean wipeExistingFiles, boolean checkDeprecatedLogPath) {
        try {
            Log.d(TAG, "initLogging(): Start");

            LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();

            loggerContext.stop();

            String         logStorageDirPath = LogFileLayout.getLogStorageDir(context);
            boolean        movedFiles        = false;

            // Move log files from the deprecated external directory into internal storage
            if (checkDeprecatedLogPath) {
                movedFiles = LogFileLayout.moveLogFilesFromExternalToInternal(logStorageDirPath, LogFileLayout.getExternalLogStorageDir(context));
            }

            if (wipeExistingFiles) {
                LogFileLayout.deleteExistingLogFiles(logStorageDirPath);
            }

            loggerContext.reset();

            // The macro in the asset is replaced with the internal path, so appenders write under
            // getLogStorageDir.
            String         configuration     = Utilities.readStringAsset(LogFileLayout.CONFIG_FILE_NAME, context.getAssets())
                                                        .replace(LogFileLayout.LOG_PATH_MACRO, logStorageDirPath);

            JoranConfigurator jc = new JoranConfigurator();
            jc.setContext(loggerContext);
            jc.doConfigure(new ByteArrayInputStream(configuration.getBytes()));

            // The header is built before start, so new log files get the current values.
            LogFileLayout.initHeader(context);

            loggerContext.start();

            // Logged after start, so the note lands in the newly configured log file.
            if (movedFiles) {
                loggerContext.getLogger(LogFileLayout.class).debug("*** Debug log files moved from external to internal storage ***");
            }

            Log.d(TAG, "initLogging(): End");
        }
        catch (IOException | JoranException e) {
            e.printStackTrace();
            CrashReporter.instance.logException(e);
        }
    }

    /**
     * Copies each file whose name does not end in "zip" and deletes the source only once the copy
     * succeeded. Returns true if any such file was found, and false when the external directory
     * is missing, empty or the same as the internal one.
     */
    private static boolean moveLogFilesFromExternalToInternal(String internal, String external) {
        boolean         movedFiles      = false;
        File            src             = new File(external);
        File            dest            = new File(internal);
        // Listing is skipped when source and destination are the same directory, which would
        // otherwise copy files onto themselves. listFiles gives null when the directory is
        // missing, and the method then returns false.
        File[]          files           = src.equals(dest) ? null : src.listFiles();

        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                File   destIt = new File(dest, files[i].getName());

                // Skip .zip files
                if (!files[i].getName().endsWith("zip")) {
                    Log.d(TAG, "moveLogFilesFromExternalToInternal(): " + files[i].getAbsolutePath());

                    try {
                        Utilities.copyFile(files[i], destIt);
                        // Reached only when copyFile returns without throwing, so the source is
                        // removed only after a successful copy.
                        files[i].delete();

                    } catch (IOException e) {
                        Log.d(TAG, e.toString());
                    }
                    movedFiles = true;
                }
            }
        }

        return movedFiles;
    }

    private static void deleteExistingLogFiles (String logStorageDirPath) {
        File   logStorageDir = new File (logStorageDirPath);
        File[] logFiles      = logStorageDir.listFiles();

        if (logFiles != null) {

            for (int i = 0; i < logFiles.length; i++) {
                // Same zip test as the migration, so archives such as DEBUG_LOG_ZIP_FILE_NAME
                // survive a wipe.
                if (!logFiles[i].getName ().endsWith ("zip")) {
                    logFiles[i].delete();
                }
            }
        }
    }

    /**
     * Replaces the placeholder in both strings. If no header has been built yet, nothing changes
     * and a later initHeader shows the placeholder again.
     */
    public static void setDeviceId (String deviceId) {
        if (LogFileLayout.header != null) {
            LogFileLayout.header = LogFileLayout.header.replace (DEVICE_ID, deviceId);
        }
        if (LogFileLayout.fancyHeader != null) {
            LogFileLayout.fancyHeader = LogFileLayout.fancyHeader.replace (DEVICE_ID, deviceId);
        }
    }

    public static void stopLogging (Context context) {
        LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();

        // Stopping and then resetting removes every appender; logging resumes only through
        // initLogging.
        loggerContext.stop();
        loggerContext.reset();
    }
}
