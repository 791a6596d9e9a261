package com.velrotor.reader;

import static org.junit.Assert.assertEquals;

import com.velrotor.reader.model.content.Provisional;
import com.velrotor.stubserver.ContentServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

/** The app's own listing code reads what the content-server stand-in serves. */
@RunWith(RobolectricTestRunner.class)
public class ContentServerTest {
    private ContentServer server;

    @Before
    public void startServer() throws Exception {
        // The server is started before each test and stopped after it, so each test begins with
        // the server's data directory served afresh.
        server = Start.startServerAndPointApp(new File("stubs/server/data"));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void kioskListingComesNewestFirstFromTheServersIssues() throws Exception {
        // Provisional.fetchAll() goes through the app's own request code to the started server.
        // The listing is expected to hold three issues, with the newest first.
        List<Provisional> issues = Provisional.fetchAll();
        assertEquals(3, issues.size());
        assertEquals("2026-12-11", issues.get(0).getPublished());
        assertEquals("velrotordaily", issues.get(0).getCustomer());
    }
}
