/*
 * Host example: plays Unity's part, and the Android system's, for the plug-in under Robolectric.
 * It starts UnityPlayerActivity, makes AndroidPlugin from the first line of a calls file (the
 * constructor's arguments) and runs each further line as Unity would: a method name and its string
 * arguments ("null" for null), through reflection. After each line it runs the main looper until
 * the requests and tasks that the line started are done and things settle, launches the activities
 * the plug-in starts, hands finished activities' results back, and prints each UnitySendMessage
 * (UnityPlayer prints those), return value, toast and screen change. Lines that play the person or
 * another app instead of Unity:
 *   type VIEW_ID TEXT      types TEXT into a view of the front activity (TEXT may be empty)
 *   click VIEW_ID          clicks a view of the front activity
 *   back                   presses back
 *   home, return           leaves the app (the front activity stops, its state saved), comes back
 *   rotate                 turns the device (the front activity is re-created)
 *   open URI               opens URI as the browser would (e.g. the sign-in redirect); {state}
 *                          stands for the state parameter of the last page the browser was sent to
 *   show VIEW_ID           prints the text of a view of the front activity (a WebView: its URL)
 *   page URL               acts as the page in the front WebView: navigates it to URL, handed to
 *                          the WebView's client as a real page's navigation would be; an https
 *                          page is then requested with the WebView's cookies, and a redirect it
 *                          answers with is handed to the client in the same way
 *   dialog ok              presses the positive button of the dialog in front
 *   start CLASS KEY=VALUE...      starts an activity of the app with string extras, as another app
 *                          would (e.g. the portal app starting DmmGamePlayerLinkageActivity)
 *   server maintenance TEXT|off   turns the platform stand-in's maintenance on (with TEXT) or off
 *   server hold|release    holds the stand-in's makeRequest and mobile API answers back, or lets
 *                          them go
 *   server fail STATUS     the stand-in answers the next mobile API, sandbox login or makeRequest
 *                          request with that HTTP status
 * It starts the platform server stand-in (standin.PlatformServer) before the first call.
 * Lines starting with # are comments. Tokens are split on white space; "" is the empty string.
 */
package com.unity3d.player.host;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.galratix.android.net.volley.oauth.DmmOAuthRequestQueue;
import com.galratix.unity.olgid.AndroidPlugin;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import standin.PlatformServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

public class UnityHost {

    /** One activity of the back stack, with who started it for which result. */
    static final class Screen {
        final ActivityController<? extends Activity> controller;
        final Screen parent;
        final Intent intent;
        final int requestCode;
        boolean resumed;

        Screen(ActivityController<? extends Activity> controller, Screen parent, Intent intent, int requestCode) {
            this.controller = controller;
            this.parent = parent;
            this.intent = intent;
            this.requestCode = requestCode;
        }

        Activity activity() {
            return controller.get();
        }
    }

    private static final long QUIET_MILLIS = 300;
    private static final long MAX_WAIT_MILLIS = 20000;

    private final PrintStream out;
    private final List<Screen> stack = new ArrayList<Screen>();
    private AndroidPlugin plugin;
    private int toastCount;
    private Uri browserPage;
    private Dialog dialog;

    public UnityHost(PrintStream out) throws Exception {
        this.out = out;
        PlatformServer.start();
        launch(new Intent(RuntimeEnvironment.getApplication(), UnityPlayerActivity.class), null, -1);
        settle();
    }

    public AndroidPlugin plugin() {
        return plugin;
    }

    public Activity front() {
        return stack.get(stack.size() - 1).activity();
    }

    public List<Screen> stack() {
        return stack;
    }

    /** Runs a calls file: its first line makes the plug-in, the others are calls. */
    public void runFile(String path) throws Exception {
        for (String line : Files.readAllLines(Paths.get(path), StandardCharsets.UTF_8)) {
            run(line);
        }
    }

    /** Runs one line and waits until the app settles; returns what a call returned. */
    public Object run(String line) throws Exception {
        String trimmed = line.trim();
        if (trimmed.isEmpty() || trimmed.startsWith("#")) {
            return null;
        }
        out.println("> " + trimmed);
        List<String> tokens = new ArrayList<String>(Arrays.asList(trimmed.split("\\s+")));
        Object result = null;
        if (plugin == null) {
            plugin = create(tokens);
        } else if (!hostAction(tokens)) {
            result = call(tokens.get(0), arguments(tokens.subList(1, tokens.size())));
        }
        settle();
        return result;
    }

    private AndroidPlugin create(List<String> tokens) throws Exception {
        Object[] args = arguments(tokens).toArray();
        for (Constructor<?> constructor : AndroidPlugin.class.getConstructors()) {
            Class<?>[] types = constructor.getParameterTypes();
            if (types.length == args.length) {
                if (types[types.length - 1] == boolean.class) {
                    args[args.length - 1] = Boolean.valueOf(String.valueOf(args[args.length - 1]));
                }
                try {
                    return (AndroidPlugin) constructor.newInstance(args);
                } catch (InvocationTargetException e) {
                    throw (Exception) e.getCause();
                }
            }
        }
        throw new IllegalArgumentException("AndroidPlugin takes 10 or 12 arguments, not " + args.length);
    }

    private Object call(String name, List<String> args) throws Exception {
        for (Method method : AndroidPlugin.class.getMethods()) {
            if (method.getName().equals(name) && method.getParameterTypes().length == args.size()) {
                Object result;
                try {
                    result = method.invoke(plugin, args.toArray());
                } catch (InvocationTargetException e) {
                    throw (Exception) e.getCause();
                }
                if (method.getReturnType() != void.class) {
                    out.println(name + " -> " + result);
                }
                return result;
            }
        }
        throw new IllegalArgumentException("AndroidPlugin has no " + name + " with " + args.size() + " arguments");
    }

    private boolean hostAction(List<String> tokens) throws IOException {
        String action = tokens.get(0);
        if (action.equals("type")) {
            TextView view = (TextView) view(tokens.get(1));
            view.setText(tokens.size() > 2 ? String.join(" ", tokens.subList(2, tokens.size())) : "");
        } else if (action.equals("click")) {
            view(tokens.get(1)).performClick();
        } else if (action.equals("back")) {
            front().onBackPressed();
        } else if (action.equals("home")) {
            Screen screen = stack.get(stack.size() - 1);
            if (screen.resumed) {
                screen.controller.pause();
                screen.resumed = false;
            }
            screen.controller.saveInstanceState(new Bundle()).stop();
        } else if (action.equals("return")) {
            Screen screen = stack.get(stack.size() - 1);
            screen.controller.restart().resume();
            screen.resumed = true;
        } else if (action.equals("rotate")) {
            Configuration config = new Configuration(front().getResources().getConfiguration());
            config.orientation = config.orientation == Configuration.ORIENTATION_LANDSCAPE
                    ? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE;
            stack.get(stack.size() - 1).controller.configurationChange(config);
        } else if (action.equals("show")) {
            View view = view(tokens.get(1));
            out.println(tokens.get(1) + ": " + (view instanceof WebView
                    ? shadowOf((WebView) view).getLastLoadedUrl() : ((TextView) view).getText()));
        } else if (action.equals("page")) {
            navigate((WebView) view("dmm_olgid_sdk_webview"), tokens.get(1), false);
        } else if (action.equals("dialog")) {
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        } else if (action.equals("server") && tokens.get(1).equals("fail")) {
            server().failNext(Integer.parseInt(tokens.get(2)));
        } else if (action.equals("start")) {
            Intent intent = new Intent().setClassName(RuntimeEnvironment.getApplication(), tokens.get(1));
            for (String extra : tokens.subList(2, tokens.size())) {
                int eq = extra.indexOf('=');
                intent.putExtra(extra.substring(0, eq), extra.substring(eq + 1));
            }
            launch(intent, null, -1);
        } else if (action.equals("server") && tokens.get(1).equals("hold")) {
            server().hold();
        } else if (action.equals("server") && tokens.get(1).equals("release")) {
            server().release();
        } else if (action.equals("server") && tokens.get(1).equals("maintenance")) {
            String text = String.join(" ", tokens.subList(2, tokens.size()));
            server().setMaintenance(text.equals("off") ? null : text);
        } else if (action.equals("open")) {
            String uri = tokens.get(1);
            if (browserPage != null && browserPage.getQueryParameter("state") != null) {
                uri = uri.replace("{state}", browserPage.getQueryParameter("state"));
            }
            open(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addCategory(Intent.CATEGORY_BROWSABLE));
        } else {
            return false;
        }
        return true;
    }

    /**
     * Navigates the WebView to url as a page does: the WebView's client may take the navigation;
     * if not, the WebView loads url, and an https page is requested with the WebView's cookies, its
     * redirect navigated to in turn.
     */
    private static void navigate(WebView webView, String url, boolean redirect) throws IOException {
        if (shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, navigation(url, redirect))) {
            return;
        }
        webView.loadUrl(url);
        if (url.startsWith("https://")) {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setInstanceFollowRedirects(false);
            String cookies = CookieManager.getInstance().getCookie(url);
            if (cookies != null) {
                connection.setRequestProperty("Cookie", cookies);
            }
            String location = connection.getResponseCode() / 100 == 3 ? connection.getHeaderField("Location") : null;
            connection.disconnect();
            if (location != null) {
                navigate(webView, location, true);
            }
        }
    }

    /** A page's navigation to url, as the WebView hands it to its client. */
    private static WebResourceRequest navigation(final String url, final boolean redirect) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return redirect; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public java.util.Map<String, String> getRequestHeaders() { return new java.util.HashMap<String, String>(); }
        };
    }

    private static PlatformServer server() {
        try {
            return PlatformServer.start();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private View view(String idName) {
        Activity activity = front();
        int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
        View view = id != 0 ? activity.findViewById(id) : null;
        if (view == null) {
            throw new IllegalArgumentException(activity.getClass().getSimpleName() + " shows no view " + idName);
        }
        return view;
    }

    private static List<String> arguments(List<String> tokens) {
        List<String> args = new ArrayList<String>();
        for (String token : tokens) {
            args.add("null".equals(token) ? null : "\"\"".equals(token) ? "" : token);
        }
        return args;
    }

    /** Delivers an intent from outside the app: to the running activity of its class, or a new one. */
    private void open(Intent intent) {
        String className = resolve(intent);
        if (className == null) {
            out.println("nothing opens " + intent.getData());
            return;
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            Screen screen = stack.get(i);
            if (screen.activity().getClass().getName().equals(className)) {
                while (stack.size() - 1 > i) {
                    front().finish();
                    settle();
                }
                out.println("new intent: " + screen.activity().getClass().getSimpleName());
                screen.controller.newIntent(intent);
                if (!screen.resumed && !screen.activity().isFinishing()) {
                    screen.controller.resume();
                    screen.resumed = true;
                }
                return;
            }
        }
        launch(intent, null, -1);
    }

    private static String resolve(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        if (intent.getComponent() != null) {
            return intent.getComponent().getClassName();
        }
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
        return info != null && info.activityInfo != null ? info.activityInfo.name : null;
    }

    @SuppressWarnings("unchecked")
    private void launch(Intent intent, Screen parent, int requestCode) {
        String className = resolve(intent);
        Class<? extends Activity> clazz;
        try {
            clazz = (Class<? extends Activity>) Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        if (!stack.isEmpty()) {
            Screen top = stack.get(stack.size() - 1);
            if (top.resumed) {
                top.controller.pause();
                top.resumed = false;
            }
        }
        out.println("start: " + clazz.getSimpleName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(clazz, intent);
        Screen screen = new Screen(controller, parent, intent, requestCode);
        stack.add(screen);
        controller.create();
        if (!controller.get().isFinishing()) {
            controller.start().postCreate(null).resume().visible();
            screen.resumed = true;
        }
    }

    /**
     * Runs the main looper until no work is in flight and nothing has changed for a while, playing
     * the system meanwhile.
     */
    public void settle() {
        long start = System.currentTimeMillis();
        long lastChange = start;
        String state = state();
        while (System.currentTimeMillis() - lastChange < QUIET_MILLIS
                && System.currentTimeMillis() - start < MAX_WAIT_MILLIS) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            playSystem();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            String now = state();
            if (!now.equals(state) || busy()) {
                state = now;
                lastChange = System.currentTimeMillis();
            }
        }
    }

    /**
     * True while a step's work goes on: a request of the SDK's queue that has not been delivered
     * (not while the stand-in holds answers back), a task on a background looper (the
     * SDK's handler threads, the sign-in stand-in's), or a task due on the main looper.
     */
    private static boolean busy() {
        RequestQueue queue = DmmOAuthRequestQueue.getInstance();
        boolean[] inFlight = {false};
        if (queue != null && !server().holding()) {
            // shows the filter each current request; a request stays current until delivered
            queue.cancelAll(request -> {
                inFlight[0] = true;
                return false;
            });
        }
        if (inFlight[0]) {
            return true;
        }
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            // while answers are held back, a task that waits (for the mutex a held request keeps)
            // is not counted
            if (looper.getThread().isAlive() && !shadowOf(looper).isIdle() && !(server().holding()
                    && looper.getThread().getState() == Thread.State.WAITING)) {
                return true;
            }
        }
        return false;
    }

    private String state() {
        StringBuilder builder = new StringBuilder();
        builder.append(UnityPlayer.sentMessages.size()).append('/').append(ShadowToast.shownToastCount())
                .append('/').append(System.identityHashCode(ShadowDialog.getLatestDialog()));
        for (Screen screen : stack) {
            builder.append('/').append(screen.activity().getClass().getSimpleName()).append(screen.resumed);
        }
        return builder.toString();
    }

    private void playSystem() {
        if (ShadowToast.shownToastCount() > toastCount) {
            toastCount = ShadowToast.shownToastCount();
            out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        Dialog latest = ShadowDialog.getLatestDialog();
        if (latest != dialog && latest instanceof AlertDialog && latest.isShowing()) {
            dialog = latest;
            ShadowAlertDialog shadow = shadowOf((AlertDialog) latest);
            out.println("dialog: " + shadow.getTitle() + " / " + shadow.getMessage());
        }
        ShadowActivity.IntentForResult started;
        while (!stack.isEmpty() && (started = shadowOf(front()).getNextStartedActivityForResult()) != null) {
            Screen parent = stack.get(stack.size() - 1);
            if (resolve(started.intent) == null) {
                browserPage = started.intent.getData();
                out.println("browser: " + browserPage);
                if (parent.resumed) {
                    parent.controller.pause();
                    parent.resumed = false;
                }
            } else {
                launch(started.intent, parent, started.requestCode);
            }
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            Screen screen = stack.get(i);
            if (screen.activity().isFinishing()) {
                finish(screen);
                i = stack.size();
            }
        }
    }

    private void finish(Screen screen) {
        stack.remove(screen);
        Activity activity = screen.activity();
        ShadowActivity shadow = shadowOf(activity);
        if (screen.resumed) {
            screen.controller.pause();
        }
        screen.controller.stop().destroy();
        out.println("finish: " + activity.getClass().getSimpleName()
                + (screen.requestCode >= 0 ? " (result " + shadow.getResultCode() + ")" : ""));
        if (screen.requestCode >= 0 && stack.contains(screen.parent)) {
            shadowOf(screen.parent.activity()).receiveResult(screen.intent, shadow.getResultCode(), shadow.getResultIntent());
        }
        if (!stack.isEmpty()) {
            Screen top = stack.get(stack.size() - 1);
            if (!top.resumed && !top.activity().isFinishing()) {
                top.controller.resume();
                top.resumed = true;
            }
        }
    }

    /** Entry point: java ... UnityHost CALLS_FILE (Robolectric runs it as a one-method JUnit run). */
    public static void main(String[] args) {
        System.setProperty(HostRun.CALLS_PROPERTY, args[0]);
        org.junit.runner.Result result = new org.junit.runner.JUnitCore().run(HostRun.class);
        for (org.junit.runner.notification.Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
