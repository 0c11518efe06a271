package com.mivorio.dev455392.app978224;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.app.AlertDialog;
import android.widget.ListAdapter;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Method;

/**
 * The Android host's part around a screen under Robolectric: the decoders' media info for the
 * screen's tracks, the bound AudioService, and the services the screen starts, run with the
 * screen's own intents.
 */
final class ScreenHost<T extends Activity> {
    /**
     * 180,000 ms is 3 minutes.
     */
    static final int DURATION_MS = 180000;

    final Application app = RuntimeEnvironment.getApplication();
    AudioService audioService;
    private final Class<T> screen;
    /**
     * Every launched screen is kept so that close() can take them all down.
     */
    private final java.util.List<ActivityController<T>> screens = new java.util.ArrayList<>();
    private int startId;

    /**
     * The device: its shared storage is mounted, and its decoders report that every track lasts
     * DURATION_MS and a live stream has no length.
     */
    ScreenHost(Class<T> screen) {
        this.screen = screen;
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION_MS, 0));
        Resources res = app.getResources();
        // The arrays are looked up by the screen's simple name; for Audio537098 that is
        // "Audio537098_track_files".
        String[] files = res.getStringArray(res.getIdentifier(screen.getSimpleName() + "_track_files", "array", app.getPackageName()));
        String[] types = res.getStringArray(res.getIdentifier(screen.getSimpleName() + "_track_types", "array", app.getPackageName()));
        for (int i = 0; i < files.length; i++) {
            // Live entries get no duration metadata, so they report no length.
            if (!"live".equals(types[i])) {
                ShadowMediaMetadataRetriever.addMetadata(files[i], MediaMetadataRetriever.METADATA_KEY_DURATION,
                        String.valueOf(DURATION_MS));
            }
        }
        // Track-info tasks finish before execute() returns; their results still reach the screen
        // through the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        audioService = Robolectric.buildService(AudioService.class).create().get();
        // Binding to AudioService from the screen yields this same instance, so tests can inspect
        // it.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audioService.onBind(new Intent()));
    }

    T launch() throws Exception {
        return launch(-1);
    }

    /**
     * Starts the screen from its launcher entry in the manifest, as the launcher does, asking it
     * to auto-play the given track (-1 for none).
     */
    T launch(int autoPlayTrack) throws Exception {
        // "AutoPlayTrack" is the extra that asks the screen to start playing; -1 asks for nothing.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName())
                .putExtra("AutoPlayTrack", autoPlayTrack);
        for (ResolveInfo entry : app.getPackageManager().queryIntentActivities(main, 0)) {
            if (entry.activityInfo.name.equals(screen.getName())) {
                // setup() creates, starts and resumes the screen, and visible() attaches its
                // window so its views can be clicked.
                ActivityController<T> controller = Robolectric.buildActivity(screen, main.setClassName(app, screen.getName())).setup().visible();
                screens.add(controller);
                settle();
                return controller.get();
            }
        }
        throw new AssertionError(screen.getName() + " has no launcher entry");
    }

    /**
     * Rotates the screen last launched: Android saves its state, makes it anew and restores it.
     * Nothing the new screen started has run yet.
     */
    T rotate() {
        ActivityController<T> controller = screens.get(screens.size() - 1);
        controller.recreate();
        return controller.get();
    }

    /**
     * Closes the screens as Android does when they go: their receivers leave the app-wide local
     * broadcast manager, which outlives a test.
     */
    void close() {
        for (ActivityController<T> controller : screens) {
            controller.pause().stop().destroy();
        }
        // The shared AudioService was built by hand, so it is destroyed here as well.
        audioService.onDestroy();
    }

    /** Runs the main looper and every service the app started until nothing is left to do. */
    void settle() throws Exception {
        Intent intent;
        // A service may start further services, and the looper is idled again before each one. The
        // loop ends only when no started service is left.
        do {
            shadowOf(Looper.getMainLooper()).idle();
            intent = shadowOf(app).getNextStartedService();
            if (intent != null) {
                run(intent);
            }
        } while (intent != null);
    }

    private void run(Intent intent) throws Exception {
        Class<?> service = Class.forName(intent.getComponent().getClassName());
        if (service == AudioService.class) {
            // AudioService keeps its single shared instance. Every other service gets a new
            // IntentService for each intent.
            audioService.onStartCommand(intent, 0, ++startId);
        } else {
            IntentService worker = (IntentService) Robolectric.buildService(service.asSubclass(IntentService.class), intent)
                    .create().get();
            // onHandleIntent is protected, so it is called through reflection. It runs
            // synchronously on the test thread instead of a worker.
            Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
            onHandleIntent.setAccessible(true);
            onHandleIntent.invoke(worker, intent);
            worker.onDestroy();
        }
    }

    /** Taps an options-menu item in the toolbar, or in one of its submenus. */
    void menu(Activity screen, int id) throws Exception {
        ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        settle();
    }

    View row(Activity screen, int index) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // findViewHolderForAdapterPosition gives null for a row that is not laid out, which fails
        // here.
        return list.findViewHolderForAdapterPosition(index).itemView;
    }

    /** Long-presses the row, then picks the context-menu entry with the given title. */
    void contextMenu(Activity screen, int index, int titleRes) throws Exception {
        row(screen, index).performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter entries = menu.getListView().getAdapter();
        for (int i = 0; i < entries.getCount(); i++) {
            // The entry is matched by its title as shown, not by an id.
            if (app.getString(titleRes).equals(entries.getItem(i).toString())) {
                shadowOf(menu.getListView()).performItemClick(i);
                settle();
                return;
            }
        }
        throw new AssertionError("no " + app.getString(titleRes) + " in the track menu");
    }
}
