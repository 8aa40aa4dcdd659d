/*
 * Shows the list of radio channels and drives a bound playback service. Start-up runs as a chain
 * of async requests: the ad list, then the basic settings, then the channel list. After that, a
 * handler refetches the channels every three minutes. Each channel response either stops at an
 * update prompt or rebuilds the list, restores the playing flag by channel name and binds the
 * service when needed. Playback state is shared through static fields (service reference, mute
 * flag, retry setting, reconnect interval) that the audio-focus callbacks and list clicks read and
 * write.
 */
package com.jalridex.bcc_radio;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.view.View;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.jalridex.bcc_radio.Adapter.BccRecyclerAdapter;
import com.jalridex.bcc_radio.Http.BCCTool;
import com.jalridex.bcc_radio.Model.Radio;
import com.jalridex.bcc_radio.Service.VitamioRadioService;
import com.jalridex.olislibrary_v3.image.ImageTool;
import com.jalridex.olislibrary_v3.json.JsonTool;
import com.jalridex.olislibrary_v3.tool.JAVATool;
import com.jalridex.olislibrary_v3.tool.JJLog;
import com.jalridex.olislibrary_v3.tool.OlisNumber;
import com.jalridex.olislibrary_v3.view.RecyclerView.OlisLayoutManager;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    /**
     * Channel endpoint, fetched at start-up and on every refresh.
     */
    private final String OnlyAPI = "http://radio-api.example/webapi/BCCRadioWebAPI/ChannelInfo2";
    private final Handler handler = new Handler();
    /**
     * Fetches the channels, then reposts itself 180000 ms (3 × 60 × 1000) later, so once started
     * it runs until onDestroy removes it.
     */
    private final Runnable refreshRun = new Runnable() {
        @Override
        public void run() {
            getDataFromApi();
            handler.postDelayed(refreshRun, 3 * 60 * 1000);
        }
    };

    /**
     * Set by a list click and cleared when the playing row is clicked again; nowPlayName lets a
     * refresh, which builds new Radio objects, mark the same channel as playing again.
     */
    private String nowPlayStream;
    private String nowPlayName;

    @BindView(R.id.Root)
    View mRoot;
    @BindView(R.id.BccRecyclerView)
    RecyclerView mBccRecyclerView;
    /**
     * Static so other code can reach the service; it stays null until onServiceConnected runs, and
     * every use here checks for null first.
     */
    public static VitamioRadioService mRadioService;
    /**
     * Holds the result of bindService, so onDestroy unbinds only when binding succeeded.
     */
    private boolean isBound;

    /**
     * Reconnect interval in milliseconds, taken from each channel response.
     */
    public static int reconnect_intervals;
    /**
     * Read from the basic settings; it stays false if that request fails or the key is missing.
     */
    public static boolean allowRetry;
    /**
     * The user's own mute choice, true until a channel is played; focus loss mutes the service
     * without changing it, so focus gain can bring the sound back.
     */
    public static boolean isMute = true;

    private ServiceConnection ServiceConn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // onServiceDisconnected leaves this reference as it is.
            mRadioService = ((VitamioRadioService.LocalBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    /**
     * Filled from the ad response and searched by isImageAD.
     */
    public static final ArrayList<Advertisement> advertisementArrayList = new ArrayList<>();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        init();
        initLayout();

        // The start-up chain hangs off this response: code 500, or a failed request, leads to
        // getBasic, which starts the first channel fetch and the refresh loop.
        JsonTool.Get("http://radio-api.example/Advertisement/list?app=2", new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                try {

                    JSONObject jsonObject = new JSONObject(new String(responseBody));

                    // A response that arrives after the activity started finishing is dropped, and
                    // the chain stops there.
                    if (!isFinishing()) {

                        if (jsonObject.optInt("code") == 500) {

                            JSONArray jsonArray = jsonObject.optJSONArray("advertisementList");
                            if (jsonArray != null) {

                                // Cleared before refilling so a second onCreate does not duplicate
                                // entries; left unchanged when the response has no list.
                                advertisementArrayList.clear();
                                int size = jsonArray.length();
                                for (int i = 0; i < size; i++) {
                                    // Each entry is read back as a string and mapped onto
                                    // Advertisement's fields by name.
                                    advertisementArrayList.add(new Gson().fromJson(jsonArray.optString(i), Advertisement.class));
                                }
                            }


                            getBasic();
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Without the ads the chain goes on, so the channels still load.
                getBasic();
            }
        });
    }

    /**
     * Returns the first ad, in list order, whose location occurs anywhere in s, or null if none
     * matches; for example "home_top_banner" matches an ad with location "top_banner".
     */
    public static Advertisement isImageAD(String s) {

        for (Advertisement advertisement : advertisementArrayList) {
            if (s.contains(advertisement.location)) {
                return advertisement;
            }
        }
        return null;
    }

    private void getBasic() {

        JsonTool.Get("http://radio-api.example/Basic?app=2", new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                try {

                    JSONObject jsonObject = new JSONObject(new String(responseBody));

                    if (!isFinishing()) {

                        if (jsonObject.optInt("code") == 500) {

                            allowRetry = jsonObject.optBoolean("allowRetry");

                            getDataFromApi();
                            // The refresh loop is started only by this request; refreshRun keeps
                            // rescheduling itself afterwards.
                            handler.postDelayed(refreshRun, 3 * 60 * 1000);
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Without the settings the channels load with the defaults, and the refresh loop
                // starts.
                getDataFromApi();
                handler.postDelayed(refreshRun, 3 * 60 * 1000);
            }
        });
    }

    @Override
    protected void onResume() {

        super.onResume();
        // Service calls wait for the connection, so before it is made, resume and pause do nothing
        // extra.
        if (mRadioService != null) {
            mRadioService.hideStatus();
        }
    }

    @Override
    protected void onPause() {

        super.onPause();
        if (mRadioService != null) {
            mRadioService.showStatus();
        }
    }

    @Override
    protected void onDestroy() {

        // Stops the refresh loop so no fetch runs after the activity is gone.
        handler.removeCallbacks(refreshRun);
        if (isBound) {
            // Unbinds once bindService was called, even before the connection was delivered; the
            // static reference is cleared before unbinding.
            mRadioService = null;
            unbindService(ServiceConn);
        }
        // Releases the focus requested in init.
        OlisAudioFocusTool.abandonAudioFocus(this);
        super.onDestroy();
    }

    private void init() {

        OlisNumber.init(this, 375.0F, 667.0F);
        ImageTool.init(this);
        JJLog.setIsLog(false);
        BCCTool.initial(this, "YOUR_APP_KEY", "YOUR_APP_SECRET");

        // Both focus callbacks act only once the service is connected.
        OlisAudioFocusTool.requestAudioFocus(this, new OlisAudioFocusTool.OnAudioFocusChangeListener() {

            @Override
            public void onAudioFocusGain() {

                if (mRadioService != null) {
                    // Sound comes back only if the user had a channel playing, not if they had
                    // stopped it.
                    if (!isMute) {
                        mRadioService.setUnMute();
                    }
                }
            }

            @Override
            public void onAudioFocusLoss() {

                if (mRadioService != null) {
                    mRadioService.setMute();
                }
            }
        });
    }

    private void initLayout() {

        //init Activity
        ButterKnife.bind(this);
        // Runs after ButterKnife.bind, which fills mRoot and mBccRecyclerView; both are null
        // before it.
        JAVATool.initViewGroupFromXML(mRoot);
        // Change animations are turned off on the next line so notifyItemChanged after a click
        // redraws the row without a cross-fade.
        mBccRecyclerView.setLayoutManager(new OlisLayoutManager(this));
        ((SimpleItemAnimator) mBccRecyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
    }

    /**
     * Fetches the channel JSON; a failed request is ignored, so the list keeps its last data until
     * the next three-minute refresh.
     */
    private synchronized void getDataFromApi() {

        JsonTool.Get(OnlyAPI, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // Qualified with MainActivity.this because the handler's own onSuccess methods
                // hide the outer one by name.
                MainActivity.this.onSuccess(new String(responseBody));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            }
        });
    }

    /**
     * Compares dotted version names part by part as numbers, so 1.10 is above 1.9 and a missing
     * part counts as 0. A name that isn't such a version, or is missing, is not newer.
     */
    private static boolean isNewerVersion(String latest, String current) {
        try {
            String[] l = latest.split("\\."), c = current.split("\\.");
            // Example: "2.0.1" against "2.0" gives 2-2=0, 0-0=0, then 1-0=1, so true; equal
            // versions run out the loop and return false.
            for (int i = 0; i < Math.max(l.length, c.length); i++) {
                int diff = (i < l.length ? Integer.parseInt(l[i]) : 0) - (i < c.length ? Integer.parseInt(c[i]) : 0);
                if (diff != 0) {
                    return diff > 0;
                }
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Handles one channel response: it reads the reconnect interval, may stop at the update
     * prompt, and otherwise rebuilds the list and keeps playback in step.
     */
    private void onSuccess(String s) {

        try {

            if (!isFinishing()) {

                Gson gson = new Gson();
                ArrayList<Radio> mRadios = new ArrayList<>();

                JSONObject jsonObject = new JSONObject(s);
                // Minutes become milliseconds, so 2 turns into 120000; zero or negative values
                // stay as read, and a missing key gives 0.
                reconnect_intervals = jsonObject.optInt("reconnect_intervals", 0);
                if (reconnect_intervals > 0) {
                    reconnect_intervals = reconnect_intervals * 1000 * 60;
                }

                //檢查是否需要更新
                if (isNewerVersion(jsonObject.optString("radio_android_version"), JAVATool.getVersionName(this))) {

                    // Version names compare part by part, so 1.2 against 1.3 shows this
                    // non-cancelable prompt; confirming opens the store and finishes.
                    new AlertDialog.Builder(this)
                            .setTitle("提醒")
                            .setMessage("發現新版本，立即前往更新！")
                            .setPositiveButton("確定", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                    JAVATool.intentToMarket(MainActivity.this);
                                    finish();
                                }
                            })
                            .setCancelable(false)
                            .show();

                    // Returning here leaves the list and the service binding untouched for this
                    // response.
                    return;
                }

                JSONArray jsonArray = jsonObject.optJSONArray("channelINF");

                for (int i = 0; i < jsonArray.length(); i++) {

                    // Each channel object is turned back into a string and mapped onto Radio, so
                    // every refresh builds a list of new objects.
                    Radio radio = gson.fromJson(String.valueOf(jsonArray.optJSONObject(i)), Radio.class);
                    mRadios.add(radio);
                }

                Radio playRadio = null;
                // Only the first channel whose name matches nowPlayName is marked; with nothing
                // playing, nowPlayName is null and no name matches.
                for (Radio r : mRadios) {
                    if (r.name.equals(nowPlayName)) {
                        r.isPlay = true;
                        playRadio = r;
                        break;
                    }
                }

                // The adapter and its click listener are created on the first response only; later
                // responses just hand over the new list.
                if (mBccRecyclerView.getAdapter() != null) {
                    ((BccRecyclerAdapter) mBccRecyclerView.getAdapter()).updateData(mRadios);
                } else {
                    mBccRecyclerView.setAdapter(new BccRecyclerAdapter(MainActivity.this, mRadios, new BccRecyclerAdapter.OnItemClickListener() {

                        @Override
                        public synchronized void OnItemClick(Radio radio, int pos) {

                            // Clicks do nothing until the service is connected.
                            if (mRadioService != null) {

                                // Clicking the playing row stops it by muting; clicking any other
                                // row makes it the current channel and sends its name and stream
                                // to the service.
                                if (radio.isPlay) {
                                    nowPlayStream = null;
                                    nowPlayName = null;
                                    radio.isPlay = false;
                                    isMute = true;
                                    mRadioService.setMute();
                                } else {
                                    nowPlayStream = radio.getStream();
                                    nowPlayName = radio.name;
                                    radio.isPlay = true;
                                    isMute = false;
                                    mRadioService.setUnMute(radio.name, nowPlayStream);
                                }

                                // Only the clicked row is redrawn.
                                mBccRecyclerView.getAdapter().notifyItemChanged(pos);
                            }
                        }
                    }));
                }


                if (mRadioService != null) {
                    // With allowRetry, each refresh re-sends the playing channel's stream to the
                    // service, unless the service was muted because audio focus was lost.
                    if (playRadio != null && allowRetry && !mRadioService.getIsMute()) {
                        mRadioService.setUnMute(playRadio.name, playRadio.getStream());
                    }
                } else {

                    // Binds while the service reference is still null; BIND_AUTO_CREATE creates
                    // the service if needed, and the reference arrives later in
                    // onServiceConnected.
                    isBound = bindService(new Intent(this, VitamioRadioService.class), ServiceConn, Context.BIND_AUTO_CREATE);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
