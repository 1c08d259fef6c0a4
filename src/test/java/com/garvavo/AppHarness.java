package com.garvavo;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.RecyclerView;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import com.garvavo.data.model.AuthenticationModel;
import com.google.firebase.provider.FirebaseInitProvider;
import com.garvavo.data.model.MyProfileModel;
import com.garvavo.data.model.RegisteredDeviceModel;
import com.garvavo.stubs.StubServer;
import com.garvavo.ui.login.LoginFragment;
import com.garvavo.ui.main.MainActivity;
import com.garvavo.ui.main.messages.MessageAdapter;
import com.garvavo.ui.main.messages.detail.MessageDetailFragment;
import com.mytelemed.android.R;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import org.junit.After;
import org.junit.Before;

/**
 * Test base: a fresh stand-in server (stubs/) for each test on one port that the app's Constants
 * read from "garvavo.host" and "garvavo.issuer", the app's singletons reset, and a wait that runs
 * the main looper while the app's background work goes on.
 */
public abstract class AppHarness {
    /**
     * Static so the static helpers below reach the current test's server.
     */
    protected static StubServer server;
    /** The controller of the main screen that launchMain opened, to pause, stop and resume it. */
    protected static ActivityController<MainActivity> mainController;
    /**
     * Zero before the first start; afterwards the port that server reported, passed back to every
     * later start.
     */
    private static int port;

    @Before
    public void startServer() throws Exception {
        StubServer.trustThisServer();
        server = StubServer.start(Paths.get("stubs", "seed.json"), port);
        port = Integer.parseInt(server.host().replaceAll(".*:", ""));
        System.setProperty("garvavo.host", server.host());
        System.setProperty("garvavo.issuer", server.issuer());
        // Each test starts signed out; signIn sets the tokens again.
        AuthenticationModel.getInstance().setAccessToken(null);
        AuthenticationModel.getInstance().setRefreshToken(null);
        // Each class must keep a static field named instance, or getDeclaredField throws and every
        // test fails here.
        for (Class<?> singleton : new Class<?>[] {MyProfileModel.class, RegisteredDeviceModel.class}) {
            Field instance = singleton.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // Screens of earlier tests, never destroyed, would still hear the app come to the foreground
        Field handlers = ApplicationLifecycleObserver.class.getDeclaredField("applicationHandler");
        handlers.setAccessible(true);
        ((java.util.Map<?, ?>) handlers.get(ApplicationLifecycleObserver.INSTANCE)).clear();
        // The system starts the manifest's content providers with the app, Robolectric does not:
        // start them, the process lifecycle first brought back to a process with no activity shown
        ProcessLifecycleOwner process = (ProcessLifecycleOwner) ProcessLifecycleOwner.get();
        // These are the library's private field names; if a library update renames them,
        // getDeclaredField throws.
        for (String counter : new String[] {"mStartedCounter", "mResumedCounter"}) setField(process, counter, 0);
        for (String sent : new String[] {"mPauseSent", "mStopSent"}) setField(process, sent, true);
        ((LifecycleRegistry) process.getLifecycle()).setCurrentState(Lifecycle.State.CREATED);
        // Registers each provider under the given authority and runs its onCreate; the process
        // lifecycle goes first.
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class, "com.mytelemed.android.lifecycle-process");
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.mytelemed.android.firebaseinitprovider");
        // The device plays its notification sounds (the notification settings name them)
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
    }

    /**
     * Looks only at the object's own class, not its superclasses.
     */
    private static void setField(Object object, String name, Object value) throws Exception {
        Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(object, value);
    }

    @After
    public void stopServer() {
        // Runs after every test, failed ones included, so the next test can start a server on the
        // same port.
        server.stop();
    }

    /** The app's stored preferences, as the app itself opens them. */
    public static android.content.SharedPreferences preferences() {
        // The file name and mode must match the app's own call, or tests read a different file.
        return RuntimeEnvironment.getApplication().getSharedPreferences("MyGarvaVoData", Context.MODE_PRIVATE);
    }

    /**
     * Plays the browser for the sign-in WebView, which runs no pages under Robolectric: takes the
     * user name and password from the script that login() loaded, posts the page's form to the
     * stand-in, and hands the answer to the fragment's WebViewClient and its GarvaVoInterface.
     */
    public static void submitSignInForm(WebView webView) throws Exception {
        List<String> values = new ArrayList<>();
        // Each match is the text inside .value = '...', backslash escapes included; the replace
        // below drops the backslashes, e.g. O\'Neil gives O'Neil. The first match is taken as the
        // user name, the second as the password.
        Matcher matcher = Pattern.compile("\\.value = '((?:[^'\\\\]|\\\\.)*)'").matcher(shadowOf(webView).getLastLoadedUrl());
        while (matcher.find()) values.add(matcher.group(1).replaceAll("\\\\(.)", "$1"));
        String page = server.host() + "/Auth/Authentication";
        // Values are URL-encoded here, so &, = and spaces in them reach the server intact.
        String html = post(page, "userNameTextBox=" + URLEncoder.encode(values.get(0), "UTF-8")
                + "&passwordTextBox=" + URLEncoder.encode(values.get(1), "UTF-8") + "&loginButton=Sign+In");
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // The page is reported finished before its HTML is handed over, in the order a loaded page
        // would run.
        client.onPageFinished(webView, page);
        ((LoginFragment.GarvaVoJavaScriptInterface) shadowOf(webView).getJavascriptInterface("GarvaVoInterface")).showHTML(html);
    }

    /** Signs in at the stand-in as the sign-in page would and stores the tokens the app keeps. */
    public static void signIn(String userName, String password) throws Exception {
        // The values go unencoded, so a name or password containing &, =, + or spaces must be
        // encoded by the caller.
        String html = post(server.host() + "/Auth/Authentication", "userNameTextBox=" + userName + "&passwordTextBox=" + password);
        // Matches inputs whose id attribute comes before value in the tag.
        Matcher token = Pattern.compile("id=\"(AccessToken|RefreshToken)\"[^>]*value=\"([^\"]*)\"").matcher(html);
        while (token.find()) {
            if (token.group(1).equals("AccessToken")) AuthenticationModel.getInstance().setAccessToken(token.group(2));
            else AuthenticationModel.getInstance().setRefreshToken(token.group(2));
        }
    }

    /**
     * Signs in and opens the main screen as the sign-in screen leaves it (a registered device with
     * its number, the time the main screen was entered), waiting until its first screen is shown.
     */
    public static MainActivity launchMain(String userName, String password) throws Exception {
        signIn(userName, password);
        // commit writes at once, so MainActivity finds these values when it starts.
        preferences().edit().putBoolean("loggedOut", false).putLong("timeInMilli", System.currentTimeMillis())
                .putString("Telephone", "(555) 201-0101").putBoolean("Registered", true).commit();
        // setup runs create, start, resume and makes the activity visible.
        mainController = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = mainController.get();
        // Waits because the first screen is added only after background work.
        waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.frame_layout) != null);
        return activity;
    }

    /** Installs an app on the device that handles the intent (a viewer, a dialer, a settings screen). */
    public static void installHandlerFor(Intent intent) {
        // The handler answers only an intent equal to the one given.
        ResolveInfo handler = new ResolveInfo();
        handler.activityInfo = new ActivityInfo();
        handler.activityInfo.name = "Handler";
        handler.activityInfo.packageName = "com.example.handler";
        handler.activityInfo.applicationInfo = new ApplicationInfo();
        handler.activityInfo.applicationInfo.packageName = "com.example.handler";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, handler);
    }

    /** Puts a message detail screen for that id argument on the main screen, as the app's screens do. */
    public static MessageDetailFragment showDetail(MainActivity activity, String idArgument, long id) {
        Bundle args = new Bundle();
        args.putLong(idArgument, id);
        MessageDetailFragment detail = new MessageDetailFragment();
        detail.setArguments(args);
        activity.addFragment(detail, activity.getString(R.string.toolbar_title_message_detail));
        return detail;
    }

    /**
     * Signs in as the main seed user and opens a received message from the messages list with a
     * tap, as a user would, waiting until its detail has loaded.
     */
    public static MessageDetailFragment openMessage(long deliveryId) throws Exception {
        // These are the seed's credentials.
        MainActivity activity = launchMain("dreyes", "Lantern-Bay-42");
        RecyclerView list = activity.findViewById(R.id.recyclerViewMessages);
        // Waits until the list has been filled from the server.
        waitFor(() -> list.getChildCount() > 0);
        int row = 0;
        while (((MessageAdapter) list.getAdapter()).getCurrentList().get(row).getId() != deliveryId) row++;
        list.scrollToPosition(row);
        // Lets layout run after scrolling; findViewByPosition gives null for a row that is not
        // laid out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        list.getLayoutManager().findViewByPosition(row).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        MessageDetailFragment detail = (MessageDetailFragment) activity.getSupportFragmentManager().findFragmentById(R.id.frame_layout);
        // The archive button becoming visible marks the detail as loaded.
        waitFor(() -> detail.requireView().findViewById(R.id.archiveMessage).getVisibility() == View.VISIBLE);
        return detail;
    }

    private static String post(String url, String form) throws Exception {
        // The cast requires an https URL.
        HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        // getInputStream throws on an HTTP error status, so a failed post fails the test.
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Runs the main looper until the condition holds, failing after ten seconds. */
    public static void waitFor(BooleanSupplier condition) {
        // Ten seconds, polling every 20 ms; the looper idles before each check, so a condition
        // already met returns after one pass.
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not met in time");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
