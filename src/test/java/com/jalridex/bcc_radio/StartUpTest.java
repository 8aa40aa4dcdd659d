/*
 * Tests what MainActivity does on start against RadioApiServer: the chain of requests that leads
 * to the channel cards and the service binding, the update prompt, the ad slots, tolerance of
 * failed side requests, and dropping a cover that loads after its holder was bound again. Tests
 * edit api.server.data before launch because the app reads it while starting. The looper then runs
 * until the expected view state appears.
 */
package com.jalridex.bcc_radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.jalridex.bcc_radio.Adapter.BccRecyclerAdapter;
import com.jalridex.bcc_radio.Model.Radio;
import com.jalridex.olislibrary_v3.view.RecyclerView.OlisLayoutManager;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartUpTest {

    @Rule
    public final AppHost.Api api = new AppHost.Api();


    private static String text(View card, int id) {
        return ((TextView) card.findViewById(id)).getText().toString();
    }

    @Test
    public void startUpShowsOneCardPerChannelAndBindsTheService() {
        RecyclerView list = AppHost.cards(AppHost.launch().get());
        assertTrue(list.getLayoutManager() instanceof OlisLayoutManager);
        // The sample data's three channels give three cards.
        assertEquals(3, list.getAdapter().getItemCount());
        // Title is the channel name and time slot, and content is the host and program, each pair
        // joined by two spaces.
        assertEquals("News 1  07:00-09:00", text(list.getChildAt(0), R.id.Title));
        assertEquals("Amy  Morning News", text(list.getChildAt(0), R.id.Content));
        assertEquals("Music 2  09:00-12:00", text(list.getChildAt(1), R.id.Title));
        assertNotNull(MainActivity.mRadioService);
    }

    @Test
    public void aReplyWhoseCodeIsNot500StopsTheChain() {
        // The chain goes on only when Basic's reply carries code 500. Any other code ends start-up
        // before the list gets an adapter or the service is bound.
        api.server.data.getAsJsonObject("Basic").addProperty("code", 200);
        MainActivity activity = AppHost.launch().get();
        // Nothing shows up to wait for, so a fixed settle gives the chain time to stop.
        AppHost.settle();
        assertNull(((RecyclerView) activity.findViewById(R.id.BccRecyclerView)).getAdapter());
        assertNull(MainActivity.mRadioService);
    }

    @Test
    public void aNewerVersionAsksToUpdateAndOpensTheStore() {
        // Announcing version 1.0.1 brings up an update dialog that cannot be cancelled.
        api.server.data.getAsJsonObject("webapi/BCCRadioWebAPI/ChannelInfo2").addProperty("radio_android_version", "1.0.1");
        MainActivity activity = AppHost.launch().get();
        AppHost.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertFalse(shadowOf(dialog).isCancelable());
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.settle();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=com.jalridex.bcc_radio", store.getDataString());
        assertTrue(activity.isFinishing());
        assertNull(((RecyclerView) activity.findViewById(R.id.BccRecyclerView)).getAdapter());
    }

    @Test
    public void adSlotsSitAtPositionOneAndLastTheImageAdOpensItsUrl() {
        MainActivity activity = AppHost.launch().get();
        RecyclerView list = AppHost.cards(activity);
        AppHost.settle();
        ViewGroup first = list.getChildAt(0).findViewById(R.id.ADContent);
        ViewGroup second = list.getChildAt(1).findViewById(R.id.ADContent);
        // The first card's ad slot is hidden and empty, and the second card holds a banner view.
        assertEquals(View.GONE, first.getVisibility());
        assertEquals(0, first.getChildCount());
        assertEquals(View.VISIBLE, second.getVisibility());
        assertTrue(second.getChildAt(0) instanceof PublisherAdView);

        // The last row starts off screen, so it is scrolled in and laid out before the lookup.
        list.scrollToPosition(2);
        AppHost.settle();
        ViewGroup last = list.getLayoutManager().findViewByPosition(2).findViewById(R.id.ADContent);
        assertEquals(View.VISIBLE, last.getVisibility());
        assertEquals(1, last.getChildCount());
        assertTrue(last.getChildAt(0) instanceof ImageView);
        // The image ad opens its configured link through a view intent.
        last.getChildAt(0).performClick();
        Intent ad = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, ad.getAction());
        assertEquals("http://radio-api.example/ad", ad.getDataString());
    }

    @Test
    public void failedAdAndSettingsRequestsAndAMissingVersionStillShowTheCards() {
        // The cards still load and no dialog appears when the version is missing and the ad list
        // and Basic requests fail.
        api.server.data.getAsJsonObject("webapi/BCCRadioWebAPI/ChannelInfo2").remove("radio_android_version");
        api.server.data.remove("Advertisement/list");
        api.server.data.remove("Basic");
        RecyclerView list = AppHost.cards(AppHost.launch().get());
        assertEquals(3, list.getAdapter().getItemCount());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void aCoverThatLoadsAfterItsHolderWasBoundAgainIsDropped() throws Exception {
        MainActivity activity = AppHost.launch().get();
        RecyclerView list = AppHost.cards(activity);
        // The list's own load of the music cover is done first.
        AppHost.waitFor(() -> ((ImageView) list.getChildAt(1).findViewById(R.id.Image)).getDrawable() != null);
        AtomicBoolean served = new AtomicBoolean();
        // This local server answers after a second, so the first image load ends after the holder
        // was bound again.
        HttpServer slow = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        slow.createContext("/", exchange -> {
            byte[] png = Files.readAllBytes(Paths.get("stubs/images/ad.png"));
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            exchange.sendResponseHeaders(200, png.length);
            exchange.getResponseBody().write(png);
            exchange.close();
            served.set(true);
        });
        slow.start();
        Radio late = new Radio();
        late.imagefile = "http://localhost:" + slow.getAddress().getPort() + "/ad.png";
        Radio now = new Radio();
        now.imagefile = "http://radio-api.example/images/music.png";
        // A separate adapter and holder are bound to the slow image and then at once to the music
        // cover, so the slow reply arrives for a binding that is no longer current.
        BccRecyclerAdapter adapter = new BccRecyclerAdapter(activity, new ArrayList<>(Arrays.asList(late, now)), null);
        BccRecyclerAdapter.ViewHolder holder = adapter.onCreateViewHolder(list, 0);
        adapter.onBindViewHolder(holder, 0);
        adapter.onBindViewHolder(holder, 1);
        AppHost.waitFor(served::get);
        // Once the slow reply has been served, one more second and a settle give its delivery time
        // to reach the view.
        Thread.sleep(1000);
        AppHost.settle();
        ImageView image = holder.itemView.findViewById(R.id.Image);
        // The test expects the music cover, 160 px wide. The late image must not have replaced it.
        assertEquals(160, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        slow.stop(0);
    }
}
