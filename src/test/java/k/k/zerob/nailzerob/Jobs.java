package k.k.zerob.nailzerob;

import android.os.Looper;

import java.util.function.BooleanSupplier;

import backend.BackendServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** What the job tests share: an empty backend stand-in, and waiting for the app's background tasks. */
final class Jobs {

    private Jobs() {
    }

    /** Starts the backend stand-in (once per JVM) and empties it. */
    static void freshBackend() {
        // start() runs once per JVM; reset() empties the data so tests don't see each other's
        // accounts or purchases.
        BackendServer.start();
        BackendServer.reset();
        // These are static in the app, so without this they would carry over from one test to the
        // next.
        NailMovieApplication.setMovieInTask(null);
        NailMovieApplication.setUnsyncedPurchase(null);
    }

    /** A catalog movie with what the local database keeps of it. */
    static Movie movie(int id, int span, int payPoint) {
        Movie movie = new Movie();
        movie.id = id;
        movie.span = span;
        movie.payPoint = payPoint;
        return movie;
    }

    /** Runs the main looper until the condition holds; the app's tasks run on background threads. */
    static void waitFor(BooleanSupplier condition) {
        // A 20-second bound makes a stuck task fail the test instead of hanging it.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            // Idling runs posted and delayed main-thread work; the short sleep lets background
            // threads move on.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
