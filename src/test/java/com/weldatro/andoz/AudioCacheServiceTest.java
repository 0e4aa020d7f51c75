/*
 * Drives AudioCacheService only through start intents and checks the results two ways: by the
 * broadcasts ServiceHost collects and by calling the returned instance directly. Before each test,
 * a START intent creates the service and an HTTP endpoint is registered that counts its hits;
 * after each test, everything is torn down. The send and download helpers start one action and
 * wait through ServiceHost.next for the named broadcast, so each step sees the previous job's
 * reply before the next assertion. Broadcasts are consumed in the order they were sent, so a test
 * must await them in that order.
 */
package com.weldatro.andoz;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * AudioCacheService's jobs as Android runs them, with the services it asks for started by
 * ServiceHost, against a local HTTP server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Action, broadcast and extra names are built by appending a suffix such as DOWNLOAD,
     * DOWNLOADED or TO_PATH to these prefixes.
     */
    private static final String ACTION = "com.weldatro.andoz.AudioCache.action.";
    private static final String BROADCAST = "com.weldatro.andoz.AudioCache.broadcast.";
    private static final String EXTRA = "com.weldatro.andoz.extra.";
    /**
     * 4000 samples of 8-bit silence plus the 44-byte header make a 4044-byte body, which the
     * download test compares byte for byte.
     */
    private static final byte[] AUDIO = ServiceHost.wav(4000);

    private final ServiceHost host = new ServiceHost();
    /**
     * Counts hits on /tone.wav, so the overwrite case can show that no second transfer took place.
     */
    private final AtomicInteger audioRequests = new AtomicInteger();
    /**
     * Reassigned when a test destroys and restarts the service, so assertions use the live
     * instance.
     */
    private AudioCacheService service;
    private String audio;

    @Before
    public void start() throws Exception {
        // Registering the handler also starts ServiceHost's server; audio is the full URL,
        // including the port chosen at run time.
        audio = host.serve("/tone.wav", exchange -> {
            audioRequests.incrementAndGet();
            ServiceHost.body("audio/wav", AUDIO).handle(exchange);
        });
        // The START intent creates the instance and runs its first onStartCommand; later actions
        // reach this same object, because ServiceHost keeps one instance per class.
        service = host.start(AudioCacheService.class, new Intent(ACTION + "START"));
    }

    @After
    public void stop() {
        host.destroyAll();
    }

    /**
     * Starts one action with a single string extra and waits for the next broadcast whose action
     * starts with BROADCAST plus awaited; a null reply means none came within ServiceHost's
     * 30-second wait.
     */
    private Intent send(String action, String extra, String value, String awaited) throws Exception {
        host.start(AudioCacheService.class, new Intent(ACTION + action).putExtra(EXTRA + extra, value));
        Intent reply = host.next(BROADCAST + awaited);
        assertNotNull(action + " sent no " + awaited, reply);
        return reply;
    }

    private Intent download(String uri, String awaited) throws Exception {
        return send("DOWNLOAD", "FROM_URI", uri, awaited);
    }

    @Test
    public void downloadStoresTheFileAndIsThenServedFromTheCache() throws Exception {
        // The first download must end in DOWNLOADED, and its path must match the one the service
        // computes for the URI and hold exactly the served bytes.
        Intent downloaded = download(audio, "DOWNLOADED");

        String path = downloaded.getStringExtra(EXTRA + "TO_PATH");
        assertEquals(service.getFilePath(audio), path);
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertEquals(DownloadStatus.DOWNLOADED, service.getStatus(audio));
        assertTrue(service.isCached(audio));

        // A second download of a cached URI answers ALREADY_IN_CACHE with the same path and leaves
        // the status READY rather than DOWNLOADED.
        assertEquals(path, download(audio, "ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(DownloadStatus.READY, service.getStatus(audio));

        // With overwrite the cache check is skipped, and the downloader keeps the file it has.
        host.start(AudioCacheService.class, new Intent(ACTION + "DOWNLOAD")
                .putExtra(EXTRA + "FROM_URI", audio).putExtra(EXTRA + "OVERWRITE", true));
        assertNotNull(host.next(BROADCAST + "DOWNLOADED"));
        // Only one request reached the server over all three downloads: the cached one fetched
        // nothing, and the overwrite one still produced DOWNLOADED without a new request.
        assertEquals(1, audioRequests.get());
    }

    @Test
    public void unacceptableTypeAndHttpErrorEndInErrorWithNoFile() throws Exception {
        // The HTML page must fail on its content type and the 404 on its status; both share one
        // loop because they must end the same way.
        String page = host.serve("/page.html", ServiceHost.body("text/html; charset=utf-8", "<html></html>".getBytes()));
        String missing = host.serve("/missing.wav", exchange -> {
            // A length of -1 sends the 404 with no body at all.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        for (String uri : new String[] {page, missing}) {
            Intent error = download(uri, "ERROR");

            // The ERROR broadcast must name the failed file in a non-empty FILE extra; the message
            // argument shows the value if the check fails.
            assertTrue(error.getStringExtra(EXTRA + "FILE"), error.getStringExtra(EXTRA + "FILE").length() > 0);
            assertEquals(DownloadStatus.ERROR, service.getStatus(uri));
            // Neither the final file nor its .tmp sibling may remain after a failed transfer.
            assertFalse(new File(service.getFilePath(uri)).exists());
            assertFalse(new File(service.getFilePath(uri) + ".tmp").exists());
        }
    }

    @Test
    public void cancelDownloadStopsARunningTransfer() throws Exception {
        // Streams up to 600 KiB in 1 KiB chunks 50 ms apart, about 30 seconds in all, so the
        // transfer is still running when the cancel arrives; write errors after the client leaves
        // are swallowed.
        String slow = host.serve("/slow.wav", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            // Length 0 makes the response chunked, with no length announced.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; i < 600; i++) {
                    out.write(new byte[1024]);
                    out.flush();
                    Thread.sleep(50);
                }
            } catch (Exception e) {
                // the client went away
            }
        });
        // Waiting for DOWNLOADING ensures the transfer has begun before it is cancelled.
        download(slow, "DOWNLOADING");

        service.cancelDownload(slow);

        // The status is polled through await, which gives up after 30 seconds, so the cancel may
        // take effect after cancelDownload returns.
        assertTrue(host.await(() -> service.getStatus(slow) == DownloadStatus.CANCELLED));
        assertFalse(new File(service.getFilePath(slow)).exists());
        assertFalse(new File(service.getFilePath(slow) + ".tmp").exists());
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        // Downloads first so there is a real file whose path DELETED must echo.
        String path = download(audio, "DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");

        Intent deleted = send("DELETE", "FROM_URI", audio, "DELETED");

        assertEquals(path, deleted.getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(audio));
    }

    @Test
    public void savedCacheLoadsIntoANewServiceInstance() throws Exception {
        // Saves a store holding one downloaded entry to items.dat, then destroys the instance so
        // that the next START builds one whose store lacks that entry.
        String path = download(audio, "DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
        send("SAVE_CACHE", "FILENAME", "items.dat", "SAVED");
        host.destroy(AudioCacheService.class);
        service = host.start(AudioCacheService.class, new Intent(ACTION + "START"));
        assertFalse(service.hasItem(audio));

        // LOADED must echo the file name it read.
        assertEquals("items.dat", send("LOAD_CACHE", "FILENAME", "items.dat", "LOADED").getStringExtra(EXTRA + "FILENAME"));

        assertTrue(service.isCached(audio));
        // The loaded entry keeps its path and its DOWNLOADED status.
        assertEquals(path, service.getFilePath(audio));
        assertEquals(DownloadStatus.DOWNLOADED, service.getStatus(audio));
        // The loaded store reports status changes too.
        service.setStatus(audio, DownloadStatus.READY);
        Intent change = host.next(BROADCAST + "STATUS_CHANGE");
        assertEquals("READY", change.getStringExtra(EXTRA + "STATUS"));
        assertEquals(audio, change.getStringExtra(EXTRA + "FILE"));
    }

    @Test
    public void loadCacheOfAMissingOrUnreadableFileSendsError() throws Exception {
        // A file that was never written must fail with ERROR.
        send("LOAD_CACHE", "FILENAME", "none.dat", "ERROR");

        // Plain text in place of a saved cache must also fail, and no LOADED may appear among all
        // the broadcasts sent so far.
        try (FileOutputStream out = new FileOutputStream(new File(host.app.getFilesDir(), "bad.dat"))) {
            out.write("not a cache".getBytes());
        }
        send("LOAD_CACHE", "FILENAME", "bad.dat", "ERROR");
        assertFalse(host.broadcasts().stream().anyMatch(b -> b.getAction().equals(BROADCAST + "LOADED")));
    }

    @Test
    public void requestCacheFileSavesTheCurrentFileThenLoadsTheSecond() throws Exception {
        // Both files are first saved while the store is empty, so second.dat is a real but empty
        // cache; first.dat is then made current and gains the downloaded entry only in memory.
        send("SAVE_CACHE", "FILENAME", "first.dat", "SAVED");
        send("SAVE_CACHE", "FILENAME", "second.dat", "SAVED");
        send("LOAD_CACHE", "FILENAME", "first.dat", "LOADED");
        download(audio, "DOWNLOADED");

        // Switching files must first save the current one, so the SAVED broadcast names first.dat,
        // and only then load second.dat.
        service.requestCacheFile("second.dat");

        assertEquals("first.dat", host.next(BROADCAST + "SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals("second.dat", host.next(BROADCAST + "LOADED").getStringExtra(EXTRA + "FILENAME"));
        // The store now comes from the empty second.dat, so it lacks the entry.
        assertFalse(service.hasItem(audio));
        // Switching back loads first.dat as it was saved during the switch, now holding the
        // downloaded entry.
        service.requestCacheFile("first.dat");
        host.next(BROADCAST + "LOADED");
        assertTrue(service.isCached(audio));
    }

    @Test
    public void statusChangeIsBroadcast() throws Exception {
        // Setting a status must broadcast the change by itself, even for a URI not downloaded in
        // this test.
        service.setStatus(audio, DownloadStatus.QUEUED);

        Intent change = host.next(BROADCAST + "STATUS_CHANGE");
        assertEquals("QUEUED", change.getStringExtra(EXTRA + "STATUS"));
        assertEquals(audio, change.getStringExtra(EXTRA + "FILE"));
    }

    @Test
    public void emptyUriIsRefused() {
        // Empty and null URIs must both be refused with false, for download and delete alike.
        assertFalse(service.startDownload("", false, false));
        assertFalse(service.deleteItem(""));
        assertFalse(service.startDownload(null, false, false));
        assertFalse(service.deleteItem(null));
    }
}
