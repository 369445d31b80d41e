package com.dorvanor.conference.pic;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.design.widget.NavigationView;
import android.support.v4.view.ViewPager;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.RatingBar;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

/**
 * Starts the app the way a user would, with Robolectric as its host: the launcher activity from the package manager,
 * then the steps given in -Dsteps, separated by ';':
 * {@code type:<id name>=<text>} (or stars for a rating bar), {@code click:<id name>} (an app id, or android:<name> for a dialog's button),
 * {@code click:<id name>@<text>} (in the row showing that text), {@code click:<id name>#<n>} (the n-th clickable view
 * with that id or in it: a row, a tab with no text), {@code tap:<text>} (the shown text of a tab or a
 * list row), {@code scroll:<id name>} (a list dragged to its end), {@code scan:<text>} (the camera sees it as a QR code),
 * {@code pick:<file>} (the gallery or camera app asked for hands back that picture),
 * {@code redirect:<url>} (the page in the screen's WebView goes to that URL),
 * {@code menu:<title>} (an options-menu or drawer item), {@code back}, {@code wait:<ms>}.
 * After the start and after each step it prints the foreground screen as a tree of views and writes a PNG of it under
 * target/screens/. Run: mvn -q test -Dtest=LaunchApp -Dfirebase.data=stubs/data/sample.json -Dsteps="..."
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LaunchApp {

    /** An activity the host started, and the one that asked for it (null for the launcher). */
    private static class Started {
        final ActivityController<? extends Activity> controller;
        final Started caller;
        final Intent intent;
        final int requestCode;

        Started(ActivityController<? extends Activity> controller, Started caller, Intent intent, int requestCode) {
            this.controller = controller;
            this.caller = caller;
            this.intent = intent;
            this.requestCode = requestCode;
        }

        Activity activity() {
            return controller.get();
        }
    }

    private final List<Started> stack = new ArrayList<>();
    /** What activities started, which the application's record of starts repeats. */
    private final List<Intent> echoes = new ArrayList<>();
    /** The last request to another app (a gallery, a camera app), which a pick: step answers. */
    private Started asked;
    private Application app;
    private int shot;
    private int toasts;

    @Test
    public void launch() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The host's part of a device: it starts the manifest's content providers (Robolectric starts none), keeps
        // the public Downloads folder inside the external storage, and has a media store.
        for (ProviderInfo provider : app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PROVIDERS).providers) {
            Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class))
                    .create(provider);
        }
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        Robolectric.buildContentProvider(Media.class).create(MediaStore.AUTHORITY);
        // It has a back camera (a CameraInfo faces back unless set), and other apps: a browser for web links, a camera
        // app, a gallery, Google Maps and Waze.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        install("com.example.browser", links("http", "https"));
        install("com.example.camera", new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE));
        install("com.example.gallery", new IntentFilter(Intent.ACTION_PICK, "image/*"));
        install("com.google.android.apps.maps", links("geo"));
        install("com.waze", links("waze"));
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        start(launcher, null, -1);
        shadowOf(Looper.getMainLooper()).idle();
        show("launch");
        settle(0);
        show("start");
        String steps = System.getProperty("steps", "");
        for (String step : steps.split(";")) {
            step = step.trim();
            if (step.isEmpty()) {
                continue;
            }
            take(step);
            settle(0);
            show(step);
        }
    }

    private void take(String step) throws Exception {
        String verb = step.contains(":") ? step.substring(0, step.indexOf(':')) : step;
        String arg = step.contains(":") ? step.substring(step.indexOf(':') + 1) : "";
        switch (verb) {
            case "type": {
                View field = find(arg.substring(0, arg.indexOf('=')));
                String value = arg.substring(arg.indexOf('=') + 1);
                if (field instanceof RatingBar) {
                    ((RatingBar) field).setRating(Float.parseFloat(value));
                } else {
                    ((TextView) field).setText(value);
                }
                break;
            }
            case "click":
                if (arg.contains("@")) {
                    clickInRow(arg.substring(0, arg.indexOf('@')), arg.substring(arg.indexOf('@') + 1));
                } else if (arg.contains("#")) {
                    clickNth(arg.substring(0, arg.indexOf('#')), Integer.parseInt(arg.substring(arg.indexOf('#') + 1)));
                } else {
                    find(arg).performClick();
                }
                break;
            case "scroll": {
                View list = find(arg);
                if (list instanceof RecyclerView) {
                    // a finger's drag, which the list's scroll listeners see (dy > 0)
                    list.scrollBy(0, Integer.MAX_VALUE / 2);
                } else {
                    list.scrollTo(0, Integer.MAX_VALUE / 2);
                }
                break;
            }
            case "tap":
                tapText(arg);
                break;
            case "scan":
                scan(arg);
                break;
            case "pick": {
                // The other app hands back the picture: a camera app its thumbnail, the gallery its Uri.
                Bitmap picture = BitmapFactory.decodeFile(arg);
                answer(asked.caller, asked.intent, MediaStore.ACTION_IMAGE_CAPTURE.equals(asked.intent.getAction())
                        ? new Intent().putExtra("data", Bitmap.createScaledBitmap(picture, 160,
                                160 * picture.getHeight() / picture.getWidth(), true))
                        : new Intent().setData(Uri.fromFile(new File(arg).getAbsoluteFile())));
                break;
            }
            case "redirect": {
                // the page in the screen's WebView goes there, as a sign-in page does once the user answers it
                WebView page = (WebView) findShown("a web page", v -> v instanceof WebView);
                if (!shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, arg)) {
                    page.loadUrl(arg);
                }
                break;
            }
            case "menu":
                chooseMenuItem(arg);
                break;
            case "back":
                top().activity().onBackPressed();
                break;
            case "wait":
                settle(Long.parseLong(arg));
                break;
            default:
                throw new IllegalArgumentException("Unknown step: " + step);
        }
    }

    /**
     * Runs the main looper for the given time, and on while the app has something due within five seconds (at most
     * ten seconds more), following what the app starts.
     */
    private void settle(long millis) throws Exception {
        long waited = 0;
        while (waited < millis || (waited < millis + 10000 && dueSoon())) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            waited += 100;
            // background work (image loading, uploads, AsyncTasks) runs on real threads: give it real time too
            Thread.sleep(20);
            follow();
        }
        shadowOf(Looper.getMainLooper()).idle();
        follow();
    }

    private boolean dueSoon() {
        Duration next = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime();
        return !next.isZero() && next.toMillis() - SystemClock.uptimeMillis() < 5000;
    }

    /** Starts what was asked for, grants what was asked, and closes what finished, handing results back. */
    private void follow() throws Exception {
        boolean changed = true;
        while (changed) {
            changed = false;
            // Robolectric keeps one record of starts for all activities: credit each to the one in front.
            for (int i = stack.size() - 1; i >= 0; i--) {
                Started s = stack.get(i);
                ShadowActivity shadow = shadowOf(s.activity());
                ShadowActivity.IntentForResult next = shadow.getNextStartedActivityForResult();
                if (next != null) {
                    echoes.add(next.intent);
                    start(next.intent, s, next.requestCode);
                    changed = true;
                    break;
                }
            }
            if (changed) {
                // what that start set off is recorded newest first: take it from the activities' records first
                continue;
            }
            // Every start is also recorded for the application: start here only what no activity asked for.
            Intent fromApp = shadowOf(app).getNextStartedActivity();
            if (fromApp != null && !isEcho(fromApp)) {
                start(fromApp, stack.isEmpty() ? null : top(), -1);
                changed = true;
            }
            for (Started s : new ArrayList<>(stack)) {
                if (s.activity().isFinishing() || s.activity().isDestroyed()) {
                    finish(s);
                    changed = true;
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private boolean isEcho(Intent intent) {
        for (Intent echo : echoes) {
            if (echo == intent || echo.filterEquals(intent)) {
                echoes.remove(echo);
                return true;
            }
        }
        return false;
    }

    private void start(Intent intent, Started caller, int requestCode) throws Exception {
        if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
            // The user taps Allow.
            String[] permissions = intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
            int[] granted = new int[permissions.length];
            Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
            shadowOf(app).grantPermissions(permissions);
            answer(caller, intent, new Intent()
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, granted));
            return;
        }
        if (intent.getComponent() == null) {
            // Another app's screen (a browser, the gallery, a map): only recorded, and answered by a pick: step.
            System.out.println("== asked another app for " + intent);
            asked = new Started(null, caller, intent, requestCode);
            return;
        }
        Class<? extends Activity> type =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            // A new task replaces the old one: its activities end.
            for (Started s : stack) {
                s.activity().finish();
                s.controller.pause().stop().destroy();
                System.out.println("== finished " + s.activity().getClass().getSimpleName());
            }
            stack.clear();
        } else if (!stack.isEmpty()) {
            top().controller.pause().stop();
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        stack.add(new Started(controller, caller, intent, requestCode));
        System.out.println("== started " + type.getSimpleName());
    }

    private void finish(Started s) {
        boolean wasTop = top() == s;
        stack.remove(s);
        if (!s.activity().isDestroyed()) {
            s.controller.pause().stop().destroy();
        }
        System.out.println("== finished " + s.activity().getClass().getSimpleName());
        if (s.caller != null && s.requestCode >= 0 && stack.contains(s.caller)) {
            ShadowActivity result = shadowOf(s.activity());
            shadowOf(s.caller.activity()).receiveResult(s.intent, result.getResultCode(), result.getResultIntent());
        }
        if (wasTop && !stack.isEmpty() && !top().activity().isFinishing()) {
            top().controller.restart().resume();
        }
    }

    /** Hands the answer to a request back to the activity that asked, which the dialog or other app paused meanwhile. */
    private void answer(Started asker, Intent request, Intent data) {
        asker.controller.pause();
        shadowOf(asker.activity()).receiveResult(request, Activity.RESULT_OK, data);
        asker.controller.resume();
    }

    /** Installs another app, whose one activity takes what the filter matches. */
    private void install(String packageName, IntentFilter filter) {
        ComponentName activity = new ComponentName(packageName, packageName + ".Main");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(activity);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(activity, filter);
    }

    private static IntentFilter links(String... schemes) {
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        for (String scheme : schemes) {
            filter.addDataScheme(scheme);
        }
        return filter;
    }

    /**
     * The camera of the screen in front sees the text as a QR code: the preview's surface comes up, and the app's
     * CameraSource gets one NV21 frame whose luminance is the code.
     */
    private void scan(String text) throws Exception {
        AppTest.showCode(AppTest.startPreview(top().activity()), text);
        Object source = ReflectionHelpers.getField(top().activity(), "mCameraSource");
        // the source's own thread hands it to the detector: wait until that thread waits for the next frame
        Thread detecting = ReflectionHelpers.getField(source, "mProcessingThread");
        do {
            Thread.sleep(20);
        } while (detecting.getState() == Thread.State.RUNNABLE);
    }

    private Started top() {
        return stack.get(stack.size() - 1);
    }

    /** A shown view by id name: in the showing dialog first, then in the foreground activity. */
    private View find(String name) {
        final int id = idOf(name);
        return findShown(name, view -> view.getId() == id);
    }

    /** The id of an id name: an app id, or android:<name>. */
    private int idOf(String name) {
        String pkg = name.startsWith("android:") ? "android" : app.getPackageName();
        int id = app.getResources().getIdentifier(name.replace("android:", ""), "id", pkg);
        if (id == 0) {
            throw new IllegalArgumentException("No id named " + name);
        }
        return id;
    }

    /** Clicks the view of that id name in the row (or group) that shows the text. */
    private void clickInRow(String name, final String text) {
        final int id = idOf(name);
        View row = findShown(text, v -> v instanceof TextView && text.contentEquals(((TextView) v).getText()));
        while (row.getParent() instanceof View) {
            row = (View) row.getParent();
            View target = findShown(row, v -> v.getId() == id);
            if (target != null) {
                target.performClick();
                return;
            }
        }
        throw new IllegalArgumentException("No " + name + " beside " + text);
    }

    /** Clicks the n-th shown clickable view that has that id name or lies in one that has (a row, a tab with no text). */
    private void clickNth(String name, int n) {
        final int id = find(name).getId();
        final int[] seen = {0};
        findShown(name + "#" + n, v -> v.isClickable() && within(v, id) && ++seen[0] == n).performClick();
    }

    private static boolean within(View view, int id) {
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.getId() == id) {
                return true;
            }
        }
        return false;
    }

    /** Taps the shown text (a tab, a list row): the nearest clickable view that holds it. */
    private void tapText(final String text) {
        View view = findShown(text, v -> v instanceof TextView && text.contentEquals(((TextView) v).getText()));
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    private View findShown(String what, Predicate<View> test) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View view = dialog != null && dialog.isShowing() ? findShown(dialog.getWindow().getDecorView(), test) : null;
        if (view == null) {
            view = findShown(top().activity().getWindow().getDecorView(), test);
        }
        if (view == null) {
            throw new IllegalArgumentException("Nothing shown as " + what + " on " + top().activity().getClass().getSimpleName());
        }
        return view;
    }

    private View findShown(View view, Predicate<View> test) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (test.test(view)) {
            return view;
        }
        for (View child : shownChildren(view)) {
            View found = findShown(child, test);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** A group's children, but of a pager only the page in front. */
    private static List<View> shownChildren(View view) {
        List<View> children = new ArrayList<>();
        if (view instanceof ViewPager) {
            // a tab tap's move to its page ends at the next drawing: end it now
            view.computeScroll();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View child = ((ViewGroup) view).getChildAt(i);
                int left = child.getLeft() - view.getScrollX();
                if (!(view instanceof ViewPager) || (left >= 0 && left < view.getWidth())) {
                    children.add(child);
                }
            }
        }
        return children;
    }

    /** Chooses an item by title in the drawer's or the toolbar's menu, or the options menu. */
    private void chooseMenuItem(String title) {
        List<Menu> menus = new ArrayList<>();
        collectMenus(top().activity().getWindow().getDecorView(), menus);
        Menu options = shadowOf(top().activity()).getOptionsMenu();
        if (options != null) {
            menus.add(options);
        }
        for (Menu menu : menus) {
            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                if (title.contentEquals(String.valueOf(item.getTitle()))) {
                    if (menu instanceof MenuBuilder) {
                        ((MenuBuilder) menu).performItemAction(item, 0);
                    } else {
                        top().activity().onOptionsItemSelected(item);
                    }
                    return;
                }
            }
        }
        throw new IllegalArgumentException("No menu item titled " + title);
    }

    private void collectMenus(View view, List<Menu> menus) {
        if (view instanceof NavigationView) {
            // a closed drawer is hidden, and its items are still there to choose
            menus.add(((NavigationView) view).getMenu());
            return;
        }
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof Toolbar) {
            menus.add(((Toolbar) view).getMenu());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectMenus(((ViewGroup) view).getChildAt(i), menus);
            }
        }
    }

    /** Prints the foreground screen (and a showing dialog) as a tree of views, and writes a PNG of it. */
    private void show(String step) throws Exception {
        Activity activity = top().activity();
        StringBuilder out = new StringBuilder("\n#### after '" + step + "': " + activity.getClass().getSimpleName() + "\n");
        View root = activity.getWindow().getDecorView();
        print(root, 0, out);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            out.append("-- dialog --\n");
            root = dialog.getWindow().getDecorView();
            print(root, 0, out);
        }
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            out.append("-- toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        System.out.print(out);
        File dir = new File("target/screens");
        dir.mkdirs();
        int width = Math.max(1, root.getWidth());
        int height = Math.max(1, root.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File(dir, String.format("%02d-%s.png", shot++, step.replaceAll("[^A-Za-z0-9_]+", "_")));
        try (FileOutputStream stream = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("(screenshot " + png.getPath() + ")");
    }

    private void print(View view, int depth, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        StringBuilder line = new StringBuilder();
        for (int i = 0; i < depth; i++) {
            line.append("  ");
        }
        line.append(view.getClass().getSimpleName());
        if (view.getId() != View.NO_ID && view.getId() != 0) {
            try {
                line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (RuntimeException ignored) {
                // a generated id has no name
            }
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            line.append(" \"").append(((TextView) view).getText()).append('"');
        }
        if (view instanceof CompoundButton) {
            line.append(((CompoundButton) view).isChecked() ? " [on]" : " [off]");
        }
        if (view instanceof TextView && ((TextView) view).getError() != null) {
            line.append(" (error: ").append(((TextView) view).getError()).append(')');
        }
        out.append(line).append('\n');
        for (View child : shownChildren(view)) {
            print(child, depth + 1, out);
        }
    }

    /** The device's media store: an inserted picture is a file in the cache folder, read and written by its Uri. */
    public static class Media extends ContentProvider {

        private long pictures;

        @Override
        public boolean onCreate() {
            return true;
        }

        private File file(Uri uri) {
            return new File(getContext().getCacheDir(), "media-" + uri.getLastPathSegment() + ".jpg");
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return ContentUris.withAppendedId(uri, ++pictures);
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Only a picture's own columns: where its file is; an orientation of 0
            MatrixCursor cursor = new MatrixCursor(projection != null ? projection
                    : new String[] {MediaStore.Images.ImageColumns.DATA});
            Object[] row = new Object[cursor.getColumnCount()];
            for (int i = 0; i < row.length; i++) {
                row[i] = MediaStore.Images.ImageColumns.DATA.equals(cursor.getColumnName(i)) ? file(uri).getPath() : 0;
            }
            cursor.addRow(row);
            return cursor;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 1;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return file(uri).delete() ? 1 : 0;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }
    }
}
