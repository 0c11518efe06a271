/*
 * Runs the same four scenarios against each of five playlist manager services, chosen by a screen
 * code. setUp binds the chosen manager's static status reader, playlist slot, load-intent factory
 * and busy checks, then registers a receiver for the manager's broadcasts. Each scenario sends
 * explicit intents through one Robolectric service controller, waits until the worker has stopped
 * itself for the last start id, and then idles the main looper so the local broadcasts arrive.
 * Each broadcast is recorded as a short string, for example "PLAYLIST_LOADED pl.json <id>", so a
 * whole run compares as one list.
 */
package com.mivorio.dev455392.app978224;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

/** The five playlist managers, each started through its intents as the screens start it. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagersTest
{
    /**
     * The extra keys are shared by all five managers, while the action and broadcast names carry
     * the screen code (see prefix()).
     */
    private static final String EXTRA = "com.mivorio.dev455392.app978224.PlaylistManager.extra.";
    /**
     * One day in milliseconds (24 × 60 × 60 × 1000 = 86,400,000), used as a max age that a file
     * saved moments earlier always falls within.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    /**
     * The "{0}" pattern puts the screen code into each test's name, so a failure shows which
     * manager broke.
     */
    @Parameters(name = "{0}")
    public static Collection<Object[]> managers()
    {
        // Each row is the single constructor argument; setUp maps it to a manager, and any code
        // other than 083, 084, 092 or 096 falls to the 098 manager.
        return Arrays.asList(new Object[][] {{"083"}, {"084"}, {"092"}, {"096"}, {"098"}});
    }

    // What differs between the managers: class, status reader, playlist slot, load intent, busy checks
    private final String screen;
    /**
     * Used both to build the service and as the component of every explicit intent, so commands
     * reach only this manager.
     */
    private Class<? extends IntentService> managerClass;
    /**
     * Reads the status the manager last stored for the given context, checked after runs as SAVED,
     * FRESH, STALE and so on.
     */
    private Function<ContextWrapper, PlaylistStatus> status;
    /**
     * Writes the manager's static playlist slot; screen 098 names it the loaded playlist, the
     * others the current playlist.
     */
    private Consumer<Playlist> setPlaylist;
    private Supplier<Playlist> getPlaylist;
    /**
     * The manager's own load-intent factory, which screens call; it is tested beside the
     * hand-built load() intents.
     */
    private BiFunction<Context, String, Intent> createLoadIntent;
    /**
     * Three predicates that must all be false once a run has finished, or a load, save or expand
     * is still marked busy.
     */
    private List<Predicate<ContextWrapper>> busy;

    /**
     * Filled by the receiver in arrival order; run() clears it first and returns a copy, so each
     * run's result stands alone.
     */
    private final List<String> events = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The action's last dot-separated part names the event, e.g.
            // "…broadcast.PLAYLIST_SAVED" gives "PLAYLIST_SAVED".
            String action = intent.getAction();
            StringBuilder event = new StringBuilder(action.substring(action.lastIndexOf('.') + 1));
            // Extras are appended in the fixed order STATUS, FILENAME, PLAYLIST_ID and skipped
            // when absent, so a stale load gives "PLAYLIST_NOT_LOADED STALE pl.json" whatever
            // order the manager put them in.
            for (String extra : new String[] {"STATUS", "FILENAME", "PLAYLIST_ID"})
                if (intent.hasExtra(EXTRA + extra))
                    event.append(' ').append(intent.getStringExtra(EXTRA + extra));
            events.add(event.toString());
        }
    };
    private Application app;
    private ServiceController<? extends IntentService> controller;
    /**
     * Counts start ids across all runs of a test, so the id sent last can be compared with the id
     * the service stopped itself with.
     */
    private int startId;

    public PlaylistManagersTest(String screen)
    {
        this.screen = screen;
    }

    @Before
    public void setUp()
    {
        // Only the members that differ per manager are chosen here; everything after the switch is
        // the same for all five.
        switch (screen)
        {
            case "083":
                managerClass = Audio537083_PlaylistManager.class;
                status = Audio537083_PlaylistManager::loadStatus;
                setPlaylist = Audio537083_PlaylistManager::setCurrentPlaylist;
                getPlaylist = Audio537083_PlaylistManager::getCurrentPlaylist;
                createLoadIntent = Audio537083_PlaylistManager::createLoadIntent;
                // List.of keeps the three busy checks in a fixed order; run() asserts every one of
                // them.
                busy = List.of(Audio537083_PlaylistManager::isLoading, Audio537083_PlaylistManager::isSaving,
                        Audio537083_PlaylistManager::isExpanding);
                break;
            case "084":
                managerClass = Audio537084_PlaylistManager.class;
                status = Audio537084_PlaylistManager::readStatus;
                setPlaylist = Audio537084_PlaylistManager::setCurrentPlaylist;
                getPlaylist = Audio537084_PlaylistManager::getCurrentPlaylist;
                createLoadIntent = Audio537084_PlaylistManager::createLoadIntent;
                busy = List.of(Audio537084_PlaylistManager::isLoadingOrExpanding,
                        Audio537084_PlaylistManager::isSavingOrExpanding, Audio537084_PlaylistManager::isExpanding);
                break;
            case "092":
                managerClass = Audio537092_PlaylistManager.class;
                status = Audio537092_PlaylistManager::getStatus;
                setPlaylist = Audio537092_PlaylistManager::setCurrentPlaylist;
                getPlaylist = Audio537092_PlaylistManager::getCurrentPlaylist;
                createLoadIntent = Audio537092_PlaylistManager::createLoadIntent;
                busy = List.of(Audio537092_PlaylistManager::isLoadingOrExpanding,
                        Audio537092_PlaylistManager::isSavingOrExpanding, Audio537092_PlaylistManager::isExpanding);
                break;
            case "096":
                managerClass = Audio537096_PlaylistManager.class;
                status = Audio537096_PlaylistManager::readStatus;
                setPlaylist = Audio537096_PlaylistManager::setCurrentPlaylist;
                getPlaylist = Audio537096_PlaylistManager::getCurrentPlaylist;
                createLoadIntent = Audio537096_PlaylistManager::createLoadIntent;
                busy = List.of(Audio537096_PlaylistManager::isLoadingOrExpanding,
                        Audio537096_PlaylistManager::isSavingOrExpanding, Audio537096_PlaylistManager::isExpanding);
                break;
            default:
                managerClass = Audio537098_PlaylistManager.class;
                status = Audio537098_PlaylistManager::getStatus;
                setPlaylist = Audio537098_PlaylistManager::setLoadedPlaylist;
                getPlaylist = Audio537098_PlaylistManager::getLoadedPlaylist;
                createLoadIntent = Audio537098_PlaylistManager::createLoadIntent;
                busy = List.of(Audio537098_PlaylistManager::isLoadingOrExpanding,
                        Audio537098_PlaylistManager::isSavingOrExpanding, Audio537098_PlaylistManager::isExpanding);
        }
        app = RuntimeEnvironment.getApplication();
        // Both slots are cleared so a playlist left by an earlier test cannot satisfy a load, save
        // or expand.
        setPlaylist.accept(null);
        AudioService.managerPlaylist = null;
        // The filter takes all five broadcast names under this screen's prefix, so every outcome
        // is recorded, including errors.
        IntentFilter filter = new IntentFilter();
        for (String broadcast : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
            filter.addAction(prefix() + "broadcast." + broadcast);
        // A filter must contain every category an intent carries, so the default category is added
        // for broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // The service is created once per test; each run() only sends start commands, so state
        // such as a cancel can carry over from one run to the next.
        controller = Robolectric.buildService(managerClass).create();
    }

    @After
    public void tearDown()
    {
        // Destroying the service and unregistering the receiver end the test, so the receiver
        // stays on no broadcast manager afterwards.
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    private String prefix()
    {
        // For screen "092" this gives
        // "com.mivorio.dev455392.app978224.Audio537092.PlaylistManager.", followed by
        // "action.LOAD" or "broadcast.PLAYLIST_SAVED".
        return "com.mivorio.dev455392.app978224.Audio537" + screen + ".PlaylistManager.";
    }

    private Intent intent(String action, String filename)
    {
        // A null filename leaves the FILENAME extra off, which is how the error test sends a load
        // with no file.
        Intent intent = new Intent(prefix() + "action." + action, null, app, managerClass);
        if (filename != null)
            intent.putExtra(EXTRA + "FILENAME", filename);
        return intent;
    }

    private Intent load(String filename, long maxAge)
    {
        // The max age is put as a long, and the manager compares it with the saved file's age: 20
        // gives a stale result after a 30 ms wait, DAY a fresh one.
        return intent("LOAD", filename).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    // As the screens ask for a re-expand: the four track arrays of screen 098, saved after expanding
    private Intent expand()
    {
        // Always expands into and saves to pl.json, using the playlist already in the slot.
        return intent("EXPAND", "pl.json")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio537098_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio537098_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio537098_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio537098_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /** Starts the manager with each intent, waits for its worker to handle the last, returns the broadcasts. */
    private List<String> run(Intent... intents) throws InterruptedException
    {
        events.clear();
        for (Intent intent : intents)
            controller.withIntent(intent).startCommand(0, ++startId);
        // An IntentService stops itself with each handled start id, so a stop id equal to startId
        // means the last intent is done; the wait gives up after 500 × 10 ms = 5 s, and the
        // assertions that follow then report what is missing.
        for (int i = 0; i < 500 && shadowOf(controller.get()).getStopSelfId() != startId; i++)
            Thread.sleep(10);
        // Local broadcasts are delivered through the main looper, so the receiver sees nothing
        // until it is idled.
        shadowOf(Looper.getMainLooper()).idle();
        for (Predicate<ContextWrapper> check : busy)
            assertFalse(check.test(app));
        // A copy is returned so that the next run's events.clear() cannot empty a list a test
        // still holds.
        return new ArrayList<>(events);
    }

    private Playlist seed(boolean withTracks)
    {
        Playlist.Builder builder = new Playlist.Builder(app);
        // The storage key names the screen the playlist belongs to, e.g. "Audio537083/playlist".
        builder.storageKey = "Audio537" + screen + "/playlist";
        if (withTracks)
            builder.addTracks(app, R.array.Audio537092_track_files, R.array.Audio537092_track_titles,
                    R.array.Audio537092_track_descriptions, R.array.Audio537092_track_types);
        return builder.build();
    }

    // The same id and the same tracks in the same order
    private static void assertSameTracks(Playlist expected, Playlist actual)
    {
        assertEquals(expected.id, actual.id);
        assertEquals(expected.size(), actual.size());
        // Items are compared position by position with AudioItem.same, so a reordered or dropped
        // track fails even when the counts match.
        for (int i = 0; i < expected.size(); i++)
            assertTrue(AudioItem.same(expected.getItem(i), actual.getItem(i)));
    }

    @Test
    public void savesThenLoadsFreshStaleForcedAndMissing() throws Exception
    {
        Playlist playlist = seed(true);
        setPlaylist.accept(playlist);
        // SAVE writes the slot's playlist to pl.json, and exactly one broadcast, the save, is
        // expected.
        assertEquals(List.of("PLAYLIST_SAVED pl.json"), run(intent("SAVE", "pl.json")));
        assertEquals(PlaylistStatus.SAVED, status.apply(app));

        // The slot is emptied so that the loaded playlist can only have come from the file.
        setPlaylist.accept(null);
        assertEquals(List.of("PLAYLIST_LOADED pl.json " + playlist.id), run(load("pl.json", DAY)));
        assertEquals(PlaylistStatus.FRESH, status.apply(app));
        Playlist loaded = getPlaylist.get();
        assertSameTracks(playlist, loaded);
        // The third seeded track is a live stream, and its type has to survive the save and load
        // round trip.
        assertEquals(AudioItem.TrackType.LIVE_STREAM, loaded.getItem(2).type);
        // A successful load also hands the same playlist object to AudioService.managerPlaylist.
        assertSame(loaded, AudioService.managerPlaylist);

        // After 30 ms the file is older than the 20 ms max age below, so the load is refused as
        // STALE and nothing is loaded.
        Thread.sleep(30);
        assertEquals(List.of("PLAYLIST_NOT_LOADED STALE pl.json"), run(load("pl.json", 20)));
        assertEquals(PlaylistStatus.STALE, status.apply(app));
        // The screens' own load intent passes a max age of 0, which loads whatever the age
        assertEquals(List.of("PLAYLIST_LOADED pl.json " + playlist.id), run(createLoadIntent.apply(app, "pl.json")));
        // A missing file is reported as NOT_FOUND with its filename, not as an error broadcast.
        assertEquals(List.of("PLAYLIST_NOT_LOADED NOT_FOUND none.json"), run(load("none.json", DAY)));
        assertEquals(PlaylistStatus.NOT_FOUND, status.apply(app));
    }

    @Test
    public void expandsFromTheTrackArraysAndSaves() throws Exception
    {
        // The seeded playlist has no tracks, so every track after the expand comes from screen
        // 098's arrays.
        Playlist playlist = seed(false);
        setPlaylist.accept(playlist);
        // SAVE_AFTER_EXPANDING yields two broadcasts in order: the expand with the playlist id,
        // then the save to pl.json.
        assertEquals(List.of("PLAYLIST_EXPANDED " + playlist.id, "PLAYLIST_SAVED pl.json"), run(expand()));
        assertEquals(PlaylistStatus.SAVED, status.apply(app));
        Playlist expanded = getPlaylist.get();
        // Expanding keeps the slot playlist's id, which is what lets the reload below compare
        // equal.
        assertEquals(playlist.id, expanded.id);
        // The third track of screen 098's arrays is expected to be located at the live stream
        // address.
        assertEquals("https://example.org/live/stream", expanded.getLocation(2));
        assertSame(expanded, AudioService.managerPlaylist);

        setPlaylist.accept(null);
        // Loading back what the expand saved has to give the same tracks in the same order.
        run(load("pl.json", DAY));
        assertSameTracks(expanded, getPlaylist.get());
    }

    @Test
    public void cancelEndsTheLoadAndExpandQueuedAfterIt() throws Exception
    {
        setPlaylist.accept(seed(true));
        // A full playlist is saved first, so pl.json exists and a load could succeed if it were
        // not cancelled.
        run(intent("SAVE", "pl.json"));
        Playlist playlist = seed(false);
        setPlaylist.accept(playlist);

        // The CANCEL is handled before the LOAD queued after it in the same run, and that load
        // ends in a CANCELLED_LOADING error instead of loading.
        assertEquals(List.of("ERROR CANCELLED_LOADING pl.json"), run(intent("CANCEL", null), load("pl.json", DAY)));
        // The cancel still ends an expand sent in a later run to the same service; the playlist id
        // is reported and the status becomes CANCELLED_EXPANDING.
        assertEquals(List.of("ERROR CANCELLED_EXPANDING " + playlist.id), run(expand()));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status.apply(app));
        // The cancelled expand leaves the very same playlist object in the slot.
        assertSame(playlist, getPlaylist.get());
    }

    @Test
    public void reportsLoadExpandAndSaveErrors() throws Exception
    {
        // A file that exists but does not parse as a playlist, to tell a loading error apart from
        // NOT_FOUND.
        try (FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), "bad.json")))
        {
            out.write("not a playlist\n".getBytes());
        }
        // An unparsable file is reported as a refused load with status ERROR_LOADING and its
        // filename.
        assertEquals(List.of("PLAYLIST_NOT_LOADED ERROR_LOADING bad.json"), run(load("bad.json", DAY)));
        // A load with no filename goes out as an ERROR broadcast carrying only the status.
        assertEquals(List.of("ERROR ERROR_LOADING"), run(load(null, DAY)));
        // The slot is still null from setUp, so there is no playlist to expand into and the expand
        // fails.
        assertEquals(List.of("ERROR ERROR_EXPANDING"), run(expand()));
        assertEquals(List.of("ERROR ERROR_SAVING pl.json"), run(intent("SAVE", "pl.json")));
        assertEquals(PlaylistStatus.ERROR_SAVING, status.apply(app));
        assertFalse(new File(app.getFilesDir(), "pl.json").exists());
    }
}
