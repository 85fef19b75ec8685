/*
 * Runs the log upload manager against a local LogServer, which hands out upload URLs from its
 * token endpoint and stores uploaded zips in a cache folder. A manager is built with a fixed
 * business name, uid 42, a token URL and the directories to collect. upload reports to a Recorder,
 * which logs each call as a string and marks the end on success or failure. Because uploads finish
 * off the test thread, Recorder polls until an end call arrives. The tests cover a full upload,
 * each failure code, and an upload started by shaking.
 */
package com.quavatro.ingkee.log.upload.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import logserver.LogServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSensor;

import testsupport.Host;

@RunWith(RobolectricTestRunner.class)
public class IKLogUploadManagerTest {
    private final Host host = new Host();
    private final Context app = host.app;
    private File stored;
    private LogServer server;

    @Before
    public void startServer() throws IOException {
        stored = new File(app.getCacheDir(), "stored");
        server = new LogServer(stored);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Each directory is added with addPath. With no directories, upload fails with 1001, as the
     * failure test shows.
     */
    private IKLogUploadManager manager(final String tokenUrl, File... dirs) {
        IKLogUploadManager manager = new IKLogUploadManager();
        manager.init(new LogUploadConfig() {
            public String getBizName() { return "test"; }
            public String getUid() { return "42"; }
            public String getTokenUrl() { return tokenUrl; }
            public Context getContext() { return app; }
        });
        for (File dir : dirs) {
            manager.addPath(dir.getPath());
        }
        return manager;
    }

    private File write(String path, String text) throws IOException {
        File file = new File(app.getCacheDir(), path);
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
        return file;
    }

    @Test
    public void uploadPutsAZipOfEveryFileToTheTokensUrl() throws Exception {
        File first = write("a/app.log", "one").getParentFile();
        // second is the b folder, two levels above the file, so a file inside a subfolder of an
        // added directory is still collected.
        File second = write("b/sub/crash.txt", "two").getParentFile().getParentFile();
        Recorder recorder = new Recorder();
        manager(server.tokenUrl(), first, second).upload(recorder);
        recorder.await(host);

        assertEquals("start", recorder.calls.get(0));
        assertTrue(recorder.calls.toString(), recorder.calls.get(1).startsWith("progress"));
        String last = recorder.calls.get(recorder.calls.size() - 1);
        // Success reports the URL the zip was sent to, the server's first upload name, 1.zip.
        assertTrue(last, last.matches("success http://127\\.0\\.0\\.1:\\d+/upload/1\\.zip"));
        List<String> entries = new ArrayList<>();
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(new File(stored, "1.zip")))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                entries.add(entry.getName() + "=" + new String(zip.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        // Entry names are flattened to a counter, an underscore and the file name, with subfolders
        // dropped and the counter following the order the directories were added.
        assertEquals(List.of("1_app.log=one", "2_crash.txt=two"), entries);
        // No .zip file remains in the app's files dir after the upload.
        assertArrayEquals(new String[0], app.getFilesDir().list((dir, name) -> name.endsWith(".zip")));
        // The token request carries the uid from the config as its only query.
        assertEquals(List.of("uid=42"), server.tokenQueries);
    }

    @Test
    public void eachFailureIsReportedByItsCode() throws Exception {
        File logs = write("logs/app.log", "log").getParentFile();
        File empty = new File(app.getCacheDir(), "empty/nothing");
        empty.mkdirs();
        int closedPort;
        // Opening and closing a socket on a free port yields a port with nothing listening on it.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        HttpServer badToken = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String putUrl = server.tokenUrl().replace("/token", "/upload/bad.zip");
        badToken.createContext("/", exchange -> {
            // /empty answers with an empty response list. Any other path answers with the real
            // upload URL but a wrong Content-MD5 header, so an upload that uses it fails.
            byte[] body = (exchange.getRequestURI().getPath().equals("/empty") ? "{\"response\":[]}"
                    : "{\"response\":[{\"url\":\"" + putUrl + "\",\"headers\":{\"Content-MD5\":[\"wrong\"]}}]}").getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        badToken.start();
        try {
            // Each cause has its own code: 1001 for no directories, 1004 when the token server is
            // unreachable or returns no URL, 1005 when the upload itself fails, and 1002 when the
            // directories hold only empty folders.
            assertEquals("failure 1001", upload(manager(server.tokenUrl())));
            assertEquals("failure 1004", upload(manager("http://127.0.0.1:" + closedPort + "/token", logs)));
            assertEquals("failure 1004", upload(manager("http://127.0.0.1:" + badToken.getAddress().getPort() + "/empty", logs)));
            assertEquals("failure 1005", upload(manager("http://127.0.0.1:" + badToken.getAddress().getPort() + "/", logs)));
            assertEquals("failure 1002", upload(manager(server.tokenUrl(), empty.getParentFile())));
            // Failed uploads leave no zip behind either.
            assertArrayEquals(new String[0], app.getFilesDir().list((dir, name) -> name.endsWith(".zip")));
        } finally {
            badToken.stop(0);
        }
    }

    private String upload(IKLogUploadManager manager) throws InterruptedException {
        Recorder recorder = new Recorder();
        manager.upload(recorder);
        recorder.await(host);
        return recorder.calls.get(recorder.calls.size() - 1);
    }

    @Test
    public void aShakeStartsAnUploadUntilUnregistered() throws Exception {
        // registerShake throws a RuntimeException on a manager that was never initialised.
        assertThrows(RuntimeException.class, () -> new IKLogUploadManager().registerShake(new Recorder()));
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(host.sensors()).addSensor(accelerometer);
        // With no log directories, registering adds no sensor listener.
        manager(server.tokenUrl()).registerShake(new Recorder());
        assertTrue(shadowOf(host.sensors()).getListeners().isEmpty());

        IKLogUploadManager manager = manager(server.tokenUrl(), write("shake/app.log", "log").getParentFile());
        Recorder recorder = new Recorder();
        manager.registerShake(recorder);
        shake(accelerometer, 0);
        recorder.await(host);
        assertEquals("start", recorder.calls.get(0));
        assertTrue(recorder.calls.toString(), recorder.calls.get(recorder.calls.size() - 1).startsWith("success"));

        manager.unRegisterShake();
        recorder.calls.clear();
        // Starting at 2000 ms keeps these timestamps after those of the first shake.
        shake(accelerometer, 2000);
        // The sleep and idle give a shake-triggered upload the chance to start. None may, since
        // the listener has been unregistered.
        Thread.sleep(200);
        Host.idle();
        assertEquals(List.of(), recorder.calls);
    }

    private void shake(Sensor accelerometer, long fromMs) {
        // A shake is 16 readings 20 ms apart over 0 to 300 ms, with x swinging between +15 and -15
        // and y fixed at 15. Sensor timestamps are in nanoseconds, hence t * 1_000_000.
        for (long t = fromMs; t <= fromMs + 300; t += 20) {
            host.feed(accelerometer, t * 1_000_000L, t % 40 == 0 ? 15f : -15f, 15f, 0f);
        }
    }

    static class Recorder implements LogUploadListener {
        final List<String> calls = new ArrayList<>();
        private boolean ended;

        public void onStart() { calls.add("start"); }
        public void onProgress(long total, long finished) { calls.add("progress " + finished + "/" + total); }
        public void onSuccess(String url) { calls.add("success " + url); ended = true; }
        public void onFailure(int code, String msg) { calls.add("failure " + code); ended = true; }

        void await(Host host) throws InterruptedException {
            // Polls up to 1000 times at 10 ms each, about ten seconds, calling Host.idle after
            // each sleep. On timeout it returns quietly, so a missing end shows up in the
            // assertions that follow.
            for (int i = 0; i < 1000 && !ended; i++) {
                Thread.sleep(10);
                Host.idle();
            }
        }
    }
}
