/*
 * Keeps a stack of activity controllers whose last entry is the screen on top, and drives them as
 * the system would. settle is the loop tests call: each pass drains the main looper, creates the
 * activities the app started, tears down those that are finishing, and answers any new permission
 * request, then checks the caller's condition. current, leave, comeBack and show all read the top
 * of the stack, which is empty until launch. visibleTexts walks the shown views of the top
 * activity and of a showing dialog, and show prints those texts and saves a numbered PNG of the
 * same screen.
 */
package com.sollaren.customappbuilder.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * The host's part of Android: launches the app from its launcher entry, creates the activities the
 * app starts, finishes those it finishes, answers the app's permission prompts as the user taps
 * Allow (or Deny for the permissions a test refuses), runs the main looper while the app's own
 * threads work, and shows what is on the screen (texts and a PNG).
 */
public class Host {

    /**
     * Activity stack, oldest first; the last controller is the activity on top, the one current
     * returns and the one leave, comeBack and start pause or resume.
     */
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    private final File shots;
    /**
     * Numbers the pictures in the order show is called, so the first file starts with 01.
     */
    private int shotCount;
    /**
     * Permissions the user denies at a prompt; every other permission asked for is granted.
     */
    private final Set<String> refused = new HashSet<>();
    /**
     * Requests already answered, kept by identity, because getLastRequestedPermission goes on
     * returning an activity's last request on later settle passes and each request object must be
     * answered once.
     */
    private final Set<ShadowActivity.PermissionsRequest> answered = Collections.newSetFromMap(new IdentityHashMap<>());

    public Host(File shots) {
        this.shots = shots;
    }

    public Activity launch() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        // Builds the launcher intent for the app's own package and starts the first activity the
        // package manager resolves for it; if none resolves, found.get(0) throws.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(main, 0);
        Intent intent = new Intent(main).setClassName(app, found.get(0).activityInfo.name);
        return start(intent);
    }

    /** The user taps Deny when the app asks for these permissions. */
    public void refuse(String... permissions) {
        refused.addAll(Arrays.asList(permissions));
    }

    /** Runs the app until the condition holds or the time is up; returns the condition. */
    public boolean settle(long millis, BooleanSupplier until) {
        // The deadline is checked only after the condition, so even with millis 0 the looper is
        // drained and the condition tested once; the 20 ms sleep gives the app's own threads time
        // to work between passes.
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            startAndFinishActivities();
            answerPermissionPrompts();
            if (until.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Keeps the interrupt flag set for the caller and reports the condition as not
                // met.
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    public void settle(long millis) {
        // The condition never holds, so this always runs the full time: a plain wait while the app
        // works, e.g. settle(1000) makes roughly 50 passes of 20 ms each plus the work done in
        // them.
        settle(millis, () -> false);
    }

    /** The user goes to the home screen: the activity on top is paused and stopped. */
    public void leave() {
        // Only lifecycle calls: the controller stays on the stack so comeBack can restart it.
        activities.get(activities.size() - 1).pause().stop();
    }

    /** The user comes back to the activity left on top. */
    public void comeBack() {
        activities.get(activities.size() - 1).restart().resume();
    }

    public Activity current() {
        // Null before launch, and after every activity has finished and been removed.
        return activities.isEmpty() ? null : activities.get(activities.size() - 1).get();
    }

    private void startAndFinishActivities() {
        Intent next;
        // Drains every activity start the app made since the last pass; starts without a component
        // or aimed at another package are dropped, since only the app's own activities can be
        // created here.
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (next.getComponent() != null && next.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
                try {
                    start(next);
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        // Walks from top to bottom, so removing an entry does not shift the indexes still to be
        // visited.
        for (int i = activities.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> controller = activities.get(i);
            if (controller.get().isFinishing()) {
                // Only the top activity is running; each lower one was paused and stopped when
                // another was started over it.
                if (i == activities.size() - 1) {
                    controller.pause().stop();
                }
                activities.remove(i);
                controller.destroy();
                // After the removal, i equal to the size means the removed entry was the top, so
                // the one now under it comes back; e.g. with three activities and index 2
                // finishing, the size drops to 2 and index 1 is restarted and resumed.
                if (i == activities.size() && i > 0) {
                    activities.get(i - 1).restart().resume();
                }
            }
        }
    }

    /**
     * The system's permission prompt, an activity of its own: the activity that asked is paused
     * while it shows, gets the answer and is resumed.
     */
    private void answerPermissionPrompts() {
        // Every activity on the stack is checked, not just the top one, and the loop runs over a
        // copy of the list.
        for (ActivityController<? extends Activity> controller : new ArrayList<>(activities)) {
            Activity activity = controller.get();
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            if (request != null && answered.add(request)) {
                // Only the top, unfinished activity is resumed, so only it is paused before the
                // answer and resumed after it, as if the prompt had covered it.
                boolean resumed = controller == activities.get(activities.size() - 1) && !activity.isFinishing();
                if (resumed) {
                    controller.pause();
                }
                String[] permissions = request.requestedPermissions;
                // results runs parallel to permissions: index i holds the answer for
                // permissions[i], and each granted one is also recorded on the application so the
                // app's later permission checks pass.
                int[] results = new int[permissions.length];
                for (int i = 0; i < permissions.length; i++) {
                    if (refused.contains(permissions[i])) {
                        results[i] = PackageManager.PERMISSION_DENIED;
                    } else {
                        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions[i]);
                        results[i] = PackageManager.PERMISSION_GRANTED;
                    }
                }
                // The answer comes back as the prompt's result, which also ends the request in progress.
                Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
                // dispatchActivityResult is not public, so it is called by reflection; the
                // requestPermissions who string together with the request code routes this result
                // as the answer to that request.
                ReflectionHelpers.callInstanceMethod(Activity.class, activity, "dispatchActivityResult",
                        ClassParameter.from(String.class, "@android:requestPermissions:"), ClassParameter.from(int.class, request.requestCode),
                        ClassParameter.from(int.class, Activity.RESULT_OK), ClassParameter.from(Intent.class, answer),
                        ClassParameter.from(String.class, "permission prompt"));
                if (resumed) {
                    controller.resume();
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private Activity start(Intent intent) throws ClassNotFoundException {
        // The class is loaded by the component's name; a missing class surfaces as
        // ClassNotFoundException, which startAndFinishActivities wraps in IllegalStateException.
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        if (!activities.isEmpty()) {
            // The activity underneath is paused and stopped before the new one is created, so only
            // the new top is resumed.
            activities.get(activities.size() - 1).pause().stop();
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
        activities.add(controller);
        // setup runs create, start, post-create, resume and visible, so the activity returned is
        // already on screen.
        controller.setup();
        return controller.get();
    }

    /** The texts a person sees now: the activity's and those of a dialog on top of it. */
    public List<String> visibleTexts() {
        List<String> texts = new ArrayList<>();
        if (current() != null) {
            collect(current().getWindow().getDecorView(), texts);
        }
        // Only the most recent dialog is read, and only while it is showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            collect(dialog.getWindow().getDecorView(), texts);
        }
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // A hidden view hides its whole subtree, so the walk stops there; texts come out depth
        // first in layout order, trimmed, with blank ones skipped.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                texts.add(text.toString().trim());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    /** Prints the screen and writes its picture; returns the picture's file. */
    public File show(String step) throws IOException {
        String name = current() == null ? "none" : current().getClass().getSimpleName();
        System.out.println("== " + step + ": " + name);
        for (String text : visibleTexts()) {
            System.out.println("   " + text);
        }
        // Needs an activity on top; width and height are kept at least 1 because a bitmap with a
        // zero side cannot be created.
        View root = current().getWindow().getDecorView();
        int width = Math.max(root.getWidth(), 1);
        int height = Math.max(root.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View dialogView = dialog.getWindow().getDecorView();
            Canvas canvas = new Canvas(bitmap);
            // The dialog is drawn centred over the activity: e.g. a 1080x1920 screen with a
            // 900x600 dialog gives an offset of (90, 660).
            canvas.translate((width - dialogView.getWidth()) / 2f, (height - dialogView.getHeight()) / 2f);
            dialogView.draw(canvas);
        }
        shots.mkdirs();
        // Each run of characters other than letters and digits in the step becomes one dash: step
        // "after sign-in" as the third picture gives 03-after-sign-in.png.
        File file = new File(shots, String.format("%02d-%s.png", ++shotCount, step.replaceAll("[^A-Za-z0-9]+", "-")));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   picture: " + file);
        return file;
    }
}
