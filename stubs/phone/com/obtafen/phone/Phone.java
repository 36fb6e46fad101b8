/*
 * Stand-in for the phone (test scope). Robolectric is the app's host here: this class starts the
 * manifest's launcher activity, or the activity or service named on the command line, follows the
 * activities and services the app starts, and reads commands from standard input for what a person
 * and the phone's shell would do. It ends at the end of its input. Commands:
 *   tap ID [POSITION] | type ID TEXT | menu ID | back | wait MS | screen | screenshot FILE.png
 *   item TEXT [long] (taps or long-presses the first list row that shows TEXT)
 *   start CLASS [extras] | startservice CLASS [extras] | broadcast ACTION [extras] | watch ACTION (prints its broadcasts)
 *   startjob CLASS (runs a JobService as the job scheduler would: onStartJob with the job's parameters)
 *   content query --uri URI [--where SELECTION] | content update|insert --uri URI --bind NAME:s|i:VALUE ...
 *   say "TEXT" (the speech recogniser's next result; see Speech), scan CODE (the scanner app's next code; see Scanner)
 *   allow | deny (answers the permission dialog or the overlay settings screen that is open; see Permissions)
 *   home (the home key: the app goes to the background, its activities stopped, until it starts one again)
 *   smart approve BRAND | smart decline | smart cancel (the smart terminal's payment app answers; see SmartTerminalPayment)
 * ID is a view id's name (or the text the view shows), CLASS a class name (a leading '.' means the app's package); extras are
 * --es KEY TEXT, --ei KEY INT, --ez KEY BOOL, --el KEY LONG, as with `am`.
 */
package com.obtafen.phone;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.PersistableBundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

public class Phone {

    public static void main(String[] args) {
        // The session runs in Robolectric's sandbox, which loads this class anew: the command line goes there as a property.
        System.setProperty("phone.arguments", String.join(" ", args));
        Result result = new JUnitCore().run(Session.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w400dp-h800dp")
    public static class Session {
        @Test
        public void run() throws Exception {
            String arguments = System.getProperty("phone.arguments", "");
            new Phone().run(arguments.isEmpty() ? new String[0] : new String[]{arguments}, new BufferedReader(new InputStreamReader(System.in)));
        }
    }

    final Application app = RuntimeEnvironment.getApplication();
    final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

    public void run(String[] args, BufferedReader input) throws Exception {
        Devices.attach(app);
        if (args.length == 0) {
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
            List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launcher, 0);
            Permissions.fresh(app);
            if (found.isEmpty()) {
                System.out.println("no launcher activity: name one on the command line");
            } else {
                launcher.setClassName(app, found.get(0).activityInfo.name);
                app.startActivity(launcher.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        } else {
            command(String.join(" ", args));
        }
        follow();
        String line;
        while ((line = input.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            try {
                command(line);
            } catch (Exception e) {
                System.out.println("error: " + e);
            }
            follow();
        }
    }

    void command(String line) throws Exception {
        List<String> words = split(line);
        String verb = words.get(0);
        switch (verb) {
            case "tap":
                View tapped = find(words.get(1));
                // The tap calls performClick or performItemClick directly and sends no touch
                // events, so unlike a finger on a real screen it reaches no OnTouchListener and
                // does not depend on where the view lies. For a RecyclerView, the position must
                // belong to a row that is currently bound, or findViewHolderForAdapterPosition
                // gives null.
                if (tapped instanceof android.widget.AdapterView && words.size() > 2) {
                    int position = Integer.parseInt(words.get(2));
                    ((android.widget.AdapterView<?>) tapped).performItemClick(null, position, position);
                } else if (tapped instanceof androidx.recyclerview.widget.RecyclerView && words.size() > 2) {
                    ((androidx.recyclerview.widget.RecyclerView) tapped).findViewHolderForAdapterPosition(Integer.parseInt(words.get(2))).itemView.performClick();
                } else tapped.performClick();
                break;
            case "type":
                // the field with that hint, as a person picks it (a field made in code has no id; "quoted" where it has spaces), else as find names it
                List<View> views = new ArrayList<>(List.of(window()));
                View field = null;
                for (int i = 0; i < views.size() && field == null; i++) {
                    if (views.get(i) instanceof TextView && words.get(1).equals(String.valueOf(((TextView) views.get(i)).getHint()))) field = views.get(i);
                    if (views.get(i) instanceof ViewGroup)
                        for (int c = 0; c < ((ViewGroup) views.get(i)).getChildCount(); c++) views.add(((ViewGroup) views.get(i)).getChildAt(c));
                }
                ((TextView) (field != null ? field : find(words.get(1))))
                        .setText(line.substring(line.indexOf(words.get(1)) + words.get(1).length()).replaceFirst("^\"", "").trim());
                break;
            case "item":
                AdapterView<?> list = list(window());
                int index = shadowOf(list).findIndexOfItemContainingText(words.get(1));
                if (index < 0) throw new IllegalArgumentException("no list row shows " + words.get(1));
                View row = list.getChildAt(index - list.getFirstVisiblePosition());
                if (words.size() > 2 && words.get(2).equals("long")) row.performLongClick();
                else list.performItemClick(row, index, list.getItemIdAtPosition(index));
                break;
            case "menu":
                shadowOf(top()).clickMenuItem(id(words.get(1)));
                break;
            case "back":
                // the back key, down and up, as the phone sends it: to the dialog on top, else to the activity
                android.view.Window.Callback target = dialog() != null ? dialog() : top();
                for (int action : new int[]{android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.ACTION_UP}) {
                    target.dispatchKeyEvent(new android.view.KeyEvent(action, android.view.KeyEvent.KEYCODE_BACK));
                }
                break;
            case "home":
                home();
                break;
            case "wait":
                // Time passes in 10 ms steps, so a wait that is not a multiple of 10 rounds up:
                // "wait 25" runs three steps, 30 ms in all. Started activities and finished
                // activities are handled only between steps, not at the moment they happen.
                pass(Long.parseLong(words.get(1)));
                break;
            case "screen":
                screen();
                break;
            case "screenshot":
                View root = window();
                Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
                root.draw(new Canvas(bitmap));
                try (FileOutputStream out = new FileOutputStream(words.get(1))) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                break;
            case "start":
                app.startActivity(intent(words).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                break;
            case "startservice":
                app.startService(intent(words));
                break;
            case "startjob":
                // Unlike the job scheduler, this ignores the job's constraints and any earlier
                // schedule, and runs onStartJob at once on a freshly created service.
                ServiceController<? extends Service> job = Robolectric.buildService(
                        Class.forName(intent(words).getComponent().getClassName()).asSubclass(JobService.class)).create();
                services.put(job.get().getClass().getName(), job);
                System.out.println("(phone) job started: " + job.get().getClass().getName() + ", onStartJob: " + ((JobService) job.get())
                        .onStartJob(new JobParameters(null, null, 1, new PersistableBundle(), new Bundle(), null, 0, false, false, false, null, null, null)));
                break;
            case "broadcast":
                Intent broadcast = intent(words);
                broadcast.setAction(words.get(1)).setComponent(null);
                app.sendBroadcast(broadcast);
                break;
            case "content":
                query(words);
                break;
            case "watch":
                app.registerReceiver(new android.content.BroadcastReceiver() {
                    @Override
                    public void onReceive(android.content.Context context, Intent intent) {
                        StringBuilder extras = new StringBuilder();
                        if (intent.getExtras() != null)
                            for (String key : new java.util.TreeSet<>(intent.getExtras().keySet())) extras.append(' ').append(key).append('=').append(intent.getExtras().get(key));
                        System.out.println("(phone) broadcast " + intent.getAction() + ":" + extras);
                    }
                }, new android.content.IntentFilter(words.get(1)), android.content.Context.RECEIVER_EXPORTED);
                break;
            default:
                if (!Devices.command(words)) System.out.println("unknown command: " + verb);
        }
    }

    /** Runs the main looper for ms milliseconds of clock time, while the app's own threads go on. */
    void pass(long ms) throws InterruptedException {
        long step = 10;
        for (long done = 0; done < ms; done += step) {
            Thread.sleep(step);
            ShadowLooper.idleMainLooper(step, java.util.concurrent.TimeUnit.MILLISECONDS);
            follow();
        }
    }

    /** Starts what the app asked to start, and closes the activities that finished. */
    void follow() {
        shadowOf(Looper.getMainLooper()).idle();
        List<Activity> running = new ArrayList<>();
        for (ActivityController<? extends Activity> controller : activities) running.add(controller.get());
        Speech.poll(running);
        boolean changed = true;
        while (changed) {
            changed = false;
            // The starts asked for since the last pass, in their order (Robolectric hands the latest first), each with its
            // twin for a result, which holds the request code; the activity on top then asked for them.
            List<Intent> starts = new ArrayList<>();
            List<Integer> requestCodes = new ArrayList<>();
            for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
                ShadowActivity.IntentForResult forResult = activities.isEmpty() ? null : shadowOf(top()).getNextStartedActivityForResult();
                starts.add(0, started);
                requestCodes.add(0, forResult != null && forResult.requestCode >= 0 ? forResult.requestCode : null);
            }
            Activity caller = activities.isEmpty() ? null : top();
            for (int i = 0; i < starts.size(); i++) {
                Intent started = starts.get(i);
                changed = true;
                if (started.getComponent() != null && isOwn(started.getComponent())) {
                    // The intent's flags are not read here or in launch, so
                    // FLAG_ACTIVITY_CLEAR_TOP, FLAG_ACTIVITY_SINGLE_TOP and the singleTop launch
                    // mode each still create a new instance. Android would reuse the existing one
                    // and give it the new intent. Only singleTask is handled, by toFront.
                    launch(started, caller, requestCodes.get(i));
                } else if (caller == null || !(Speech.take(started, caller) || Scanner.take(started, caller)
                        || Permissions.take(started, caller) || SmartTerminalPayment.take(started, caller))) {
                    System.out.println("(phone) intent for another app: " + started + (started.getData() != null ? " " + started.getDataString() : ""));
                }
            }
            Intent service = shadowOf(app).getNextStartedService();
            if (service != null) {
                startService(service);
                changed = true;
            }
            for (int i = activities.size() - 1; i >= 0; i--) {
                ActivityController<? extends Activity> controller = activities.get(i);
                if (controller.get().isFinishing()) {
                    finish(controller, i);
                    changed = true;
                }
            }
            for (String name : new ArrayList<>(services.keySet())) {
                if (shadowOf(services.get(name).get()).isStoppedBySelf()) {
                    services.remove(name).destroy();
                    System.out.println("(phone) service stopped: " + name);
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        if (!activities.isEmpty()) Permissions.poll(top());
        if (org.robolectric.shadows.ShadowToast.shownToastCount() > toasts) {
            toasts = org.robolectric.shadows.ShadowToast.shownToastCount();
            System.out.println("(phone) toast: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        }
        for (; beeps < org.robolectric.shadows.ShadowToneGenerator.getPlayedTones().size(); beeps++) System.out.println("(phone) beeps");
    }

    int toasts = 0;
    int beeps = 0;

    boolean isOwn(ComponentName component) {
        return component.getPackageName().equals(app.getPackageName());
    }

    final Map<Activity, Object[]> callers = new HashMap<>();

    void launch(Intent intent, Activity caller, Integer requestCode) {
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            if (toFront(intent)) return;
            if (!activities.isEmpty()) {
                ActivityController<? extends Activity> below = activities.get(activities.size() - 1);
                // The activity below is paused and stopped before the new one is created. On
                // Android the new activity is created, started and resumed between the old one's
                // onPause and onStop.
                stop(below);
            }
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            activities.add(controller);
            background = false;
            if (requestCode != null) callers.put(controller.get(), new Object[]{caller, requestCode});
            System.out.println("(phone) activity started: " + type.getName());
        } catch (ClassNotFoundException | android.content.pm.PackageManager.NameNotFoundException e) {
            System.out.println("(phone) no such activity: " + intent.getComponent());
        }
    }

    void finish(ActivityController<? extends Activity> controller, int index) {
        Activity finished = controller.get();
        activities.remove(index);
        // The finishing activity is stopped and destroyed before the one below is resumed. On
        // Android the one below resumes right after the finishing one pauses, and onStop and
        // onDestroy follow it.
        stop(controller);
        controller.destroy();
        System.out.println("(phone) activity finished: " + finished.getClass().getName());
        Intent data = shadowOf(finished).getResultIntent();
        System.out.println("(phone) result: " + shadowOf(finished).getResultCode() + (data != null && data.getExtras() != null ? " " + data.getExtras() : ""));
        Object[] caller = callers.remove(finished);
        if (!activities.isEmpty() && index == activities.size()) {
            ActivityController<? extends Activity> below = activities.get(activities.size() - 1);
            if (caller != null && caller[0] == below.get()) {
                ShadowActivity shadow = shadowOf(finished);
                shadowOf(below.get()).receiveResult(new Intent().setComponent(new ComponentName(app, finished.getClass())),
                        shadow.getResultCode(), shadow.getResultIntent());
            }
            // one that finished as it started the activity below it leaves that one to come to the front by its new intent
            Intent next = shadowOf(app).peekNextStartedActivity();
            boolean raised = next != null && next.getComponent() != null && next.getComponent().getClassName().equals(below.get().getClass().getName());
            // While the app is in the background after "home", the activity below stays stopped
            // when the top one finishes. It comes back only when an activity is started or brought
            // to the front again.
            if (!background && !raised) resume(below);
        } else if (shadowOf(finished).getResultIntent() != null) {
            System.out.println("(phone) result data: " + describe(shadowOf(finished).getResultIntent().getExtras()));
        }
    }

    final java.util.Set<Activity> stopped = new java.util.HashSet<>();
    boolean background = false;

    void stop(ActivityController<? extends Activity> controller) {
        if (stopped.add(controller.get())) controller.pause().stop();
    }

    void resume(ActivityController<? extends Activity> controller) {
        if (stopped.remove(controller.get())) controller.restart().start().resume();
    }

    /** The home key: the top activity stops, and the app stays in the background until it starts an activity. */
    void home() {
        // Only the top activity is stopped here, since those below it are already stopped.
        // Services and the app's own threads go on running, so no process is killed or frozen.
        stop(activities.get(activities.size() - 1));
        background = true;
        System.out.println("(phone) home screen");
    }

    /**
     * An activity of launch mode singleTask that runs already comes to the front, as Android brings its task: the
     * activities above it finish, and it gets the new intent.
     */
    boolean toFront(Intent intent) throws android.content.pm.PackageManager.NameNotFoundException {
        android.content.pm.ActivityInfo info = app.getPackageManager().getActivityInfo(intent.getComponent(), 0);
        // Only the manifest's launchMode is checked, so FLAG_ACTIVITY_NEW_TASK together with
        // taskAffinity never selects an existing task. Every activity shares the one list, which
        // stands for a single back stack.
        if (info.launchMode != android.content.pm.ActivityInfo.LAUNCH_SINGLE_TASK) return false;
        for (int i = activities.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> controller = activities.get(i);
            if (!controller.get().getClass().getName().equals(info.name)) continue;
            while (activities.size() > i + 1) {
                ActivityController<? extends Activity> above = activities.remove(activities.size() - 1);
                stop(above);
                above.destroy();
                System.out.println("(phone) activity finished: " + above.get().getClass().getName());
            }
            if (stopped.contains(controller.get())) {
                stopped.remove(controller.get());
                controller.newIntent(intent).restart().start().resume();
            } else {
                controller.pause().newIntent(intent).resume();
            }
            background = false;
            System.out.println("(phone) activity brought to the front: " + info.name);
            return true;
        }
        return false;
    }

    /** The extras of a result, objects by their fields that are set. */
    static String describe(android.os.Bundle extras) {
        StringBuilder text = new StringBuilder();
        for (String key : extras.keySet()) {
            Object value = extras.get(key);
            text.append(key).append('=');
            if (value instanceof android.os.Parcelable) {
                for (java.lang.reflect.Field field : value.getClass().getDeclaredFields()) {
                    field.setAccessible(true);
                    try {
                        if (!java.lang.reflect.Modifier.isStatic(field.getModifiers()) && field.get(value) != null) text.append(field.getName()).append(':').append(field.get(value)).append(' ');
                    } catch (IllegalAccessException ignored) {
                    }
                }
            } else text.append(value).append(' ');
        }
        return text.toString().trim();
    }

    void startService(Intent intent) {
        String name = intent.getComponent() != null ? intent.getComponent().getClassName() : null;
        if (name == null) {
            ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
            if (info == null) { System.out.println("(phone) no service for " + intent); return; }
            name = info.serviceInfo.name;
        }
        ServiceController<? extends Service> controller = services.get(name);
        try {
            if (controller == null) {
                controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                services.put(name, controller);
                System.out.println("(phone) service started: " + name);
            }
            // The start id passed is the number of services this class currently holds, not a
            // number counting this service's starts. With one service started three times, every
            // call gets 1, whereas Android gives 1, 2, 3. A stopSelf(startId) that relies on the
            // real numbering can therefore behave differently here.
            controller.withIntent(intent).startCommand(0, services.size());
        } catch (ClassNotFoundException e) {
            System.out.println("(phone) no such service: " + name);
        }
    }

    Activity top() {
        if (activities.isEmpty()) throw new IllegalStateException("no activity is shown");
        return activities.get(activities.size() - 1).get();
    }

    Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    View window() {
        Dialog dialog = dialog();
        return dialog != null ? dialog.getWindow().getDecorView() : top().getWindow().getDecorView();
    }

    int id(String name) {
        int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
        if (id == 0) id = app.getResources().getIdentifier(name, "id", "android");
        if (id == 0) throw new IllegalArgumentException("no id named " + name);
        return id;
    }

    /** The view with that id name, or else the one that shows that text (a button made in code has no id). */
    View find(String name) {
        View view;
        try {
            view = window().findViewById(id(name));
            if (view == null) view = window().findViewById(app.getResources().getIdentifier(name, "id", "android"));
        } catch (IllegalArgumentException e) {
            view = withText(window(), name);
        }
        if (view == null) throw new IllegalArgumentException("no view " + name + " on the screen");
        return view;
    }

    View withText(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    AdapterView<?> list(View view) {
        if (view instanceof AdapterView) return (AdapterView<?>) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                AdapterView<?> found = list(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        if (view == window()) throw new IllegalArgumentException("no list on the screen");
        return null;
    }

    void screen() {
        Dialog dialog = dialog();
        System.out.println(dialog != null ? "dialog over " + top().getClass().getSimpleName() : "activity " + top().getClass().getSimpleName()
                + " \"" + top().getTitle() + "\"");
        print(window(), "  ");
    }

    void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        StringBuilder line = new StringBuilder(indent);
        if (view.getId() != View.NO_ID && view.getId() > 0) {
            try {
                line.append(app.getResources().getResourceEntryName(view.getId())).append(' ');
            } catch (Exception ignored) {
            }
        }
        line.append(view.getClass().getSimpleName());
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) line.append(" \"").append(((TextView) view).getText()).append('"');
        if (view instanceof Checkable) line.append(((Checkable) view).isChecked() ? " checked" : " unchecked");
        if (!view.isEnabled()) line.append(" disabled");
        boolean named = view.getId() > 0 || view instanceof TextView || !(view instanceof ViewGroup);
        if (named) System.out.println(line);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), named ? indent + "  " : indent);
        }
    }

    void query(List<String> words) {
        String uri = null, where = null;
        for (int i = 1; i < words.size() - 1; i++) {
            if (words.get(i).equals("--uri")) uri = words.get(i + 1);
            if (words.get(i).equals("--where")) where = words.get(i + 1);
        }
        if (!words.get(1).equals("query")) {
            android.content.ContentValues values = new android.content.ContentValues();
            for (int i = 2; i < words.size() - 1; i++) {
                if (!words.get(i).equals("--bind")) continue;
                String[] bind = words.get(i + 1).split(":", 3);
                if (bind[1].equals("i")) values.put(bind[0], Integer.parseInt(bind[2])); else values.put(bind[0], bind[2]);
            }
            if (words.get(1).equals("insert")) System.out.println("Inserted: " + app.getContentResolver().insert(Uri.parse(uri), values));
            else System.out.println("Updated: " + app.getContentResolver().update(Uri.parse(uri), values, where, null));
            return;
        }
        try (Cursor cursor = app.getContentResolver().query(Uri.parse(uri), null, where, null, null)) {
            if (cursor == null) { System.out.println("No result found."); return; }
            // The shell's output format is followed here, but blob columns are printed as hex.
            cursor.moveToPosition(-1); // the shell reads a copy that starts before its first row
            int row = 0;
            while (cursor.moveToNext()) {
                StringBuilder line = new StringBuilder("Row: " + row++);
                for (int c = 0; c < cursor.getColumnCount(); c++) {
                    line.append(c == 0 ? " " : ", ").append(cursor.getColumnName(c)).append('=')
                            .append(cursor.getType(c) == Cursor.FIELD_TYPE_NULL ? "NULL"
                                    : cursor.getType(c) == Cursor.FIELD_TYPE_BLOB ? hex(cursor.getBlob(c)) : cursor.getString(c));
                }
                System.out.println(line);
            }
            if (row == 0) System.out.println("No result found.");
        }
    }

    static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) text.append(String.format("%02X", b));
        return text.toString();
    }

    Intent intent(List<String> words) {
        Intent intent = new Intent();
        String name = words.get(1);
        if (name.startsWith(".")) name = app.getPackageName() + name;
        intent.setComponent(new ComponentName(app.getPackageName(), name));
        // Extras come in triples of option, key and value. A key with no value after it gets ""
        // and does not throw. "--ei" with a value that is not a number throws
        // NumberFormatException, which run prints as an error.
        for (int i = 2; i + 2 < words.size() + 1 && i + 2 <= words.size(); i += 3) {
            String key = words.get(i + 1), value = i + 2 < words.size() ? words.get(i + 2) : "";
            switch (words.get(i)) {
                case "--es": intent.putExtra(key, value); break;
                case "--ei": intent.putExtra(key, Integer.parseInt(value)); break;
                case "--el": intent.putExtra(key, Long.parseLong(value)); break;
                case "--ez": intent.putExtra(key, Boolean.parseBoolean(value)); break;
                default: throw new IllegalArgumentException("unknown option " + words.get(i));
            }
        }
        return intent;
    }

    /** Splits a command into words; "double quotes" keep spaces. */
    static List<String> split(String line) {
        List<String> words = new ArrayList<>();
        StringBuilder word = new StringBuilder();
        boolean quoted = false;
        for (char c : line.toCharArray()) {
            if (c == '"') { quoted = !quoted; continue; }
            if (c == ' ' && !quoted) {
                if (word.length() > 0) { words.add(word.toString()); word.setLength(0); }
            } else word.append(c);
        }
        if (word.length() > 0) words.add(word.toString());
        return words;
    }
}
