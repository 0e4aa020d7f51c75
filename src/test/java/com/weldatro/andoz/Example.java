/*
 * Runs a scripted session rather than checking results: four cache actions, then three
 * playlist-manager actions. Each is started by step, which waits for the awaited broadcast and
 * then prints every broadcast collected since the last print, together with its extras. The
 * printed counter keeps any broadcast from being printed twice. The playlist manager's current
 * playlist is set through a static call before its first intent.
 */
package com.weldatro.andoz;

import android.content.Intent;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start of the app, which has no screen: does a calling screen's part by starting
 * AudioCacheService and one playlist manager with real intents, lets ServiceHost do Android's
 * part, and prints every broadcast with its extras. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    private final ServiceHost host = new ServiceHost();
    /**
     * Index in host.broadcasts() of the first broadcast not yet printed; it only grows, so output
     * follows the order in which broadcasts were sent.
     */
    private int printed;

    private void step(Class<? extends android.app.Service> service, Intent intent, String awaited) throws Exception {
        System.out.println("\n> " + service.getSimpleName() + " " + intent.getAction());
        host.start(service, intent);
        // The reply is not checked; if none comes within 30 seconds, step prints whatever did
        // arrive and goes on.
        host.next(awaited);
        for (Intent broadcast : host.broadcasts().subList(printed, host.broadcasts().size())) {
            System.out.println("  " + broadcast.getAction());
            Bundle extras = broadcast.getExtras();
            // Each extra's key and value go on their own line, indented under the broadcast's
            // action.
            for (String key : extras.keySet()) System.out.println("      " + key + " = " + extras.get(key));
            printed++;
        }
    }

    @Test
    public void run() throws Exception {
        String uri = host.serve("/tone.wav", ServiceHost.body("audio/wav", ServiceHost.wav(8000)));
        // Shared stem of the cache service's action and broadcast names.
        String cache = "com.weldatro.andoz.AudioCache.";

        step(AudioCacheService.class, new Intent(cache + "action.DOWNLOAD")
                .putExtra("com.weldatro.andoz.extra.FROM_URI", uri), cache + "broadcast.DOWNLOADED");
        step(AudioCacheService.class, new Intent(cache + "action.SAVE_CACHE")
                .putExtra("com.weldatro.andoz.extra.FILENAME", "example_cache.dat"), cache + "broadcast.SAVED");
        step(AudioCacheService.class, new Intent(cache + "action.LOAD_CACHE")
                .putExtra("com.weldatro.andoz.extra.FILENAME", "example_cache.dat"), cache + "broadcast.LOADED");
        step(AudioCacheService.class, new Intent(cache + "action.DELETE")
                .putExtra("com.weldatro.andoz.extra.FROM_URI", uri), cache + "broadcast.DELETED");

        // The manager reads its current playlist from a static setter, so it is set before any
        // manager intent, built with an id, a title and the directory set to music.
        Audio60872_PlaylistManager.setCurrentPlaylist(
                new PlaylistExpander("example", "Example playlist").setDirectory("music").build());
        String manager = "com.weldatro.andoz.Audio60872.PlaylistManager.";
        String filename = "com.weldatro.andoz.PlaylistManager.extra.FILENAME";
        // The playlist steps await any broadcast under the manager's prefix, since success and
        // failure use different suffixes.
        step(Audio60872_PlaylistManager.class, new Intent(manager + "action.SAVE")
                .putExtra(filename, "example.playlist"), manager + "broadcast.");
        step(Audio60872_PlaylistManager.class, new Intent(manager + "action.LOAD")
                .putExtra(filename, "example.playlist"), manager + "broadcast.");
        // EXPAND takes four resource ids of string arrays: files, titles, descriptions and track
        // types.
        step(Audio60872_PlaylistManager.class, new Intent(manager + "action.EXPAND")
                .putExtra("com.weldatro.andoz.PlaylistManager.extra.FILES_RES_ID", R.array.playlist_files)
                .putExtra("com.weldatro.andoz.PlaylistManager.extra.TITLES_RES_ID", R.array.playlist_titles)
                .putExtra("com.weldatro.andoz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra("com.weldatro.andoz.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.playlist_track_types),
                manager + "broadcast.");
        // The count is read from the static current playlist once the expand has replied.
        System.out.println("\ncurrent playlist holds " + Audio60872_PlaylistManager.getCurrentPlaylist().getTracks().size() + " tracks");
        host.destroyAll();
    }
}
