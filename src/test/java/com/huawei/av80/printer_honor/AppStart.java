package com.huawei.av80.printer_honor;

import ability.AbilityInterface;
import ability.core.MessageType;
import ability.link.PrinterStandIn;
import ability.state.BleStateMachine;
import ability.state.BtcStateMachine;
import app.print.SystemStateMachine;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ConfigurationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hiar.sdk.HiARAPI;
import com.huawei.av80.printer_honor.application.MyApplication;
import com.huawei.av80.printer_honor.queue.PrintQueueDef;
import com.huawei.av80.printer_honor.queue.PrintQueueHandler;
import com.huawei.av80.printer_honor.ui.PhotoFlow;
import com.huawei.av80.printer_honor.ui.editor.filterview.GpuStandIn;
import com.huawei.av80.printer_honor.ui.gallery.MediaStoreStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.function.Predicate;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start (README, "Start"), run as a phone runs it; not one of the tests CI counts:
 * mvn -B test -Dtest=AppStart [-Dprefs=JSON] [-Dgranted=true] [-Dtaps=id1,id2,...] [-Dlog=true]
 * The phone holds the preferences given (JSON: {file: {key: value}}; an array is a string set)
 * and, when granted, the app's permissions; the stand-in printer is bonded and on; the photos,
 * videos, camera app and OpenGL ES 2 of media() are there. MyApplication starts, then the launcher
 * activity; each tap clicks the visible view of that id name (name#n the n-th one, name/k the k-th
 * link in its text, text:T the one that shows T, a menu item of the open popup menu, or "back") as
 * a person would, "name=text" types the text into that field, "printer:id:field:..." is the
 * printer telling an event, "printer:off" and "printer:on" switch it, and "ar:seen:NAME" or
 * "ar:lost:NAME" the AR scan seeing or losing the printed picture of that video in Movies. Every
 * screen is printed and drawn to target/screens/NN.png; log prints the app's log. The phone has a
 * gigabyte free.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppStart.Phone.class, qualifiers = "w360dp-h640dp-xhdpi", shadows = GpuStandIn.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    public static final String PRINTER = "00:11:22:AA:BB:CC";

    @Test
    public void start() throws IOException {
        // Run(true) prints steps and screens and clears target/screens first.
        Run run = new Run(true);
        try {
            media(run.app);
            run.launch();
            // An unset taps property splits into one empty string, which the trim check skips;
            // once the app has ended itself, the remaining taps are ignored.
            for (String tap : System.getProperty("taps", "").split(",")) {
                if (!tap.trim().isEmpty() && !run.ended) {
                    run.tap(tap.trim());
                }
            }
            // the person waits for the prints before leaving
            for (int i = 0; i < 10 && !run.ended && run.printing(); i++) {
                // At most ten settles bound the wait; the loop stops once printing() finds nothing
                // left or the link is down.
                run.step("the printer prints what is queued");
                run.settle();
            }
        } finally {
            // In finally, so a failing tap still puts back the security manager and winds the
            // links down.
            run.close();
        }
    }

    /**
     * What the phone holds beside the app: six photos in DCIM/Camera and two videos in Movies (of
     * 3 and 8 seconds) in its media store, a camera app, and OpenGL ES 2.
     */
    static void media(Application app) throws IOException {
        MediaStoreStandIn.install();
        int[] colours = {Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW, Color.CYAN, Color.MAGENTA};
        File camera = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        for (int i = 0; i < colours.length; i++) {
            // Even-numbered photos are 1200x800 and odd ones 800x1200, e.g. IMG_0 red 1200x800,
            // IMG_1 green 800x1200, each with a white second colour.
            File photo = PhotoFlow.photo(new File(camera, "IMG_" + i + ".jpg"), i % 2 == 0 ? 1200 : 800,
                    i % 2 == 0 ? 800 : 1200, colours[i], Color.WHITE);
            store(app, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, photo);
        }
        video("VID_3s.mp4", 3000);
        video("VID_8s.mp4", 8000);
        cameraApp(app);
        ConfigurationInfo gl = new ConfigurationInfo();
        // reqGlEsVersion keeps the major version in the upper 16 bits, so 0x20000 reads as 2.0.
        gl.reqGlEsVersion = 0x20000;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gl);
    }

    /** The phone's camera app, com.android.camera, which answers ACTION_IMAGE_CAPTURE. */
    public static void cameraApp(Application app) {
        ResolveInfo cameraApp = new ResolveInfo();
        cameraApp.activityInfo = new ActivityInfo();
        cameraApp.activityInfo.packageName = "com.android.camera";
        cameraApp.activityInfo.name = "com.android.camera.Camera";
        // With this entry, resolving ACTION_IMAGE_CAPTURE finds an app; the photo itself is made
        // when Run.show meets that intent.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), cameraApp);
    }

    /**
     * A video file in Movies that the media store lists, with its length and first frame as the
     * phone reads them.
     */
    public static File video(String name, long duration) throws IOException {
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The 1024 zero bytes only make the file exist; duration and frame come from the
            // shadow retriever, keyed by path, not from the content.
            out.write(new byte[1024]);
        }
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "" + duration);
        Bitmap frame = Bitmap.createBitmap(640, 360, Bitmap.Config.ARGB_8888);
        frame.eraseColor(0xFF3366CC);
        ShadowMediaMetadataRetriever.addFrame(file.getPath(), 1, frame);
        // Video rows go into the video table, so the store lists them apart from the photos.
        store(RuntimeEnvironment.getApplication(), MediaStore.Video.Media.EXTERNAL_CONTENT_URI, file);
        return file;
    }

    private static void store(Application app, Uri table, File file) {
        ContentValues values = new ContentValues();
        // Only the DATA column is set: the row names the file by its path.
        values.put(MediaStore.MediaColumns.DATA, file.getPath());
        app.getContentResolver().insert(table, values);
    }

    /**
     * MyApplication on a phone that holds the given preferences (and permissions), with the
     * stand-in printer bonded and switched on.
     */
    public static class Phone extends MyApplication {
        /**
         * Static so Run.tap and Run.close reach the printer built in onCreate; each start replaces
         * it.
         */
        public static PrinterStandIn printer;

        @Override
        public void onCreate() {
            // Preferences are written before super.onCreate, so the app already finds them when it
            // starts.
            writePrefs(this, prefs());
            if (granted()) {
                shadowOf(this).grantPermissions(MANIFEST_PERMISSIONS);
            }
            // a gigabyte free where the app keeps its pictures
            ShadowStatFs.registerStats(getExternalCacheDir(), 262144, 262144, 262144);
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
            printer = new PrinterStandIn(PRINTER);
            printer.switchOn();
            // each start is a new process: the ability layer an earlier start left in this JVM holds
            // that start's context, Bluetooth adapter and link states, so it is dropped and built again
            for (Class<?> c : new Class<?>[] {AbilityInterface.class, SystemStateMachine.class,
                    BleStateMachine.class, BtcStateMachine.class}) {
                ReflectionHelpers.setStaticField(c, "instance", null);
            }
            // super.onCreate comes last, so the app builds its ability layer on this start's
            // adapter, printer and cleared singletons.
            super.onCreate();
        }

        /**
         * Overridable, so a subclass can supply its own preferences or grant setting instead of
         * the system properties.
         */
        protected String prefs() {
            return System.getProperty("prefs", "{}");
        }

        protected boolean granted() {
            // Boolean.getBoolean is true only when the property is "true", ignoring case; an
            // absent property means nothing is granted.
            return Boolean.getBoolean("granted");
        }
    }

    /**
     * The permission names Phone grants together when the granted property is set.
     */
    static final String[] MANIFEST_PERMISSIONS = {"android.permission.ACCESS_COARSE_LOCATION",
            "android.permission.CAMERA", "android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_PHONE_STATE"};

    /**
     * Writes {file: {key: value}}: true/false as boolean, numbers as int, arrays as string sets,
     * the rest as strings.
     */
    public static void writePrefs(Context context, String json) {
        // The JSON must be an object of objects; any other shape throws from getAsJsonObject or
        // the cast below.
        for (Entry<String, JsonElement> file : JsonParser.parseString(json).getAsJsonObject().entrySet()) {
            // Mode 0 is MODE_PRIVATE.
            SharedPreferences.Editor editor = context.getSharedPreferences(file.getKey(), 0).edit();
            for (Entry<String, JsonElement> e : ((JsonObject) file.getValue()).entrySet()) {
                JsonElement v = e.getValue();
                // Arrays become string sets, duplicates collapsing, e.g. ["a","a","b"] stores {a,
                // b}.
                if (v.isJsonArray()) {
                    Set<String> set = new HashSet<>();
                    v.getAsJsonArray().forEach(s -> set.add(s.getAsString()));
                    editor.putStringSet(e.getKey(), set);
                } else if (v.getAsJsonPrimitive().isBoolean()) {
                    editor.putBoolean(e.getKey(), v.getAsBoolean());
                } else if (v.getAsJsonPrimitive().isNumber()) {
                    // Every number goes through getAsInt and is stored as an int.
                    editor.putInt(e.getKey(), v.getAsInt());
                } else {
                    editor.putString(e.getKey(), v.getAsString());
                }
            }
            // commit writes synchronously, so the file is on disk before the app reads it.
            editor.commit();
        }
    }

    /**
     * The phone's side of a run: the activity stack, the services, the person's answers to
     * permission requests, and the screen after each step.
     */
    public static class Run {
        public final Application app = RuntimeEnvironment.getApplication();
        public final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
        /**
         * The request code each activity was started with, -1 when it wants no result; close()
         * uses it to hand the result to the activity below.
         */
        private final Map<Activity, Integer> requestCodes = new HashMap<>();
        /**
         * Activities stopped because another screen covered them, so close() does not stop them a
         * second time.
         */
        private final Set<Activity> stopped = new HashSet<>();
        /**
         * One controller per service class: a repeated start reuses it and only calls startCommand
         * again.
         */
        private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
        /**
         * Permission requests already answered; the top activity keeps reporting its last request,
         * and this set keeps follow() from answering it twice.
         */
        private final Set<Object> answered = new HashSet<>();
        private final boolean print;
        /**
         * The JVM's manager before the run, put back by close().
         */
        private final SecurityManager before = System.getSecurityManager();
        private int step = 0;
        /**
         * The time up to which the main looper has been idled; tick() advances it by the real time
         * passed since.
         */
        private long clock = System.currentTimeMillis();
        /**
         * Toasts shown before the run are never reported; screen() moves this past each toast it
         * lists.
         */
        private int toasts = ShadowToast.shownToastCount();
        /**
         * The data URIs of intents with no component, which the run treats as opened in another
         * app.
         */
        public final List<String> browsed = new ArrayList<>();
        /**
         * Set when the app calls System.exit; settle loops and later taps then stop.
         */
        public boolean ended = false;

        public Run(boolean print) {
            this.print = print;
            File[] old = new File("target/screens").listFiles();
            // Old screens are deleted only when printing, so draw()'s numbering from 00 does not
            // mix with files of an earlier run.
            for (int i = 0; print && old != null && i < old.length; i++) {
                old[i].delete();
            }
            if (Boolean.getBoolean("log")) {
                ShadowLog.stream = System.out;
            }
            // the app ends itself with System.exit: the run notes it instead of the JVM ending
            System.setSecurityManager(new SecurityManager() {
                // Every other permission check passes, so installing the manager changes nothing
                // but what exit does.
                @Override
                public void checkPermission(java.security.Permission perm) {
                }

                @Override
                public void checkExit(int status) {
                    // The throw unwinds the app's call up to the catch in tap, settle or close,
                    // which marks the run ended.
                    throw new AppExit(status);
                }
            });
        }

        /** Starts the launcher activity, as the phone's home screen does. */
        public Run launch() {
            // The launch intent resolves the app's launcher activity from its package.
            return open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        }

        /** Starts an activity of the app from outside, as a new task. */
        public Run open(Intent intent) {
            // -1 because a screen started from outside expects no result.
            show(intent, -1);
            return settle();
        }

        public Activity top() {
            return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
        }

        /**
         * Taps the visible view of that id name (name#n: the n-th; name/k: the k-th link in its
         * text), a popup menu item, or back.
         */
        public Run tap(String name) {
            step("tap " + name);
            try {
                // For name/k the k after the slash counts links from 0, e.g. "terms/1" clicks the
                // second link in that view's text; -1 means no link.
                int link = name.contains("/") ? Integer.parseInt(name.substring(name.indexOf('/') + 1)) : -1;
                // The link suffix is cut before splitting on #, so "photo#2" gives id name photo
                // and index 2.
                String[] parts = name.replaceAll("/.*", "").split("#");
                // getIdentifier gives 0 for names that are no id, such as back or printer
                // commands; the id only matters for the popup and view lookups.
                int id = id(parts[0]);
                PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
                if (name.equals("back")) {
                    top().onBackPressed();
                } else if (name.equals("printer:off")) {
                    Phone.printer.switchOff();
                } else if (name.equals("printer:on")) {
                    Phone.printer.switchOn();
                } else if (name.startsWith("printer:")) {
                    // the printer tells an event: printer:id:field:...
                    String[] f = name.split(":");
                    // Fields after the event id are Boolean for true or false and Integer
                    // otherwise, e.g. printer:5:1:true tells event 5 with fields 1 and true; any
                    // other text throws NumberFormatException.
                    Object[] fields = new Object[f.length - 2];
                    for (int i = 2; i < f.length; i++) {
                        fields[i - 2] = f[i].matches("true|false") ? (Object) Boolean.valueOf(f[i]) : (Object) Integer.valueOf(f[i]);
                    }
                    Phone.printer.tell(Integer.parseInt(f[1]), fields);
                } else if (name.startsWith("ar:")) {
                    // the AR scan sees (ar:seen:NAME) or loses (ar:lost:NAME) the picture of a video
                    String[] f = name.split(":", 3);
                    String video = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), f[2]).getPath();
                    if (f[1].equals("lost")) {
                        HiARAPI.getInstance().lose(video);
                    } else {
                        HiARAPI.getInstance().recognize(video);
                        // Polls up to 40 times 50 ms, two seconds, for a video to start playing.
                        for (int i = 0; i < 40 && HiARAPI.getInstance().getPlayingVideo() == null; i++) {
                            pause(50);
                        }
                    }
                    step("AR plays " + HiARAPI.getInstance().getPlayingVideo());
                } else if (name.contains("=")) {
                    // typing: id=text writes the text into the field of that view
                    field(views(name.substring(0, name.indexOf('='))).get(0)).setText(name.substring(name.indexOf('=') + 1));
                } else if (popup != null && shadowOf(popup).isShowing() && popup.getMenu().findItem(id) != null) {
                    MenuItem item = popup.getMenu().findItem(id);
                    // Dismissed before the listener runs, as a popup closes when an item is
                    // chosen.
                    popup.dismiss();
                    shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
                } else {
                    List<View> found = views(parts[0]);
                    if (found.isEmpty()) {
                        throw new IllegalStateException("no visible view " + name + " on " + top());
                    }
                    // #n counts from 0 in views() order, dialogs first.
                    View view = found.get(parts.length > 1 ? Integer.parseInt(parts[1]) : 0);
                    if (link >= 0) {
                        // a link in the view's text
                        Spanned text = (Spanned) ((TextView) view).getText();
                        // The k-th ClickableSpan in the text gets the click; the text must be
                        // Spanned for the cast.
                        text.getSpans(0, text.length(), ClickableSpan.class)[link].onClick(view);
                    } else {
                        // the touch goes to the clickable view under the finger
                        while (!view.isClickable() && view.getParent() instanceof View) {
                            view = (View) view.getParent();
                        }
                        view.performClick();
                    }
                }
            } catch (AppExit e) {
                // An exit during the tap ends the run; the settle below then ends at once because
                // ended is set.
                ended(e);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return settle();
        }

        /** The text field that is the view or is in it. */
        private EditText field(View v) {
            if (v instanceof EditText) {
                return (EditText) v;
            }
            // Depth-first in child order, so the first EditText found wins; null when there is
            // none.
            for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
                EditText found = field(((ViewGroup) v).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
            return null;
        }

        private int id(String name) {
            return app.getResources().getIdentifier(name, "id", app.getPackageName());
        }

        /** The visible views of that id name (or text:T, that show the text T), those of dialogs first. */
        public List<View> views(String name) {
            int id = id(name);
            // text:T matches only a TextView whose whole text equals T.
            Predicate<View> match = !name.startsWith("text:") ? v -> v.getId() == id
                    : v -> v instanceof TextView && ((TextView) v).getText().toString().equals(name.substring(5));
            List<View> found = new ArrayList<>();
            // Dialogs come first in roots(), so a view in a dialog is found before a same-id view
            // under it.
            for (View root : roots()) {
                find(root, match, found);
            }
            return found;
        }

        /** The text of the first visible view of that id name, or null when none shows. */
        public String text(String name) {
            List<View> found = views(name);
            return found.isEmpty() ? null : ((TextView) found.get(0)).getText().toString();
        }

        private void find(View v, Predicate<View> match, List<View> found) {
            // A view that is not seen hides its whole subtree.
            if (!seen(v)) {
                return;
            }
            if (match.test(v)) {
                found.add(v);
            }
            if (v instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                    find(((ViewGroup) v).getChildAt(i), match, found);
                }
            }
        }

        /** Visible, and not inside a layout closed to no height (e.g. a folded row). */
        private boolean seen(View v) {
            // A laid-out ViewGroup with children but height 0 counts as hidden; an empty one, or
            // one not yet laid out, still counts as seen.
            return v.getVisibility() == View.VISIBLE && !(v.isLaidOut() && v.getHeight() == 0
                    && v instanceof ViewGroup && ((ViewGroup) v).getChildCount() > 0);
        }

        /** The top activity's dialogs, the last shown first, then the activity. */
        private List<View> roots() {
            List<View> roots = new ArrayList<>();
            List<Dialog> dialogs = ShadowDialog.getShownDialogs();
            // From the newest dialog down, keeping those still showing and owned by the top
            // activity or by none.
            for (int i = dialogs.size() - 1; i >= 0; i--) {
                Activity owner = dialogs.get(i).getOwnerActivity();
                if (dialogs.get(i).isShowing() && (owner == null || owner == top())) {
                    roots.add(dialogs.get(i).getWindow().getDecorView());
                }
            }
            if (top() != null) {
                roots.add(top().getWindow().getDecorView());
            }
            return roots;
        }

        /**
         * Lets the app run (its clock kept with the real one) until no service works and the screen
         * has stayed the same for a second and a half, or thirty seconds have passed.
         */
        public Run settle() {
            String last = null;
            int same = 0;
            // At most 300 rounds, each running the looper for at least 50 ms; 30 unchanged rounds
            // in a row end it sooner.
            for (int i = 0; i < 300 && same < 30 && !ended; i++) {
                try {
                    // tick runs what is due now, follow picks up the activities, services and
                    // permission requests that started, then the looper runs on for 50 ms.
                    tick();
                    follow();
                    runFor(50);
                } catch (AppExit e) {
                    ended(e);
                }
                String now = screen();
                // A running service resets the count, so the screen only settles once every
                // service has stopped.
                same = now.equals(last) && services.isEmpty() ? same + 1 : 0;
                last = now;
            }
            if (print) {
                // Only the last screen of a settle is printed.
                System.out.println(last);
                draw();
            }
            return this;
        }

        /**
         * The printer is connected and the queue holds a job that is not offline: the printer has
         * yet to print it.
         */
        private boolean printing() {
            PrintQueueHandler queue = PrintQueueHandler.getInstance();
            // The connection is checked each round, so a link that is down gives false at once.
            for (int i = 0; AbilityInterface.getInstance().isBtcConnected() && i < queue.getPrintJobCount(); i++) {
                // Any job in a state other than offline counts as still waiting to print.
                if (queue.getPrintJob(i).getState() != PrintQueueDef.PRINT_QUEUE_STATE_OFFLINE) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Lets the app's main thread run for that long, taking each message soon after it comes, as
         * a phone's does.
         */
        private void runFor(long ms) {
            // Ticks every 5 ms of real time, so a delayed message runs within about 5 ms of when
            // it is due.
            for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; pause(5)) {
                tick();
            }
        }

        /** Runs the app's main thread up to now: its clock goes with the real one. */
        private void tick() {
            long now = System.currentTimeMillis();
            // idleFor runs every task due within the span; max keeps the span from going negative.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, now - clock)));
            clock = now;
        }

        /** What the phone does between the app's calls: activities, services, permission dialogs. */
        private void follow() {
            Intent started;
            // Each activity the app started is shown in turn, with the request code from the top
            // activity's record of a start for result, or -1 for a plain start.
            while ((started = shadowOf(app).getNextStartedActivity()) != null) {
                ShadowActivity.IntentForResult forResult = top() == null ? null
                        : shadowOf(top()).getNextStartedActivityForResult();
                show(started, forResult == null ? -1 : forResult.requestCode);
            }
            // From the top down, so removing at i leaves the lower indices valid.
            for (int i = stack.size() - 1; i >= 0; i--) {
                if (stack.get(i).get().isFinishing()) {
                    close(i);
                }
            }
            Intent service;
            while ((service = shadowOf(app).getNextStartedService()) != null) {
                ServiceController<? extends Service> running = services.get(classOf(service));
                if (running == null) {
                    // The first start creates the service; later starts of the same class only
                    // call startCommand.
                    running = Robolectric.buildService(classOf(service).asSubclass(Service.class), service).create();
                    services.put(classOf(service), running);
                }
                // The start id passed is the number of running services.
                running.startCommand(0, services.size());
            }
            while ((service = shadowOf(app).getNextStoppedService()) != null) {
                stopService(classOf(service));
            }
            // Iterates a copy, since stopService removes from the map.
            for (Class<?> cls : new ArrayList<>(services.keySet())) {
                if (shadowOf(services.get(cls).get()).isStoppedBySelf()) {
                    stopService(cls);
                }
            }
            Activity top = top();
            if (top != null) {
                ShadowActivity.PermissionsRequest asked = shadowOf(top).getLastRequestedPermission();
                // add is false for a request already answered, so the grant and callback run once
                // per request.
                if (asked != null && answered.add(asked)) {
                    // the person allows what the app asks
                    shadowOf(app).grantPermissions(asked.requestedPermissions);
                    // A new int array is all zeros, PERMISSION_GRANTED for every entry.
                    int[] granted = new int[asked.requestedPermissions.length];
                    top.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
                    step("allowed " + String.join(", ", asked.requestedPermissions));
                }
            }
        }

        private Class<?> classOf(Intent intent) {
            try {
                // Only intents with a component reach here, and that class must load in this JVM.
                return Class.forName(intent.getComponent().getClassName());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }

        private void stopService(Class<?> cls) {
            ServiceController<? extends Service> running = services.remove(cls);
            // A class not running, or already stopped, is ignored.
            if (running != null) {
                running.destroy();
            }
        }

        private void show(Intent intent, int requestCode) {
            if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction())) {
                // the phone's question, answered in follow
                return;
            } else if (MediaStore.ACTION_IMAGE_CAPTURE.equals(intent.getAction())) {
                // the camera app takes a photo into the place the app gave it
                try (OutputStream out = app.getContentResolver().openOutputStream(intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
                    // The bytes come from a 1200x900 green and yellow photo made in the cache dir
                    // and are copied into the uri the app gave.
                    out.write(Files.readAllBytes(PhotoFlow.photo(new File(app.getCacheDir(), "shot.jpg"), 1200, 900, Color.GREEN, Color.YELLOW).toPath()));
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
                step("the camera app took a photo");
                // The result goes straight to the top activity; no screen is pushed for the
                // camera.
                shadowOf(top()).callOnActivityResult(requestCode, Activity.RESULT_OK, new Intent());
                return;
            } else if (intent.getComponent() == null) {
                // another app's page, e.g. the browser
                browsed.add(String.valueOf(intent.getData()));
                step("opens in another app: " + intent.getAction() + " " + intent.getData());
                return;
            }
            // With FLAG_ACTIVITY_CLEAR_TOP an earlier instance of the same class and every screen
            // above it are finished; follow() closes them later because they are finishing.
            for (int i = 0; (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 && i < stack.size(); i++) {
                // the earlier instance goes, and every screen over it
                if (stack.get(i).get().getClass() == classOf(intent)) {
                    for (int j = i; j < stack.size(); j++) {
                        stack.get(j).get().finish();
                    }
                }
            }
            ActivityController<? extends Activity> below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
            if (below != null) {
                // The screen below pauses before the new one is built, as on a phone.
                below.pause();
            }
            // the phone takes its time to start the screen, and the app's main thread runs meanwhile
            runFor(100);
            ActivityController<? extends Activity> shown = Robolectric.buildActivity(
                    classOf(intent).asSubclass(Activity.class), intent).setup();
            stack.add(shown);
            requestCodes.put(shown.get(), requestCode);
            // The one below is stopped and noted only if it is not finishing; a finishing one is
            // left to close().
            if (below != null && !below.get().isFinishing()) {
                below.stop();
                stopped.add(below.get());
            }
        }

        /** An activity that finished: the one below comes back and gets its result. */
        private void close(int index) {
            ActivityController<? extends Activity> done = stack.remove(index);
            Activity activity = done.get();
            // After removal, the index equals the new size only when the removed activity was on
            // top.
            boolean wasTop = index == stack.size();
            if (wasTop) {
                done.pause();
            }
            ActivityController<? extends Activity> below = index > 0 ? stack.get(index - 1) : null;
            if (wasTop && below != null && !below.get().isFinishing()) {
                // The one below restarts, gets the result if the closed activity was started with
                // a request code, then resumes.
                below.restart();
                stopped.remove(below.get());
                // Unboxing needs an entry for the activity, which show() always puts.
                int requestCode = requestCodes.get(activity);
                if (requestCode >= 0) {
                    shadowOf(below.get()).callOnActivityResult(requestCode,
                            shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
                }
                below.resume();
            }
            // remove is true for an activity stopped when covered, so it is not stopped twice;
            // either way it leaves the set.
            if (!stopped.remove(activity)) {
                done.stop();
            }
            done.destroy();
            requestCodes.remove(activity);
            if (stack.isEmpty()) {
                step("the app has no screen left");
            }
        }

        private void ended(AppExit e) {
            ended = true;
            step("the app ended itself (exit " + e.status + ")");
        }

        /** The screen as text: each visible view with an id of the app or a text. */
        public String screen() {
            StringBuilder out = new StringBuilder();
            if (ended) {
                // Once ended the screen is this fixed line, so settle sees it unchanged.
                return "== (the app has ended)\n";
            }
            out.append("== ").append(top() == null ? "(no screen)" : top().getClass().getSimpleName()).append('\n');
            for (View root : roots()) {
                dump(root, out);
            }
            PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
            if (popup != null && shadowOf(popup).isShowing()) {
                for (int i = 0; i < popup.getMenu().size(); i++) {
                    MenuItem item = popup.getMenu().getItem(i);
                    out.append("  menu ").append(name(item.getItemId())).append(": ").append(item.getTitle()).append('\n');
                }
            }
            // Each toast shown since the last call adds a line, and toasts moves past it so it is
            // listed once.
            for (; toasts < ShadowToast.shownToastCount(); toasts++) {
                out.append("  toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
            }
            return out.toString();
        }

        private void dump(View v, StringBuilder out) {
            if (!seen(v)) {
                return;
            }
            String name = name(v.getId());
            String text = v instanceof TextView ? ((TextView) v).getText().toString().trim() : "";
            if (v instanceof CompoundButton) {
                // Checkboxes and switches show [x] or [ ] before their label.
                text = (((CompoundButton) v).isChecked() ? "[x] " : "[ ] ") + text;
            } else if (v instanceof WebView) {
                text = "page " + shadowOf((WebView) v).getLastLoadedUrl();
            }
            // Views with neither an app id nor text are left out, but their children are still
            // dumped.
            if (name != null || !text.isEmpty()) {
                out.append("  ").append(name == null ? "" : name + ": ").append(text.replace('\n', ' ')).append('\n');
            }
            if (v instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                    dump(((ViewGroup) v).getChildAt(i), out);
                }
            }
        }

        private String name(int id) {
            // The app's own resource ids carry 0x7f in their top byte; framework ids and NO_ID
            // give null.
            if (id == View.NO_ID || (id >>> 24) != 0x7f) {
                return null;
            }
            try {
                String name = app.getResources().getResourceEntryName(id);
                // the support library's own frame of the window is left out
                return name.startsWith("action_") || name.equals("content") ? null : name;
            } catch (RuntimeException e) {
                return null;
            }
        }

        private void step(String what) {
            if (print) {
                System.out.println("-- " + what);
            }
        }

        /** The activity with its dialogs over it, drawn into target/screens/NN.png. */
        private void draw() {
            if (top() == null || ended) {
                return;
            }
            try {
                View decor = top().getWindow().getDecorView();
                // The bitmap takes the decor view's size, so the top activity must already be laid
                // out.
                Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                decor.draw(canvas);
                List<View> roots = roots();
                // The last root is the activity, drawn first; dialogs go from the oldest up so the
                // newest ends on top, each centred on the screen.
                for (int i = roots.size() - 2; i >= 0; i--) {
                    View dialog = roots.get(i);
                    canvas.save();
                    canvas.translate((decor.getWidth() - dialog.getWidth()) / 2f, (decor.getHeight() - dialog.getHeight()) / 2f);
                    dialog.draw(canvas);
                    canvas.restore();
                }
                File dir = new File("target/screens");
                dir.mkdirs();
                // step numbers the files 00, 01 and on, and advances with each draw that reaches
                // this line.
                File png = new File(dir, String.format("%02d.png", step++));
                try (FileOutputStream out = new FileOutputStream(png)) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println("   (screen drawn to " + png + ")");
            } catch (Exception | LinkageError e) {
                System.out.println("   (no PNG: " + e + ")");
            }
        }

        /** Closes every screen and service, switches the printer off and ends the run. */
        public void close() {
            try {
                // Finishes from the top down, each close bringing back the one below.
                while (!stack.isEmpty()) {
                    stack.get(stack.size() - 1).get().finish();
                    close(stack.size() - 1);
                }
                for (Class<?> cls : new ArrayList<>(services.keySet())) {
                    stopService(cls);
                }
            } catch (AppExit e) {
                ended(e);
            } finally {
                if (Phone.printer != null) {
                    Phone.printer.switchOff();
                }
                // the links end closed, as the next start (a new process on a phone) finds them
                for (int i = 0; i < 100 && (AbilityInterface.getBtcState() != 9 || AbilityInterface.getBleState() != 9); i++) {
                    // While a link is in state 2, 3, 7 or 10 a deinit event is sent; up to 100
                    // rounds of 50 ms wait for both links to reach 9.
                    if (Arrays.asList(2, 3, 7, 10).contains(AbilityInterface.getBtcState())) {
                        AbilityInterface.getInstance().sendEvent(new MessageType.DeInitBtc());
                    }
                    if (Arrays.asList(2, 3, 7, 10).contains(AbilityInterface.getBleState())) {
                        AbilityInterface.getInstance().sendEvent(new MessageType.DeInitBle());
                    }
                    tick();
                    pause(50);
                }
                // Put back in every case, so later code in this JVM exits normally again.
                System.setSecurityManager(before);
            }
        }
    }

    /**
     * Thrown by checkExit in place of the exit; status is the code the app passed to System.exit.
     */
    static class AppExit extends SecurityException {
        final int status;

        AppExit(int status) {
            super("System.exit(" + status + ")");
            this.status = status;
        }
    }

    static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the caller; the pause just ends early.
            Thread.currentThread().interrupt();
        }
    }
}
