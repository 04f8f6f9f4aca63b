/*
 * Collects the action names that app components exchange, and sends them as in-process broadcasts
 * through LocalBroadcastManager. Every send overload ends in send(Context, Intent). A bare action
 * is wrapped in an Intent with no extras, and a missing Context is taken from
 * MainApp.getAppContext(). Receivers that register with LocalBroadcastManager for one of these
 * actions get the matching Intent; this class keeps no record of receivers.
 */
package com.sollaren.customappbuilder.main;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Broadcast messages between objects within the app using the LocalBroadcastManager.
 */
public class Broadcast {

    /**
     * Action names share one package-style prefix, so they cannot collide with system or other
     * apps' actions.
     */
    public static final String APP_STARTUP_COMPLETE = "com.sollaren.customappbuilder.broadcast.APP_STARTUP_COMPLETE";
    public static final String FAST_TRACKING_ACTIVE = "com.sollaren.customappbuilder.broadcast.FAST_TRACKING_ACTIVE";
    public static final String LOCATION_DISABLED = "com.sollaren.customappbuilder.broadcast.LOCATION_DISABLED";
    public static final String LOGGED_OUT = "com.sollaren.customappbuilder.broadcast.LOGGED_OUT";
    public static final String LOGIN_ERROR = "com.sollaren.customappbuilder.broadcast.LOGIN_ERROR";
    public static final String PASSWORD_EXPIRATION_NOTIFY = "com.sollaren.customappbuilder.broadcast.PASSWORD_EXPIRATION_NOTIFY";
    public static final String SAVE_WORK = "com.sollaren.customappbuilder.broadcast.SAVE_WORK";
    public static final String SOFT_KEY_LEFT_DOWN = "com.sollaren.customappbuilder.broadcast.SOFT_KEY_LEFT_DOWN";
    public static final String SOFT_KEY_RIGHT_DOWN = "com.sollaren.customappbuilder.broadcast.SOFT_KEY_RIGHT_DOWN";
    public static final String TEST = "com.sollaren.customappbuilder.broadcast.TEST";
    public static final String TRACKING_STATUS = "com.sollaren.customappbuilder.broadcast.TRACKING_STATUS";
    public static final String TRANSPORT_SERVICE_STARTED = "com.sollaren.customappbuilder.broadcast.TRANSPORT_SERVICE_STARTED";
    public static final String UPDATE_MESSAGES = "com.sollaren.customappbuilder.broadcast.UPDATE_MESSAGES";
    public static final String UPDATE_MESSAGES_BADGE = "com.sollaren.customappbuilder.broadcast.UPDATE_MESSAGES_BADGE";
    public static final String UPDATE_MODULE = "com.sollaren.customappbuilder.broadcast.UPDATE_MODULE";
    /**
     * Unlike the actions, this and the PUSH_* constants are short plain strings without the
     * prefix; this class itself never uses them.
     */
    public static final String UPDATE_MODULE_ACTION = "update_module_action";
    public static final String UPDATE_ORDERS = "com.sollaren.customappbuilder.broadcast.UPDATE_ORDERS";
    public static final String UPDATE_ORDERS_BADGE = "com.sollaren.customappbuilder.broadcast.UPDATE_ORDERS_BADGE";
    public static final String UPDATE_SUBMISSIONS = "com.sollaren.customappbuilder.broadcast.UPDATE_SUBMISSIONS";
    public static final String UPDATE_SUBMISSION_HISTORY = "com.sollaren.customappbuilder.broadcast.UPDATE_SUBMISSION_HISTORY";
    public static final String UPDATE_TIMEKEEPING = "com.sollaren.customappbuilder.broadcast.UPDATE_TIMEKEEPING";
    public static final String UPDATE_TRANSFER_FORMS = "com.sollaren.customappbuilder.broadcast.UPDATE_TRANSFER_FORMS";
    public static final String UPDATE_TRANSFER_FORMS_BADGE = "com.sollaren.customappbuilder.broadcast.UPDATE_TRANSFER_FORMS_BADGE";
    public static final String USER_DOWNLOAD_NEEDED = "com.sollaren.customappbuilder.broadcast.USER_DOWNLOAD_NEEDED";
    public static final String PUSH_INFO = "push_info";
    public static final String PUSH_INFO_CLASS = "push_info_class";
    public static final String PUSH_HANDLER_CLASS = "push_handler_class";
    public static final String PUSH_HANDLER_METHOD = "push_handler_method";
    public static final String ENABLE_PUSH_RECEIVED_BROADCAST_PROCESSING = "com.sollaren.customappbuilder.broadcast.ENABLE_PUSH_RECEIVED_BROADCAST_PROCESSING";
    /**
     * The class holds only constants and static methods, so the private constructor keeps it from
     * being instantiated.
     */
    private Broadcast() {
    }

    /**
     * Relies on MainApp.onCreate() having stored the application context; getAppContext() returns
     * null before that.
     */
    public static void send(String action) {
        send(MainApp.getAppContext(), action);
    }

    /**
     * The Intent carries only the action, so receivers get no extras; send(Intent) is the overload
     * for attaching data.
     */
    public static void send(Context context, String action) {
        send(context, new Intent(action));
    }

    public static void send(Intent intent) {
        send(MainApp.getAppContext(), intent);
    }

    /**
     * LocalBroadcastManager delivers only to receivers registered in this process, so the
     * broadcast never leaves the app.
     */
    public static void send(Context context, Intent intent) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
