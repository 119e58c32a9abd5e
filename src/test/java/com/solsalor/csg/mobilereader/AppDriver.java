package com.solsalor.csg.mobilereader;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import app.reader.model.TransactionSession;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import campuscard.CampusCardServer;

/**
 * Plays the host and the user around the app under Robolectric: starts the stand-in server on a
 * free port, runs the activities the app starts (with their lifecycles and results), answers
 * permission requests the user has granted, and stands in for the sign-in page's browser.
 */
public class AppDriver {
    public static final String[] PERMISSIONS = {
        Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.RECORD_AUDIO
    };

    public final MobileReaderApplication app = (MobileReaderApplication) RuntimeEnvironment.getApplication();
    public final CampusCardServer server;
    private final Path data;
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private final Deque<Intent> forResult = new ArrayDeque<>();
    private Activity last;
    // intents for other apps, such as the browser
    public final List<Intent> external = new ArrayList<>();
    private final Set<Object> answered = Collections.newSetFromMap(new IdentityHashMap<>());

    public AppDriver() throws Exception {
        freshProcess();
        data = Files.createTempDirectory("campuscard");
        for (String name : new String[]{"settings.json", "patrons.csv"}) {
            Files.copy(Paths.get("stubs/server", name), data.resolve(name));
        }
        server = new CampusCardServer(0, data);
        server.start();
        // Android installs lifecycle-process's provider before the first activity; Robolectric does not
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class,
                "com.solsalor.csg.mobilereader.lifecycle-process");
    }

    /**
     * Robolectric keeps one class loader for many tests; a new process would start the app's
     * process-wide state over, so that state is reset here.
     */
    private static void freshProcess() throws Exception {
        Set<String> setByApplication = new java.util.HashSet<>(java.util.Arrays.asList(
                "application", "hashPrefix", "readerState", "readerConfig"));
        java.lang.reflect.Constructor<TransactionSession> constructor = TransactionSession.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        TransactionSession fresh = constructor.newInstance();
        for (Field field : TransactionSession.class.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers()) && !setByApplication.contains(field.getName())) {
                field.setAccessible(true);
                field.set(TransactionSession.getInstance(), field.get(fresh));
            }
        }
        for (String name : new String[]{"lastSwipeData", "lastSwipeTime"}) {
            Field field = CardReadActivity.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, name.equals("lastSwipeTime") ? (Object) 0L : null);
        }
        MobileReaderApplication.dndPromptsShown = 0;
        // the process's lifecycle starts with no activity, and keeps only the observer of this
        // test's application, the newest
        ProcessLifecycleOwner owner = (ProcessLifecycleOwner) ProcessLifecycleOwner.get();
        ReflectionHelpers.setField(owner, "mStartedCounter", 0);
        ReflectionHelpers.setField(owner, "mResumedCounter", 0);
        ReflectionHelpers.setField(owner, "mPauseSent", true);
        ReflectionHelpers.setField(owner, "mStopSent", true);
        Lifecycle lifecycle = owner.getLifecycle();
        List<LifecycleObserver> observers = new ArrayList<>();
        for (Object entry : (Iterable<?>) ReflectionHelpers.getField(lifecycle, "mObserverMap")) {
            observers.add((LifecycleObserver) ((Map.Entry<?, ?>) entry).getKey());
        }
        for (LifecycleObserver observer : observers.subList(0, observers.size() - 1)) {
            lifecycle.removeObserver(observer);
        }
    }

    public void stop() {
        // lets the requests under way end within the test that made them
        settle();
        if (!stack.isEmpty()) {
            stack.peek().pause().stop();
        }
        while (!stack.isEmpty()) {
            stack.pop().destroy();
        }
        // the process's lifecycle hears that the app left the foreground
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        server.stop();
    }

    // the server's reader settings: sets one field of settings.json, a value or a list
    public void setting(String field, String value) throws IOException {
        Path file = data.resolve("settings.json");
        String json = new String(Files.readAllBytes(file), "UTF-8");
        Files.write(file, json.replaceFirst("\"" + field + "\":(\\[[^\\]]*\\]|[^,}]*)", "\"" + field + "\":" + value).getBytes("UTF-8"));
    }

    public void newIntent(Intent intent) {
        stack.peek().newIntent(intent);
        settle();
    }

    // the user leaves the app, and later comes back to it
    public void background() {
        stack.peek().pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
    }

    public void foreground() {
        stack.peek().restart().resume();
        settle();
    }

    // the system recreates the top screen, as on a rotation
    public void recreate() {
        last = stack.peek().recreate().get();
        settle();
    }

    public void grantAll() {
        shadowOf(app).grantPermissions(PERMISSIONS);
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.peek().get();
    }

    public Activity launch(Class<? extends Activity> cls) {
        return launch(new Intent(app, cls));
    }

    public Activity launch(Intent intent) {
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> previous = stack.peek();
            if (previous != null) {
                previous.pause();
            }
            ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).setup();
            if (previous != null) {
                previous.stop();
            }
            stack.push(c);
            last = c.get();
            return last;
        }
        catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * One pass of what the system does between two user actions. Returns whether anything happened.
     */
    private boolean step() {
        shadowOf(Looper.getMainLooper()).idle();
        Activity top = top();
        if (top != null && answerPermission(top)) {
            return true;
        }
        // Robolectric logs every start twice, with and without its request code: both are taken
        ShadowActivity.IntentForResult request = last == null ? null : shadowOf(last).getNextStartedActivityForResult();
        if (request != null) {
            shadowOf(app).getNextStartedActivity();
            if (!ours(request.intent)) {
                external.add(request.intent);
            }
            else {
                if (request.requestCode >= 0) {
                    forResult.push(request.intent);
                }
                launch(request.intent);
            }
            return true;
        }
        for (ActivityController<? extends Activity> c : stack) {
            if (c.get().isFinishing()) {
                finish(c);
                return true;
            }
        }
        return false;
    }

    private void finish(ActivityController<? extends Activity> done) {
        boolean wasTop = done == stack.peek();
        stack.remove(done);
        ShadowActivity shadow = shadowOf(done.get());
        if (wasTop) {
            done.pause().stop();
        }
        done.destroy();
        String name = done.get().getClass().getName();
        if (!forResult.isEmpty() && forResult.peek().getComponent().getClassName().equals(name)) {
            Intent request = forResult.pop();
            if (!stack.isEmpty()) {
                shadowOf(stack.peek().get()).receiveResult(request, shadow.getResultCode(), shadow.getResultIntent());
            }
        }
        if (wasTop && !stack.isEmpty()) {
            stack.peek().restart().resume();
        }
    }

    private boolean ours(Intent intent) {
        return intent != null && intent.getComponent() != null
                && intent.getComponent().getPackageName().equals(app.getPackageName());
    }

    // answers the last permission request when the user has granted its permissions
    private boolean answerPermission(Activity activity) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null || answered.contains(request)) {
            return false;
        }
        for (String permission : request.requestedPermissions) {
            if (app.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        answer(activity, request, PackageManager.PERMISSION_GRANTED);
        return true;
    }

    // the system's answer: the request ends, then the activity hears the result
    private void answer(Activity activity, ShadowActivity.PermissionsRequest request, int result) {
        answered.add(request);
        ReflectionHelpers.setField(activity, "mHasCurrentPermissionsRequest", false);
        int[] results = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(results, result);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    // the user denies the pending permission request
    public void deny() {
        Activity activity = top();
        answer(activity, shadowOf(activity).getLastRequestedPermission(), PackageManager.PERMISSION_DENIED);
        settle();
    }

    public void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (!step()) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out waiting for " + what + "; screen: " + screen());
                }
                sleep();
            }
        }
    }

    // runs until nothing more happens for a moment
    public void settle() {
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() - quietSince < 300) {
            if (step()) {
                quietSince = System.currentTimeMillis();
            }
            else {
                sleep();
            }
        }
    }

    private static void sleep() {
        try {
            Thread.sleep(10);
        }
        catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    public <T extends Activity> T awaitScreen(Class<T> cls) {
        await(cls.getSimpleName(), () -> cls.isInstance(top()) && !top().isFinishing());
        return cls.cast(top());
    }

    public void click(int id) {
        View view = top().findViewById(id);
        if (view == null || !view.isShown() || !view.isEnabled()) {
            throw new AssertionError("cannot click " + top().getResources().getResourceEntryName(id) + "; screen: " + screen());
        }
        view.performClick();
        settle();
    }

    public void type(int id, String text) {
        ((TextView) top().findViewById(id)).setText(text);
        settle();
    }

    public AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    public void press(int button) {
        dialog().getButton(button).performClick();
        settle();
    }

    public void completeSignInPage() throws IOException {
        completeSignInPage(null);
    }

    /**
     * Stands in for the WebView's page loads: follows the sign-in page's redirect to the callback,
     * with the verifier given in place of the server's when there is one.
     */
    public void completeSignInPage(String verifier) throws IOException {
        Activity auth = top();
        WebView webView = (WebView) ((ViewGroup) auth.findViewById(android.R.id.content)).getChildAt(0);
        ShadowWebView shadow = shadowOf(webView);
        await("sign-in page", () -> shadow.getLastLoadedUrl() != null);
        HttpURLConnection connection = (HttpURLConnection) new URL(shadow.getLastLoadedUrl()).openConnection();
        connection.setInstanceFollowRedirects(false);
        String location = connection.getHeaderField("Location");
        connection.disconnect();
        if (verifier != null) {
            location = location.replaceFirst("oauth_verifier=[^&]*", "oauth_verifier=" + verifier);
        }
        shadow.getWebViewClient().shouldOverrideUrlLoading(webView, location);
        settle();
    }

    // from a first start to the sign-in page: Settings, address, Authenticate
    public void openSignInPage() {
        grantAll();
        launch(SplashActivity.class);
        awaitScreen(SettingsActivity.class);
        type(R.id.txt_url, server.getBaseUrl().substring("http://".length()));
        click(R.id.btn_authenticate);
        awaitScreen(AuthenticateActivity.class);
    }

    /**
     * From a first start to the choose-transaction screen: Settings, address, Authenticate, the
     * sign-in page, settings download.
     */
    public ChooseTransactionActivity signIn() throws IOException {
        openSignInPage();
        completeSignInPage();
        return awaitScreen(ChooseTransactionActivity.class);
    }

    public String text(int id) {
        return ((TextView) top().findViewById(id)).getText().toString();
    }

    /**
     * The name of the top screen and its visible texts, with the action bar's title.
     */
    public String screen() {
        Activity activity = top();
        if (activity == null) {
            return "(no screen)";
        }
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return activity.getClass().getSimpleName() + " " + texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                texts.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }
}
