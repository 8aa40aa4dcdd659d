/*
 * Tests playback end to end. MainActivity is launched against RadioApiServer, cards are tapped,
 * and focus, connectivity and player events are fed in by hand, while AppHost records the streams
 * opened and the MediaPlayers created. A replayed stream shows up as one more player plus a
 * matching last opened source, so tests compare player counts before and after an event to tell a
 * replay from no replay.
 */
package com.jalridex.bcc_radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.jalridex.bcc_radio.Service.VitamioRadioService;

import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class PlayTest {

    /**
     * The stream the first card, News 1, is expected to open.
     */
    private static final String NEWS = "rtmp://radio-api.example/live/news";

    @Rule
    public final AppHost.Api api = new AppHost.Api();
    private ActivityController<MainActivity> controller;
    private RecyclerView list;


    private void start() {
        controller = AppHost.launch();
        list = AppHost.cards(controller.get());
    }

    /**
     * The server's live ChannelInfo2 reply. Edits to it appear in the app's next list refresh.
     */
    private JsonObject channels() {
        return api.server.data.getAsJsonObject("webapi/BCCRadioWebAPI/ChannelInfo2");
    }

    private View card(int position) {
        AppHost.settle();
        // findViewByPosition returns null for rows that are not laid out, so the looper is settled
        // first.
        return list.getLayoutManager().findViewByPosition(position);
    }

    private void playNews() {
        card(0).performClick();
        // Playback starts asynchronously through the bound service, so the looper runs until the
        // newest player reaches STARTED.
        AppHost.waitFor(() -> AppHost.playerState() == State.STARTED);
        AppHost.assertOpened(NEWS);
    }

    /** The playing look: status text, mask hidden and visualizer running, all or none. */
    private static boolean looksPlaying(View card) {
        View bar = ((ViewGroup) card.findViewById(R.id.VisualizerView)).getChildAt(0);
        // The status text sets the expected state. A mask or animator in the other state fails the
        // test instead of returning false.
        boolean playing = "播放中".equals(((TextView) card.findViewById(R.id.Status)).getText().toString());
        assertEquals(playing, card.findViewById(R.id.Mask).getAlpha() == 0);
        // The bar keeps its animator in its tag, and a missing tag counts as not running.
        assertEquals(playing, bar.getTag() != null && ((ValueAnimator) bar.getTag()).isRunning());
        return playing;
    }

    @Test
    public void tappingACardPlaysItsStreamTappingAgainMutesAnotherSwitches() {
        start();
        playNews();
        assertTrue(looksPlaying(card(0)));

        card(0).performClick();
        // A second tap on the playing card stops the player, which shows as END.
        assertEquals(State.END, AppHost.playerState());
        assertFalse(looksPlaying(card(0)));

        // Tapping card 0 and then card 1 has to leave the music stream playing and card 0 looking
        // stopped.
        card(0).performClick();
        card(1).performClick();
        AppHost.waitFor(() -> AppHost.playerState() == State.STARTED);
        AppHost.assertOpened("http://radio-api.example/live/music.m3u8");
        assertTrue(looksPlaying(card(1)));
        assertFalse(looksPlaying(card(0)));

        // Closing the screen while it plays ends the bars' animation.
        View bar = ((ViewGroup) card(1).findViewById(R.id.VisualizerView)).getChildAt(0);
        controller.pause().stop().destroy();
        AppHost.settle();
        // The animator was read from the bar before destroy and stays reachable, so its state can
        // be checked afterwards.
        assertFalse(((ValueAnimator) bar.getTag()).isRunning());
    }

    @Test
    public void theListRefreshesEveryThreeMinutesKeepingThePlayingCard() {
        start();
        playNews();
        // Players are counted before the refresh to show that the refresh replays the stream
        // exactly once.
        int players = AppHost.players.size();
        channels().getAsJsonArray("channelINF").get(0).getAsJsonObject().addProperty("program", "Late News");
        // Three minutes of looper time trigger the periodic refresh, which fetches the edited
        // program.
        AppHost.idle(Duration.ofMinutes(3));
        // Content is the host and the program joined by two spaces.
        AppHost.waitFor(() -> "Amy  Late News".equals(((TextView) card(0).findViewById(R.id.Content)).getText().toString()));
        assertTrue(looksPlaying(card(0)));
        // allowRetry: the stream went to the service again.
        assertEquals(players + 1, AppHost.players.size());
        AppHost.assertOpened(NEWS);
    }

    @Test
    public void leavingTheScreenShowsTheStatusNotificationComingBackHidesIt() {
        start();
        controller.pause();
        VitamioRadioService service = MainActivity.mRadioService;
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(R.layout.status_layout, notification.contentView.getLayoutId());
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
        controller.resume();
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void losingAudioFocusMutesAndRegainingItPlaysOnlyWhatTheUserPlayed() {
        start();
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        // The listener the app registered, taken from the shadow so focus changes can be fed to it
        // directly.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;
        playNews();
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertEquals(State.END, AppHost.playerState());
        // A refresh while focus is lost keeps the sound off.
        int players = AppHost.players.size();
        channels().getAsJsonArray("channelINF").get(0).getAsJsonObject().addProperty("program", "Late News");
        AppHost.idle(Duration.ofMinutes(3));
        AppHost.waitFor(() -> "Amy  Late News".equals(((TextView) card(0).findViewById(R.id.Content)).getText().toString()));
        assertEquals(players, AppHost.players.size());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        AppHost.waitFor(() -> AppHost.playerState() == State.STARTED);
        AppHost.assertOpened(NEWS);

        // The user mutes here, so the loss and gain that follow must create no player.
        card(0).performClick();
        players = AppHost.players.size();
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(players, AppHost.players.size());

        controller.destroy();
        // Destroying the activity hands back the same listener it registered.
        assertEquals(focus, shadowOf(audio).getLastAbandonedAudioFocusListener());
    }

    @Test
    public void networkChangesMuteWhenGoneAndResumeOnWifiUnlessMuted() {
        start();
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        playNews();

        // The loss is signalled by having no active network plus a connectivity broadcast, and
        // settle lets the receiver run.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppHost.settle();
        assertEquals(State.END, AppHost.playerState());

        int players = AppHost.players.size();
        shadowOf(connectivity).setActiveNetworkInfo(wifi);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppHost.waitFor(() -> AppHost.playerState() == State.STARTED);
        // Exactly one new player: Wi-Fi reopens the stream once.
        assertEquals(players + 1, AppHost.players.size());
        AppHost.assertOpened(NEWS);

        // After a mute, a further broadcast on Wi-Fi must leave the player ended.
        card(0).performClick();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppHost.settle();
        assertEquals(State.END, AppHost.playerState());
    }

    @Test
    public void playerErrorsReopenTheStreamAndReportOnceAndRetryReconnectsOnTheInterval() {
        // Set before launch so the first fetch already carries an interval of 1, which the
        // one-minute advance below is expected to reach.
        channels().addProperty("reconnect_intervals", 1);
        start();
        playNews();

        // Firing the error listener with codes 1 and 0 acts like a failing stream.
        shadowOf(AppHost.players.get(AppHost.players.size() - 1)).invokeErrorListener(1, 0);
        AppHost.waitFor(() -> AppHost.playerState() == State.STARTED && api.server.deviceRequests.stream().anyMatch(r -> r.startsWith("Log/Error")));
        AppHost.assertOpened(NEWS);
        int players = AppHost.players.size();

        // The stream ending is also treated as a failure and opens a new player.
        shadowOf(AppHost.players.get(players - 1)).invokeCompletionListener();
        AppHost.waitFor(() -> AppHost.players.size() == players + 1 && AppHost.playerState() == State.STARTED);

        // One minute of looper time reaches the reconnect interval and reopens the stream again.
        AppHost.idle(Duration.ofMinutes(1));
        AppHost.waitFor(() -> AppHost.players.size() == players + 2 && AppHost.playerState() == State.STARTED);
        AppHost.assertOpened(NEWS);

        // The three failures together produce a single report, and it names News 1.
        assertEquals(1, api.server.deviceRequests.stream().filter(r -> r.startsWith("Log/Error")).count());
        assertTrue(api.server.deviceRequests.stream().anyMatch(r -> r.startsWith("Log/Error") && r.contains("_media=News 1")));
    }
}
