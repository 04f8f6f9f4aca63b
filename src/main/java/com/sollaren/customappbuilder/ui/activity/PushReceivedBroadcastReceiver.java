/*
 * Receives local broadcasts for message, order and transfer form updates and dispatches each to a
 * static handler whose class and method names come from the intent's extras, passing a model
 * rebuilt from JSON and the fragment manager given at construction. Processing can be paused with
 * disablePushReceivedBroadcastProcessing; while paused, intents are appended to a queue shared by
 * all instances. The broadcast sent by enablePushReceivedBroadcastProcessing turns processing back
 * on and drains the queue in arrival order. register and unregister attach the receiver to
 * LocalBroadcastManager with the same four actions the constructor lists for validation.
 */
package com.sollaren.customappbuilder.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.sollaren.customappbuilder.main.Broadcast;
import com.sollaren.customappbuilder.models.BaseModel;
import com.sollaren.customappbuilder.utilities.Utilities;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PushReceivedBroadcastReceiver extends BroadcastReceiver {
    /**
     * Also used by OrderActivity.handlePushReceived as the fragment tag of the push dialog, so a
     * newer dialog replaces an older one.
     */
    public static String TAG = "com.sollaren.customappbuilder.ui.activity.PushReceivedBroadcastReceiver";

    protected static final Logger Log = LoggerFactory.getLogger(PushReceivedBroadcastReceiver.class);
    /**
     * Static, so intents queued by one instance are drained by whichever instance next processes a
     * broadcast.
     */
    private static List<Intent> receivedBroadcastIntentQueue = new ArrayList<>();

    private FragmentManager fragmentManager;
    /**
     * Must hold the same actions as the filter built in register, since onReceive drops intents
     * whose action is not in this array.
     */
    private String[] intentActions;
    private boolean broadcastProcessingEnabled = true;

    public PushReceivedBroadcastReceiver(FragmentManager fm) {
        this.fragmentManager = fm;

        ArrayList<String> intentActionList = new ArrayList<>();
        intentActionList.add("com.sollaren.customappbuilder.broadcast.UPDATE_MESSAGES");
        intentActionList.add("com.sollaren.customappbuilder.broadcast.UPDATE_ORDERS");
        intentActionList.add("com.sollaren.customappbuilder.broadcast.UPDATE_TRANSFER_FORMS");
        intentActionList.add("com.sollaren.customappbuilder.broadcast.ENABLE_PUSH_RECEIVED_BROADCAST_PROCESSING");
        intentActions = intentActionList.toArray(new String[0]);
    }

    /**
     * Sends a broadcast that re-enables push received broadcast processing; queued broadcasts are then processed.
     *
     * @param context Activity context.
     */
    public static void enablePushReceivedBroadcastProcessing(Context context) {
        Broadcast.send(context, "com.sollaren.customappbuilder.broadcast.ENABLE_PUSH_RECEIVED_BROADCAST_PROCESSING");
    }

    private void processBroadcastIntent(Intent intent) {
        Log.debug("Processing push received broadcast: action={}", intent.getAction());

        // Both handler names must be present; only then are push_info_class and push_info read.
        // The handler must be a public static method taking (FragmentManager, Object), since
        // invoke passes null as the target, and any reflection failure is logged and the intent
        // dropped.
        String pushHandlerClass = intent.getStringExtra("push_handler_class");
        String pushHandlerMethod = intent.getStringExtra("push_handler_method");
        if (!TextUtils.isEmpty(pushHandlerClass) && !TextUtils.isEmpty(pushHandlerMethod)) {
            try {
                Class<?> pushInfoClass = Class.forName(intent.getStringExtra("push_info_class"));
                String pushInfoJson = intent.getStringExtra("push_info");
                Object pushInfo = BaseModel.fromJson(pushInfoJson, pushInfoClass);

                Class<?> moduleClass = Class.forName(pushHandlerClass);
                Method pushHandlerMethodObj = moduleClass.getMethod(pushHandlerMethod, FragmentManager.class, Object.class);
                if (pushHandlerMethodObj != null) {
                    pushHandlerMethodObj.invoke(null, fragmentManager, pushInfo);
                }
            } catch (ReflectiveOperationException e) {
                Log.error("processBroadcastIntent(): ", e);
            }
        } else {
            Log.debug("Nothing to process - aborting");
        }
    }

    /**
     * Disables push received broadcast processing. Subsequently received broadcasts are queued and executed when
     * processing is enabled again via enablePushReceivedBroadcastProcessing().
     */
    public void disablePushReceivedBroadcastProcessing() {
        broadcastProcessingEnabled = false;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Utilities.validateIntentAction(intent, null, intentActions)) {
            return;
        }

        // The enable broadcast carries no handler extras. It falls through to drain the queue, then
        // logs "Nothing to process".
        if (intent.getAction().equals("com.sollaren.customappbuilder.broadcast.ENABLE_PUSH_RECEIVED_BROADCAST_PROCESSING")) {
            Log.debug("Push received broadcast processing is now enabled");
            broadcastProcessingEnabled = true;
        } else if (!broadcastProcessingEnabled) {
            Log.debug("Received push broadcast but processing is disabled: action={}", intent.getAction());
            // While processing is disabled the intent is queued and not handled; it runs later, in
            // order, when the enable broadcast arrives.
            receivedBroadcastIntentQueue.add(intent);
            return;
        }

        // When the queue is non-empty, the queued intents are processed, oldest first, and
        // the current intent after them.
        if (!receivedBroadcastIntentQueue.isEmpty()) {
            do {
                // The head is processed before it is removed, so intents keep their arrival order.
                processBroadcastIntent(receivedBroadcastIntentQueue.get(0));
                receivedBroadcastIntentQueue.remove(0);
            } while (!receivedBroadcastIntentQueue.isEmpty());
            processBroadcastIntent(intent);
        } else {
            processBroadcastIntent(intent);
        }
    }

    /**
     * The filter lists the same four actions as the constructor's array; an action added to only
     * one of them would never be handled.
     */
    public void register(Context context) {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.sollaren.customappbuilder.broadcast.UPDATE_MESSAGES");
        intentFilter.addAction("com.sollaren.customappbuilder.broadcast.UPDATE_ORDERS");
        intentFilter.addAction("com.sollaren.customappbuilder.broadcast.UPDATE_TRANSFER_FORMS");
        intentFilter.addAction("com.sollaren.customappbuilder.broadcast.ENABLE_PUSH_RECEIVED_BROADCAST_PROCESSING");
        LocalBroadcastManager.getInstance(context).registerReceiver(this, intentFilter);
    }

    public void unregister(Context context) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
    }
}
