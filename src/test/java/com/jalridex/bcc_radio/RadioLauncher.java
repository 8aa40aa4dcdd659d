/*
 * Runs the app once in the Robolectric host and prints what it shows, with no assertions of its
 * own. It serves a data file, launches MainActivity, walks through the cards, optionally taps one
 * and names the configured stream that was opened, then renders the window to a PNG. Native
 * graphics mode makes the screenshot come from real rendering.
 */
package com.jalridex.bcc_radio;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.util.DataSource;

import replacement.RadioApiServer;

/**
 * The app's start in its host: mvn test -Dtest=RadioLauncher [-Dradio.data=FILE] [-Dradio.tap=NAME]
 * serves FILE (default the sample in stubs/), launches MainActivity, prints each card, taps the
 * card NAME if given and prints the stream the service opened, and saves target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RadioLauncher {

    @Test
    public void launch() throws Exception {
        // The finally block stops the server even when the launch or a wait fails.
        RadioApiServer server = AppHost.server(System.getProperty("radio.data", "stubs/radio-data.json"));
        try {
            MainActivity activity = AppHost.launch().get();
            RecyclerView list = AppHost.cards(activity);
            String tap = System.getProperty("radio.tap");
            for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
                // Each row is scrolled into view and settled because findViewByPosition finds only
                // rows that are laid out.
                list.scrollToPosition(i);
                AppHost.settle();
                View card = list.getLayoutManager().findViewByPosition(i);
                String title = ((TextView) card.findViewById(R.id.Title)).getText().toString();
                System.out.println("card " + i + ": " + title + " | " + ((TextView) card.findViewById(R.id.Content)).getText());
                // A title is the name, two spaces and the time slot, so this matches a whole name.
                // With radio.tap unset, tap + "  " is "null  ", which no title is expected to
                // start with.
                if (title.startsWith(tap + "  ")) {
                    card.performClick();
                    AppHost.waitFor(() -> !AppHost.opened.isEmpty());
                    // The first opened data source is compared with both stream fields of every
                    // channel to print the one the service used.
                    for (JsonElement channel : server.data.getAsJsonObject("webapi/BCCRadioWebAPI/ChannelInfo2").getAsJsonArray("channelINF")) {
                        for (String stream : new String[]{"androidStream", "iosStream"}) {
                            JsonObject c = channel.getAsJsonObject();
                            if (c.has(stream) && DataSource.toDataSource(c.get(stream).getAsString()).equals(AppHost.opened.get(0))) {
                                System.out.println("tapped " + tap + ": the service opened " + c.get(stream).getAsString());
                            }
                        }
                    }
                }
            }
            // The list is scrolled back to the top before drawing, so the picture shows the first
            // cards.
            list.scrollToPosition(0);
            AppHost.settle();
            View screen = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screenshot: target/screen.png");
        } finally {
            server.stop();
        }
    }
}
