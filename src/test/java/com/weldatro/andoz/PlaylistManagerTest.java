/*
 * Runs the same tests against five playlist manager classes, found by name from a numeric suffix
 * and driven by intents through ServiceHost; each manager replies under its own broadcast prefix.
 * Static members are reached through reflection because each class is named only at run time.
 * Every test begins with the same one-track current playlist p1. Each action's outcome is read
 * from the next broadcast under the manager's prefix: the suffix names the event, and a STATUS
 * extra gives the reason when a job fails.
 */
package com.weldatro.andoz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Service;
import android.content.ContextWrapper;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;

/**
 * The five playlist managers' jobs, each intent started through onStartCommand as Android does.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Extras share one prefix across all five managers, whereas actions and broadcasts carry the
     * number.
     */
    private static final String EXTRA = "com.weldatro.andoz.PlaylistManager.extra.";

    @Parameters(name = "Audio{0}")
    public static List<Object[]> managers() {
        // Each row is one run, labelled by the name pattern, for example Audio60893.
        return Arrays.asList(new Object[][] {{"60872"}, {"60893"}, {"60910"}, {"60911"}, {"60912"}});
    }

    private final String number;
    private final Class<? extends Service> manager;
    private final String broadcast;
    private final ServiceHost host = new ServiceHost();

    @SuppressWarnings("unchecked")
    public PlaylistManagerTest(String number) throws ClassNotFoundException {
        this.number = number;
        // Class.forName throws for a number with no matching class, so a bad row fails when the
        // test is constructed.
        manager = (Class<? extends Service>) Class.forName("com.weldatro.andoz.Audio" + number + "_PlaylistManager");
        broadcast = "com.weldatro.andoz.Audio" + number + ".PlaylistManager.broadcast.";
    }

    /**
     * Finds the method by name alone, so parameter types are not checked and the first declared
     * match is used; invoking with a null target needs a static method, and setAccessible reaches
     * private ones.
     */
    private Object call(String name, Object... args) throws Exception {
        for (Method method : manager.getDeclaredMethods()) {
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                return method.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    private Playlist current() throws Exception {
        return (Playlist) call("getCurrentPlaylist");
    }

    /** Starts the action and returns the manager's next broadcast. */
    private Intent run(String action, Object... extras) throws Exception {
        Intent intent = new Intent("com.weldatro.andoz.Audio" + number + ".PlaylistManager.action." + action);
        // Extras come as alternating key-suffix and value pairs; the value's type picks the
        // putExtra overload, and anything else is cast to String, so a null value goes in as a
        // null string.
        for (int i = 0; i < extras.length; i += 2) {
            String key = EXTRA + extras[i];
            Object value = extras[i + 1];
            if (value instanceof Integer) intent.putExtra(key, (Integer) value);
            else if (value instanceof Long) intent.putExtra(key, (Long) value);
            else if (value instanceof Boolean) intent.putExtra(key, (Boolean) value);
            else intent.putExtra(key, (String) value);
        }
        host.start(manager, intent);
        // Takes the next broadcast with any suffix under this manager's prefix, so callers check
        // which event it was.
        Intent reply = host.next(broadcast);
        assertNotNull(action + " sent no broadcast", reply);
        return reply;
    }

    /**
     * A null status skips the STATUS check, as the success events use.
     */
    private void assertOutcome(String event, String status, Intent reply) {
        assertEquals(broadcast + event, reply.getAction());
        if (status != null) assertEquals(status, reply.getStringExtra(EXTRA + "STATUS"));
    }

    /**
     * Always passes the shipped files, descriptions and types arrays and lets the caller choose
     * the titles array; any further extras are appended after them.
     */
    private Intent expand(int titles, Object... more) throws Exception {
        Object[] extras = {"FILES_RES_ID", R.array.playlist_files, "TITLES_RES_ID", titles,
                "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions, "TRACK_TYPES_RES_ID", R.array.playlist_track_types};
        Object[] all = Arrays.copyOf(extras, extras.length + more.length);
        System.arraycopy(more, 0, all, extras.length, more.length);
        return run("EXPAND", all);
    }

    @Before
    public void setCurrentPlaylist() throws Exception {
        // Each test starts from this one-track playlist p1 holding a.mp3, which later assertions
        // look for.
        call("setCurrentPlaylist", new PlaylistExpander("p1", "Playlist one").withDescription("first")
                .addTracks(new String[] {"a.mp3"}, new String[] {"A"}, new String[] {"track a"}, new String[] {"audio"})
                .build());
    }

    @After
    public void stopServices() {
        host.destroyAll();
    }

    @Test
    public void saveThenLoadGivesTheSamePlaylistBack() throws Exception {
        assertOutcome("PLAYLIST_SAVED", null, run("SAVE", "FILENAME", "one.playlist"));
        // The (Object) cast passes one null argument rather than a null argument array; clearing
        // the playlist shows that the loaded values come from the file.
        call("setCurrentPlaylist", (Object) null);

        Intent loaded = run("LOAD", "FILENAME", "one.playlist");

        assertOutcome("PLAYLIST_LOADED", null, loaded);
        assertEquals("one.playlist", loaded.getStringExtra(EXTRA + "FILENAME"));
        assertEquals("p1", current().getId());
        assertEquals("Playlist one", current().getTitle());
        assertEquals("a.mp3", current().getTracks().get(0).file);
    }

    @Test
    public void expandAddsTheShippedTracksAndSavesWhenAsked() throws Exception {
        // Asks for a save to expanded.playlist after expanding, so two broadcasts follow:
        // EXPANDED, then SAVED.
        Intent expanded = expand(R.array.playlist_titles, "FILENAME", "expanded.playlist", "SAVE_AFTER_EXPANDING", true);

        assertOutcome("PLAYLIST_EXPANDED", null, expanded);
        // The reply names the expanded playlist, which keeps its id p1.
        assertEquals("p1", expanded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        List<Track> tracks = current().getTracks();
        // The shipped tracks must be appended after a.mp3, ending with main_theme.mp3 and, just
        // before it, the title Intro.
        assertEquals("main_theme.mp3", tracks.get(tracks.size() - 1).file);
        assertEquals("Intro", tracks.get(tracks.size() - 2).title);
        assertEquals("p1", current().getId());
        assertOutcome("PLAYLIST_SAVED", null, host.next(broadcast));
        assertTrue(new File(host.app.getFilesDir(), "expanded.playlist").exists());
    }

    @Test
    public void cancelMakesALaterLoadOrExpandOnThatInstanceCancelled() throws Exception {
        assertOutcome("PLAYLIST_SAVED", null, run("SAVE", "FILENAME", "one.playlist"));
        // CANCEL is started without waiting for any broadcast.
        host.start(manager, new Intent("com.weldatro.andoz.Audio" + number + ".PlaylistManager.action.CANCEL"));

        // After CANCEL this instance answers LOAD and EXPAND with ERROR and a reason naming the
        // cancelled job, while SAVE still succeeds.
        assertOutcome("ERROR", "CANCELLED_LOADING", run("LOAD", "FILENAME", "one.playlist"));
        assertOutcome("ERROR", "CANCELLED_EXPANDING", expand(R.array.playlist_titles));
        assertOutcome("PLAYLIST_SAVED", null, run("SAVE", "FILENAME", "two.playlist"));

        // On a new instance whose earlier expand had finished, the cancel is still reported once.
        host.destroy(manager);
        // A new instance first completes an expand, then the same cancel check is repeated on it.
        assertOutcome("PLAYLIST_EXPANDED", null, expand(R.array.playlist_titles));
        host.start(manager, new Intent("com.weldatro.andoz.Audio" + number + ".PlaylistManager.action.CANCEL"));
        assertOutcome("ERROR", "CANCELLED_EXPANDING", expand(R.array.playlist_titles));
        assertOutcome("PLAYLIST_SAVED", null, run("SAVE", "FILENAME", "three.playlist"));
    }

    @Test
    public void loadReportsMissingStaleUnreadableAndUnnamedFiles() throws Exception {
        // A missing file answers PLAYLIST_NOT_LOADED with NOT_FOUND, not ERROR.
        assertOutcome("PLAYLIST_NOT_LOADED", "NOT_FOUND", run("LOAD", "FILENAME", "missing.playlist"));

        assertOutcome("PLAYLIST_SAVED", null, run("SAVE", "FILENAME", "old.playlist"));
        // Sleeping 50 ms makes the saved file older than the 10 ms limit, so it reports STALE;
        // with a limit of 0 the same file loads.
        Thread.sleep(50);
        assertOutcome("PLAYLIST_NOT_LOADED", "STALE", run("LOAD", "FILENAME", "old.playlist", "MAX_AGE_MILLISECS", 10L));
        assertOutcome("PLAYLIST_LOADED", null, run("LOAD", "FILENAME", "old.playlist", "MAX_AGE_MILLISECS", 0L));

        // Text that is not a saved playlist gives ERROR_LOADING, and afterwards the stored status
        // must no longer count as loading.
        try (FileOutputStream out = new FileOutputStream(new File(host.app.getFilesDir(), "bad.playlist"))) {
            out.write("not a playlist".getBytes());
        }
        assertOutcome("PLAYLIST_NOT_LOADED", "ERROR_LOADING", run("LOAD", "FILENAME", "bad.playlist"));
        assertEquals(false, call("isLoadingOrExpanding", new ContextWrapper(host.app)));

        // An empty name is reported as ERROR rather than PLAYLIST_NOT_LOADED.
        assertOutcome("ERROR", "ERROR_LOADING", run("LOAD", "FILENAME", ""));
    }

    @Test
    public void expandFailsWithoutAPlaylistOrWithUnevenArrays() throws Exception {
        Playlist before = current();
        // A framework string array passed as titles makes the arrays uneven; the expand must fail
        // and leave the current playlist equal to the one before.
        assertOutcome("ERROR", "ERROR_EXPANDING", expand(android.R.array.emailAddressTypes));
        assertEquals(before, current());

        call("setCurrentPlaylist", (Object) null);
        // With no current playlist, even matching arrays fail.
        assertOutcome("ERROR", "ERROR_EXPANDING", expand(R.array.playlist_titles));
    }

    @Test
    public void saveWithoutAFilenameFails() throws Exception {
        // SAVE with no FILENAME extra at all must fail with ERROR_SAVING.
        assertOutcome("ERROR", "ERROR_SAVING", run("SAVE"));
    }

    @Test
    public void statusHelpersReadTheStoredStatus() throws Exception {
        // Each row is a stored status and the three helpers' expected answers; EXPANDING counts
        // for all three helpers and FRESH for none.
        String[][] cases = {
            // status, isExpanding, isLoadingOrExpanding, isSavingOrExpanding
            {"EXPANDING", "true", "true", "true"},
            {"LOADING", "false", "true", "false"},
            {"SAVING", "false", "false", "true"},
            {"FRESH", "false", "false", "false"},
        };
        ContextWrapper context = new ContextWrapper(host.app);
        for (String[] c : cases) {
            // Writes STATUS straight into the preferences file named for this manager's number,
            // with mode 0, and commits synchronously so the helpers read the value at once.
            host.app.getSharedPreferences("com.weldatro.andoz.Audio" + number + ".PlaylistManager", 0)
                    .edit().putString("STATUS", c[0]).commit();
            // The row's status is the assertion message, so a failure names the case.
            assertEquals(c[0], Boolean.valueOf(c[1]), call("isExpanding", context));
            assertEquals(c[0], Boolean.valueOf(c[2]), call("isLoadingOrExpanding", context));
            assertEquals(c[0], Boolean.valueOf(c[3]), call("isSavingOrExpanding", context));
        }
    }
}
