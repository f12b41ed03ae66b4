package com.dranelio.AlaDarbi;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.Filterable;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import backend.BackendServer;

/** Starts the backend stand-in afresh (with the example seed) for each test, and waits for Volley. */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTestSupport {
    protected BackendServer backend;

    @Before
    public void startBackend() throws Exception {
        backend = BackendServer.start(5003, Paths.get("stubs/server/seed-example.tsv"), null);
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /** Runs the main looper until the condition holds (Volley answers arrive on it), 10 s at most. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    /** Filters the list's rows by the text, as a search field would, and waits for the rows shown. */
    protected static void filter(ListView list, String text, int rows) {
        int[] shown = {-1};
        ((Filterable) list.getAdapter()).getFilter().filter(text, count -> shown[0] = count);
        waitFor(() -> shown[0] == rows);
    }

    /** A saved session, as LoginActivity leaves it. */
    protected static SessionManager loginAs(String id, String phone, String name, boolean carFound, String isVerified) {
        SessionManager session = new SessionManager(RuntimeEnvironment.getApplication());
        session.setLogin(true, id, carFound, phone, name, "1", isVerified);
        return session;
    }
}
