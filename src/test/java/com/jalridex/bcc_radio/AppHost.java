package com.jalridex.bcc_radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import com.jalridex.bcc_radio.Service.VitamioRadioService;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import replacement.RadioApiServer;

/**
 * The host's part, as Android does it: the replacement servers, the bound service's binder, a
 * media player that knows every stream, and MainActivity started in a fresh process.
 */
public final class AppHost {

    /** Every stream the player was given, and every player made, in order. */
    public static final List<DataSource> opened = new ArrayList<>();
    public static final List<MediaPlayer> players = new ArrayList<>();

    public static RadioApiServer server(String dataFile) throws Exception {
        return new RadioApiServer(new File(dataFile)).start();
    }

    /** The replacement API serving the sample data, for the length of each test. */
    public static class Api extends ExternalResource {
        public RadioApiServer server;

        @Override
        protected void before() throws Exception {
            server = server("stubs/radio-data.json");
        }

        @Override
        protected void after() {
            server.stop();
        }
    }

    public static ActivityController<MainActivity> launch() {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity.mRadioService = null;
        MainActivity.isMute = true;
        // Frames come only as the clock is moved: the visualizer animates for as long as it plays.
        ShadowChoreographer.setPaused(true);
        opened.clear();
        players.clear();
        // A live stream: it plays on for a day of the looper's clock.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> {
            opened.add(dataSource);
            return new ShadowMediaPlayer.MediaInfo(24 * 3600 * 1000, 0);
        });
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        VitamioRadioService service = Robolectric.buildService(VitamioRadioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, VitamioRadioService.class),
                service.onBind(new Intent(app, VitamioRadioService.class)));
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Runs the main looper until the cards show. */
    public static RecyclerView cards(MainActivity activity) {
        RecyclerView list = activity.findViewById(R.id.BccRecyclerView);
        waitFor(() -> list.getChildCount() > 0 && MainActivity.mRadioService != null);
        return list;
    }

    /** Runs the main looper a frame at a time until the condition holds. */
    public static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 2000; i++) {
            frame();
            if (condition.getAsBoolean()) {
                return;
            }
        }
        fail("timed out");
    }

    /** Runs 100 frames: 1.6 s of the looper's clock, about half a second of real time. */
    public static void settle() {
        for (int i = 0; i < 100; i++) {
            frame();
        }
    }

    private static void frame() {
        idle(Duration.ofMillis(16));
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** The state of the newest player, and the stream it was given. */
    public static ShadowMediaPlayer.State playerState() {
        return shadowOf(players.get(players.size() - 1)).getState();
    }

    public static void assertOpened(String stream) {
        assertEquals(DataSource.toDataSource(stream), opened.get(opened.size() - 1));
    }

    public static void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }
}
