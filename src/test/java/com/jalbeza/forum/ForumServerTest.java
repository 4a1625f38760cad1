package com.jalbeza.forum;

import static com.jalbeza.TestSupport.startServer;

import android.app.Application;

import com.jalbeza.stubserver.BibleServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

/** A test against the replacement server, started for each test with the app pointed at it. */
public abstract class ForumServerTest {
    protected final Application app = RuntimeEnvironment.getApplication();
    protected BibleServer server;

    @Before
    public void startReplacementServer() {
        server = startServer(app);
    }

    @After
    public void stopReplacementServer() {
        server.stop();
    }
}
