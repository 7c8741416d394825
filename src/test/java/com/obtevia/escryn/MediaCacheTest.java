/*
 * Checks MainActivity's media cache end to end. cacheMedia on the bridge queues a download on the
 * activity's downloads executor, which stores the body under files/media and the MIME type in a
 * .mime file beside it. The file is named by the hex SHA-256 of the URL, and
 * shouldInterceptRequest later serves it whole or by range. A local HttpServer answers by
 * file-name prefix: moved gives a 302, missing a 404, huge an oversized length, and .html a
 * text/html type.
 */
package com.obtevia.escryn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.webkit.WebResourceResponse;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The media host cannot be reached here: a local HTTP server stands in for it, and https URLs are
 * routed to the port in the system property media.port.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaCacheTest {
    /**
     * Approved media URLs share this host and path; refusedMediaIsNeverStored shows another host
     * or user info is refused.
     */
    private static final String MEDIA = "https://your-project-ref.supabase.co/storage/v1/object/public/escryn-media/";
    /**
     * Ten ASCII bytes, so range results can be read straight from their offsets.
     */
    private static final byte[] IMAGE = "0123456789".getBytes(StandardCharsets.US_ASCII);

    static {
        try {
            // The factory can be set only once per JVM. Returning null for any other protocol
            // keeps the default handlers.
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override protected URLConnection openConnection(URL url) throws IOException {
                    // getFile keeps the path and query, and the port is read per connection, so a
                    // factory left from an earlier sandbox still reaches this test's server.
                    return new URL("http", "127.0.0.1", Integer.getInteger("media.port"), url.getFile()).openConnection();
                }
            });
        } catch (Error alreadySet) {
            // A factory from an earlier sandbox reads the same property.
        }
    }

    /**
     * Counts every request that reaches the server, to prove downloads are not repeated and
     * refused URLs never connect.
     */
    private final AtomicInteger hits = new AtomicInteger();
    private HttpServer server;
    private MainActivity activity;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            hits.incrementAndGet();
            // Keeps only the last path segment, the name the prefixes below match on.
            String name = exchange.getRequestURI().getPath().replaceFirst(".*/", "");
            int code = 200;
            long length = IMAGE.length;
            String type = name.endsWith(".html") ? "text/html" : "image/png";
            if (name.startsWith("moved")) { code = 302; exchange.getResponseHeaders().set("Location", MEDIA + "a.png"); }
            if (name.startsWith("missing")) code = 404;
            // Advertises one byte more than 50 MiB and sends no body, so a refusal can come only
            // from the headers.
            if (name.startsWith("huge")) length = 50L * 1024 * 1024 + 1;
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(code, length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (length == IMAGE.length) out.write(IMAGE);
            } catch (IOException clientLeft) {
                // The app drops answers that it refuses before reading the body.
            }
        });
        server.start();
        // Publishes the chosen port for the https redirection above.
        System.setProperty("media.port", Integer.toString(server.getAddress().getPort()));
        Kiosk.prefs().edit().putBoolean("setup_seen", true).apply();
        activity = Kiosk.launch().get();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void cache(String url) throws Exception {
        Kiosk.bridge(activity).cacheMedia(url);
        // Reflects into the private executor. The test treats the completion of a no-op task
        // submitted after cacheMedia as the queued download having finished, and waits at most 10
        // seconds for it.
        Field downloads = MainActivity.class.getDeclaredField("downloads");
        downloads.setAccessible(true);
        ((ExecutorService) downloads.get(activity)).submit(() -> { }).get(10, TimeUnit.SECONDS);
    }

    private File file(String url) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(url.getBytes(StandardCharsets.UTF_8));
        // %064x zero-pads to 64 hex digits, so a digest with leading zero bytes still gives a
        // full-length name.
        return new File(new File(activity.getFilesDir(), "media"), String.format("%064x", new BigInteger(1, digest)));
    }

    private WebResourceResponse get(String url, String range) {
        Map<String, String> headers = range == null ? Collections.emptyMap() : Collections.singletonMap("Range", range);
        return Kiosk.client(activity).shouldInterceptRequest(Kiosk.web(activity), Kiosk.request("GET", url, headers));
    }

    private static String body(WebResourceResponse response) throws IOException {
        return new String(response.getData().readAllBytes(), StandardCharsets.US_ASCII);
    }

    @Test
    public void approvedImageIsCachedOnceAndServed() throws Exception {
        String url = MEDIA + "a.png";
        // cacheMedia is called three times for one URL, yet the server must see one request.
        Kiosk.bridge(activity).cacheMedia(url);
        cache(url);
        cache(url);
        assertEquals(1, hits.get());
        assertArrayEquals(IMAGE, Files.readAllBytes(file(url).toPath()));
        assertEquals("image/png", new String(Files.readAllBytes(new File(file(url) + ".mime").toPath()), StandardCharsets.UTF_8));

        WebResourceResponse whole = get(url, null);
        assertEquals(200, whole.getStatusCode());
        assertEquals("image/png", whole.getMimeType());
        // Cached answers carry a wildcard CORS header.
        assertEquals("*", whole.getResponseHeaders().get("Access-Control-Allow-Origin"));
        assertEquals("0123456789", body(whole));
    }

    @Test
    public void rangesAreAnsweredFromTheCache() throws Exception {
        String url = MEDIA + "a.png";
        cache(url);
        // On a 10-byte file, bytes=2-5 gives 2345, the open-ended bytes=8- stops at the last byte
        // to give 89, and the suffix bytes=-3 means the last three bytes, 7-9.
        String[][] cases = {{"bytes=2-5", "bytes 2-5/10", "2345"}, {"bytes=8-", "bytes 8-9/10", "89"},
                {"bytes=-3", "bytes 7-9/10", "789"}};
        for (String[] c : cases) {
            WebResourceResponse part = get(url, c[0]);
            assertEquals(c[0], 206, part.getStatusCode());
            assertEquals(c[1], part.getResponseHeaders().get("Content-Range"));
            assertEquals(c[2], body(part));
        }
        WebResourceResponse past = get(url, "bytes=10-");
        assertEquals(416, past.getStatusCode());
        assertEquals("bytes */10", past.getResponseHeaders().get("Content-Range"));
        // Another unit, a range with no numbers and an uncached URL each return null and fall
        // through to the network.
        assertNull(get(url, "items=1-2"));
        assertNull(get(url, "bytes=-"));
        assertNull(get(MEDIA + "b.png", null));
    }

    @Test
    public void refusedMediaIsNeverStored() throws Exception {
        String[] refused = {"https://other.example/storage/v1/object/public/escryn-media/a.png",
                "https://user@your-project-ref.supabase.co/storage/v1/object/public/escryn-media/a.png",
                MEDIA + "moved.png", MEDIA + "missing.png", MEDIA + "page.html", MEDIA + "huge.mp4"};
        for (String url : refused) {
            cache(url);
            assertFalse(url, file(url).exists());
        }
        // The other host and the user-info URL never connect, and the other four connect once
        // each. The 302 is not followed, or a.png would be fetched and stored, which the next line
        // rules out.
        assertEquals(4, hits.get());
        assertFalse(file(MEDIA + "a.png").exists());
    }

    @Test
    public void oldestEntriesAreEvictedPast250Megabytes() throws Exception {
        File dir = new File(activity.getFilesDir(), "media");
        // Two entries of 130 MiB each make 260 MiB, over the 250 MiB the test name gives.
        File oldest = new File(dir, "a".repeat(64)), newer = new File(dir, "b".repeat(64));
        for (File f : new File[] {oldest, newer}) {
            // setLength makes a sparse file, so length reports 130 MiB without that much being
            // written.
            try (RandomAccessFile sparse = new RandomAccessFile(f, "rw")) { sparse.setLength(130L * 1024 * 1024); }
            Files.write(new File(f + ".mime").toPath(), "video/mp4".getBytes(StandardCharsets.UTF_8));
        }
        // Dates the first entry a minute back, so it sorts as the oldest.
        assertTrue(oldest.setLastModified(System.currentTimeMillis() - 60_000));
        // Adding the new download must evict only the oldest entry and its .mime file, which
        // leaves 130 MiB plus ten bytes.
        cache(MEDIA + "a.png");
        assertFalse(oldest.exists());
        assertFalse(new File(oldest + ".mime").exists());
        assertTrue(newer.exists());
        assertTrue(file(MEDIA + "a.png").exists());
    }
}
