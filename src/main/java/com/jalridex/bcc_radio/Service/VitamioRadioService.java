/*
 * Bound service that plays a network radio stream with a Vitamio MediaPlayer and can hold a
 * foreground notification. Binding creates the internet helper and builds the notification;
 * unbinding releases the player, leaves the foreground and cancels pending reconnects. Callers
 * pick a station with setUnMute(name, url). When online, that stores the station, clears isMute,
 * releases any old player and creates a new one that prepares asynchronously, and onPrepared
 * starts playback only if still unmuted. Player creation and release both go through lock, and
 * isMute decides whether errors, completion and the reconnect timer restart the stream or release
 * it.
 */
package com.jalridex.bcc_radio.Service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.widget.RemoteViews;

import com.jalridex.bcc_radio.Http.BCCTool;
import com.jalridex.bcc_radio.MainActivity;
import com.jalridex.bcc_radio.R;
import com.jalridex.olislibrary_v3.image.ImageTool;
import com.jalridex.olislibrary_v3.tool.InternetTool;
import com.jalridex.olislibrary_v3.tool.JAVATool;

import io.vov.vitamio.MediaPlayer;
import io.vov.vitamio.Vitamio;

/**
 * 音樂串流核心服務
 */
public class VitamioRadioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnInfoListener,MediaPlayer.OnCompletionListener,MediaPlayer.OnBufferingUpdateListener {

    /**
     * 核心播放元件
     */
    private MediaPlayer mMediaPlayer;
    /**
     * 狀態列通知物件
     */
    private Notification mNotification = null;
    /**
     * 狀態列佈局
     */
    private RemoteViews mRemoteViews = null;
    /**
     * 同步鎖
     */
    private Object lock = new Object();
    /**
     * 靜音判斷
     */
    private boolean isMute = true;
    /**
     * 廣播名稱
     */
    private String name;
    /**
     * 廣播位置
     */
    private String radioUrl = "";
    /**
     * 網路功能
     */
    private InternetTool mInternetTool;
    /**
     * 服務繫結器
     * @see LocalBinder
     */
    private final IBinder mBinder = new LocalBinder();
    /**
     * 繫結Handler管理
     */
    private final Handler handler = new Handler();

    /**
     * 繫結服務
     */
    public class LocalBinder extends Binder {

        /**
         * 取得服務
         * @return Service：VitamioRadioService
         */
        public VitamioRadioService getService() {
            // Returns the running instance, so in-process clients call its public methods
            // directly.
            return VitamioRadioService.this;
        }

    }

    @Override
    public IBinder onBind(Intent arg0) {

        Vitamio.isInitialized(this);

        mInternetTool = new InternetTool(this);

        // The notification is built here, so showStatus has nothing to show before the first bind.
        initStatus();

        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        stop();

        hideStatus();

        // Without this, reconnectRun would keep re-posting itself after the player is released.
        handler.removeCallbacks(reconnectRun);

        return super.onUnbind(intent);
    }

    /**
     * 重連執行緒
     */
    private final Runnable reconnectRun = new Runnable() {
        @Override
        public void run() {
            // The tick restarts the stream only while unmuted, yet always re-posts itself, so the
            // cycle runs until onUnbind removes it. With reconnect_intervals at 30000 the stream
            // is reopened every 30 s.
            if(!isMute) setUnMute();
            reconnectRun();
        }
    };

    /**
     * Releases the player without touching isMute; setMute sets the flag first when silence is
     * wanted.
     */
    private void stop() {

        synchronized (lock) {
            if (mMediaPlayer != null) {
                mMediaPlayer.release();
                mMediaPlayer = null;
            }
        }


    }

    private void start() {

        // Offline calls leave any current player in place.
        if(mInternetTool.isInternetConnection()) {

            stop();

            RadioStart();

        }

    }

    private void RadioStart(){

        synchronized (lock) {

            try {

                // With an empty URL no player is created, and mMediaPlayer stays null after the
                // preceding stop.
                if(!JAVATool.isStringEmpty(radioUrl)) {
                    mMediaPlayer = new MediaPlayer(getApplicationContext());
                    // A partial wake lock keeps the CPU running for playback while the screen is
                    // off.
                    mMediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
                    //播放事件
                    mMediaPlayer.setOnPreparedListener(this);
                    //資訊事件
                    mMediaPlayer.setOnInfoListener(this);
                    //錯誤事件
                    mMediaPlayer.setOnErrorListener(this);
                    //播放完成事件
                    mMediaPlayer.setOnCompletionListener(this);
                    //串流更新
                    mMediaPlayer.setOnBufferingUpdateListener(this);
                    //來源路徑
                    mMediaPlayer.setDataSource(radioUrl);
                    //音量
                    mMediaPlayer.setVolume(1.0f, 1.0f);
                    // Returns at once; playback begins in onPrepared.
                    mMediaPlayer.prepareAsync();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }

    /**
     * 重新緩衝
     */
    public void rePlayRadio(){

        // Offline does nothing. Online, a muted service releases its player, and an unmuted one
        // restarts the stored station.
        if(mInternetTool.isInternetConnection()){

            if(isMute){
                setMute();
            }else{
                setUnMute(name,radioUrl);
            }
        }

    }

    public void setMute(){
        this.isMute = true;

        stop();

    }

    /**
     * Passing an empty URL keeps the stored station, which is how reconnect ticks restart the last
     * station.
     */
    public void setUnMute(){setUnMute("","");}

    public void setUnMute(String name,String radioUrl){

        // Only a non-empty URL replaces the station; the name is ignored otherwise.
        if(!"".equals(radioUrl)){
            this.name = name;
            this.radioUrl = radioUrl;
        }

        // When offline the station is still stored, but isMute is left unchanged and nothing
        // starts.
        if(mInternetTool.isInternetConnection()) {

            this.isMute = false;

            start();

        }

    }

    /**
     * 狀態列顯示
     */
    private void initStatus(){

        //通知佈局檔
        RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.status_layout);

        //通知bar事件
        Intent intent = new Intent(this, MainActivity.class);
        // Reorder-to-front with MAIN/LAUNCHER brings an existing MainActivity forward instead of
        // stacking a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);

        // From Android O a channel must exist; its id is the app name, matching the id given to
        // the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            if (notificationManager != null) {
                NotificationChannel notificationChannel = new NotificationChannel(getString(R.string.app_name), getString(R.string.app_name),
                        NotificationManager.IMPORTANCE_DEFAULT);
                notificationManager.createNotificationChannel(notificationChannel);
            }

            mNotification = new NotificationCompat.Builder(this, getString(R.string.app_name))
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setLargeIcon(ImageTool.Drawable2Bitmap(ResourcesCompat.getDrawable(getResources(), R.mipmap.ic_launcher, null)))
                    .setContentText(getString(R.string.app_name))
                    .setCustomContentView(remoteViews)
                    .build();
        } else {
            mNotification = new NotificationCompat.Builder(this, getString(R.string.app_name))
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setLargeIcon(ImageTool.Drawable2Bitmap(ResourcesCompat.getDrawable(getResources(), R.mipmap.ic_launcher, null)))
                    .setContentText(getString(R.string.app_name))
                    .setCustomContentView(remoteViews)
                    .build();
        }



        //通知屬性設定
        //用來設置在清除所有通知時, 是否也清除此通知
        mNotification.flags |= Notification.FLAG_NO_CLEAR;
        //不讓使用者能手動清除
        mNotification.flags |= Notification.FLAG_ONGOING_EVENT;
        mNotification.when = 0;
        //通知事件意圖綁定
        mNotification.contentIntent = pendingIntent;


    }

    /**
     * 狀態列顯示
     */
    public void showStatus(){

        // Id 1 is reused, so repeated calls update the same notification.
        if(mNotification!=null)
            startForeground(1,mNotification);

    }

    /**
     * 狀態列隱藏
     */
    public void hideStatus(){

        // Passing true removes the notification as well.
        stopForeground(true);

    }

    /**
     * 設定靜音狀態
     * @param mute boolean 靜音狀態
     */
    public void setIsMute(boolean mute){
        // Only flips the flag. The player is unaffected until the next onPrepared, error,
        // completion or reconnect tick reads it.
        this.isMute = mute;
    }

    /**
     * 取得靜音狀態
     * @return boolean
     */
    public boolean getIsMute(){
        return this.isMute;
    }

    @Override
    public void onPrepared( MediaPlayer mp) {

        synchronized (lock) {
            // Checked again because the player may have been released or muted while preparing.
            if (mMediaPlayer != null&&!isMute) {

                mMediaPlayer.start();

                // Reconnects are scheduled only when MainActivity gives a positive interval and
                // allows retries.
                if(MainActivity.reconnect_intervals>0&& MainActivity.allowRetry) {

                    reconnectRun();

                }

            }
        }

    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {

        // Restarts or releases according to isMute, then reports the station name through BCCTool.
        rePlayRadio();

        BCCTool.sendError(name);

        return false;
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {

        // For info code 704 an audio track is created and its handle passed back to the player;
        // other codes are ignored.
        if (mMediaPlayer != null && what == 704) { // 音訊初始化
            long audioTrack = mMediaPlayer.audioTrackInit();
            mMediaPlayer.audioInitedOk(audioTrack);
        }

        return false;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // The end of a live stream is reported and then handled like an error.
        BCCTool.sendError(name);
        rePlayRadio();
    }

    /**
     * 重新連線
     */
    private void reconnectRun(){

        // Removing first keeps at most one reconnect pending, so onPrepared after each restart
        // does not stack timers.
        handler.removeCallbacks(reconnectRun);
        handler.postDelayed(reconnectRun,MainActivity.reconnect_intervals);

    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {

    }
}
