package com.garvavo;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.garvavo.data.model.AuthenticationModel;
import com.garvavo.data.model.MyProfileModel;
import com.garvavo.data.model.RegisteredDeviceModel;
import com.garvavo.stubs.StubServer;

import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;

/**
 * Test base: a fresh stand-in server (stubs/) for each test on one port that the app's Constants
 * read from "garvavo.host", the app's singletons reset, and a wait that runs the main looper while
 * the app's background work goes on.
 */
public abstract class AppHarness {
    protected static StubServer server;
    private static int port;

    @Before
    public void startServer() throws Exception {
        StubServer.trustThisServer();
        server = StubServer.start(Paths.get("stubs", "seed.json"), port);
        port = Integer.parseInt(server.host().replaceAll(".*:", ""));
        System.setProperty("garvavo.host", server.host());
        AuthenticationModel.getInstance().setAccessToken(null);
        AuthenticationModel.getInstance().setRefreshToken(null);
        for (Class<?> singleton : new Class<?>[] {MyProfileModel.class, RegisteredDeviceModel.class}) {
            Field instance = singleton.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper until the condition holds, failing after ten seconds. */
    public static void waitFor(BooleanSupplier condition) {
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
