package com.obtato.library;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.QueueDispatcher;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs a MockWebServer on the configured server's port that serves the stub server's files, and
 * waits for the app's network results on the main looper.
 */
public abstract class ServerTest {

    /**
     * JUnit creates a new instance per test, so each test gets its own server.
     */
    protected MockWebServer server = new MockWebServer();

    @Before
    public void startServer() throws IOException {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // The request path maps onto stubs/server, for example /category/0 to
                // stubs/server/category/0. Missing files get a 404.
                File file = new File("stubs/server" + request.getPath());
                try {
                    return new MockResponse().setBody(new Buffer().write(Files.readAllBytes(file.toPath())));
                } catch (IOException e) {
                    return new MockResponse().setResponseCode(404);
                }
            }
        });
        // The server takes the port from server_root so the app's requests reach it. Two runs
        // cannot share that port at once.
        server.start(HttpUrl.get(RuntimeEnvironment.getApplication().getString(R.string.server_root)).port());
    }

    @After
    public void stopServer() throws IOException {
        server.shutdown();
    }

    /**
     * Makes the server answer every request with the given status.
     */
    protected void answerAll(int code) {
        QueueDispatcher dispatcher = new QueueDispatcher();
        // The queue stays empty, so every request gets the fail-fast response.
        dispatcher.setFailFast(new MockResponse().setResponseCode(code));
        server.setDispatcher(dispatcher);
    }

    /**
     * Types into the action bar's search field.
     */
    protected static void type(Activity activity, String query) {
        // Idling first lets the options menu and its search field be created.
        shadowOf(Looper.getMainLooper()).idle();
        ((TextView) activity.findViewById(R.id.search_src_text)).setText(query);
    }

    /**
     * The shelf's view of the named book, or null.
     */
    protected static View book(Activity activity, String name) {
        // Book views are tagged with their names.
        return activity.findViewById(R.id.container).findViewWithTag(name);
    }

    /**
     * The drawable resource of the mark beside the named book's title, or 0 for none.
     */
    protected static int mark(Activity activity, String name) {
        // Index 2 is the right-hand drawable, where openBook puts the mark.
        Drawable drawable = ((TextView) book(activity, name).findViewById(R.id.book_title)).getCompoundDrawables()[2];
        return drawable == null ? 0 : shadowOf(drawable).getCreatedFromResId();
    }

    /**
     * Runs the main looper, and lets the network threads work, until done holds (at most 10 s).
     */
    protected static void waitFor(BooleanSupplier done) throws InterruptedException {
        // sleep gives OkHttp threads real time to work, while idleFor advances the looper clock so
        // delayed posts also run.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30));
        }
        // The condition is checked once more after the loop so a timeout fails with a message.
        assertTrue("timed out", done.getAsBoolean());
    }
}
