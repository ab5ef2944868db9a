/*
 * Stand-in for the part of Android that Robolectric leaves out: the activity stack. It starts the
 * launcher activity, then follows the app: each activity started belongs to the activity that
 * started it and is created and brought to the front in the order started (the one behind is paused
 * and stopped; one marked android:noHistory is then finished), and each activity that finishes is
 * destroyed, its result handed to the activity that asked for it when that one is in front again,
 * and resumed. Intents for other apps (the store) are only reported.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;

import androidx.test.platform.app.InstrumentationRegistry;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class AndroidHost {
    private static class Entry {
        final ActivityController<? extends Activity> controller;
        final Entry caller;
        final Intent intent;
        final int requestCode;
        /** Results for this activity, handed over when it is in front again. */
        final List<Runnable> results = new ArrayList<>();

        Entry(ActivityController<? extends Activity> controller, Entry caller, Intent intent, int requestCode) {
            this.controller = controller;
            this.caller = caller;
            this.intent = intent;
            this.requestCode = requestCode;
        }
    }

    /** The stack, the activity in front last. */
    private final List<Entry> stack = new ArrayList<>();
    private final Consumer<String> report;
    /** Who started each intent: Robolectric keeps one list of started activities for all of them. */
    private final Map<Intent, Activity> starters = new IdentityHashMap<>();
    private boolean watchingStarts;

    public AndroidHost(Consumer<String> report) {
        this.report = report;
    }

    public Activity launch(Class<? extends Activity> launcher) {
        return launch(launcher, new Intent(org.robolectric.RuntimeEnvironment.getApplication(), launcher));
    }

    public Activity launch(Class<? extends Activity> launcher, Intent intent) {
        if (!watchingStarts) {
            watchingStarts = true;
            InstrumentationRegistry.getInstrumentation().addMonitor(new Instrumentation.ActivityMonitor() {
                @Override
                public Instrumentation.ActivityResult onStartActivity(Context who, Intent started, Bundle options) {
                    if (who instanceof Activity)
                        starters.put(started, (Activity) who);
                    return null;
                }
            });
        }
        Entry entry = new Entry(Robolectric.buildActivity(launcher, intent), null, null, -1);
        stack.add(entry);
        entry.controller.setup();
        report.accept("opened " + launcher.getName());
        settle();
        return top();
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
    }

    /** Runs what is due on the main looper and follows every start and finish it brings. */
    public void settle() {
        boolean changed = true;
        while (changed) {
            shadowOf(Looper.getMainLooper()).idle();
            changed = followStart() || followFinish();
        }
    }

    /** Lets time pass on the main looper, following the app as it goes. */
    public void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
        settle();
    }

    /** Presses the system Back key on the activity in front. */
    public void pressBack() {
        Activity activity = top();
        activity.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK));
        settle();
    }

    /** The phone's screen goes off: the activity in front is paused and stopped. */
    public void turnScreenOff() {
        shadowOf((android.os.PowerManager) top().getSystemService(android.content.Context.POWER_SERVICE)).turnScreenOn(false);
        stack.get(stack.size() - 1).controller.pause().stop();
    }

    /** The phone's screen comes back on: the activity in front is started and resumed again. */
    public void turnScreenOn() {
        shadowOf((android.os.PowerManager) top().getSystemService(Context.POWER_SERVICE)).turnScreenOn(true);
        stack.get(stack.size() - 1).controller.restart().resume().postResume();
        settle();
    }

    private boolean followStart() {
        if (stack.isEmpty())
            return false;
        Entry front = stack.get(stack.size() - 1);
        IntentForResult started = shadowOf(front.controller.get()).getNextStartedActivityForResult();
        if (started == null)
            return false;
        Intent intent = started.intent;
        if (intent.getComponent() == null) {
            report.accept("handed to another app: " + intent.getAction() + " " + intent.getData());
            return true;
        }
        Class<? extends Activity> activityClass;
        try {
            activityClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        Activity starter = starters.remove(intent);
        Entry caller = stack.stream().filter(e -> e.controller.get() == starter).findFirst().orElse(front);
        front.controller.pause();
        Entry entry = new Entry(Robolectric.buildActivity(activityClass, intent), caller, intent, started.requestCode);
        stack.add(entry);
        entry.controller.setup();
        Activity behind = front.controller.get();
        if (!behind.isFinishing()) {
            front.controller.stop();
            if (isNoHistory(behind))
                behind.finish();
        }
        report.accept("opened " + activityClass.getName());
        return true;
    }

    private boolean followFinish() {
        for (int i = stack.size() - 1; i >= 0; i--) {
            Entry entry = stack.get(i);
            Activity activity = entry.controller.get();
            if (!activity.isFinishing())
                continue;
            stack.remove(i);
            boolean wasFront = i == stack.size();
            if (wasFront)
                entry.controller.pause();
            if (entry.caller != null && entry.requestCode >= 0) {
                int resultCode = shadowOf(activity).getResultCode();
                Intent resultData = shadowOf(activity).getResultIntent();
                entry.caller.results.add(() -> shadowOf(entry.caller.controller.get()).receiveResult(entry.intent, resultCode, resultData));
            }
            Entry back = wasFront && !stack.isEmpty() ? stack.get(stack.size() - 1) : null;
            if (back != null) {
                back.controller.restart();
                back.results.forEach(Runnable::run);
                back.results.clear();
                back.controller.resume().postResume();
            }
            entry.controller.stop().destroy();
            report.accept("closed " + activity.getClass().getName());
            return true;
        }
        return false;
    }

    private static boolean isNoHistory(Activity activity) {
        try {
            return (activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).flags & ActivityInfo.FLAG_NO_HISTORY) != 0;
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
