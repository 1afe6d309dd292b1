/*
 * Plays a media URL through LibVLC onto this TextureView. startPlayback records the URL and
 * options and calls initPlayer. initPlayer replaces any previous player, builds LibVLC, a
 * MediaPlayer and a Media, binds VLC's video output to this view's SurfaceTexture and starts a 250
 * ms polling loop. If the texture is not ready yet, onSurfaceTextureAvailable runs initPlayer once
 * it is. VLC's layout callback records the video size and rescales the texture so the picture
 * keeps its aspect ratio, centred. releasePlayer undoes initPlayer and is reached through
 * stopPlayback.
 */
package com.melmevia.android.haicambox.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.TextureView;
import android.view.View;
import android.widget.Toast;

import java.util.ArrayList;

import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

public class VlcPlayerView extends TextureView implements
        TextureView.SurfaceTextureListener,
        AudioManager.OnAudioFocusChangeListener {

    /**
     * Given to Uri.parse when useUri is true, otherwise given to Media as a plain string path.
     */
    String mediaUrl;

    private Context context;
    private Activity activity;
    private int viewWidth, viewHeight;
    private int visibleWidth, visibleHeight;
    private int sarNum, sarDen;

    private MediaPlayer mediaPlayer = null;
    /**
     * True until a play() in initPlayer or setPause; the polling loop reads nothing while it is
     * set.
     */
    private boolean paused = true;

    private boolean autoAspectRatio = true;
    private int videoHeight = 0;
    private int videoWidth = 0;
    /**
     * Delay between polling runs, rounded to whole milliseconds when posted.
     */
    private float updateIntervalMs = 250;
    /**
     * The no-argument Handler binds to the constructing thread's Looper, so the view must be built
     * on a thread that has one, normally the UI thread.
     */
    private Handler handler = new Handler();
    private Runnable updateRunnable = null;

    boolean useUri = true;
    boolean autoPlay = true;
    /**
     * Restored by setMute(false); used as-is if an unmute comes before any mute.
     */
    private int savedVolume = 200;

    /**
     * Set once initPlayer gets past the surface check; it keeps onSurfaceTextureAvailable from
     * building a second player.
     */
    boolean started = false;

    private View.OnLayoutChangeListener layoutChangeListener = new View.OnLayoutChangeListener() {
        public void onLayoutChange(View view, int left, int top, int right, int bottom,
                                   int oldLeft, int oldTop, int oldRight, int oldBottom) {
            // Zero-size layouts are ignored, so the last non-zero size is kept.
            if (view.getWidth() > 0 && view.getHeight() > 0) {
                viewWidth = view.getWidth();
                viewHeight = view.getHeight();
            }
        }
    };

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture texture) {
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
        // Covers the case where startPlayback ran before the surface existed and initPlayer
        // returned early.
        if(!started) {
            initPlayer(autoPlay, false);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
        // Returning true lets the system release the SurfaceTexture; nothing here releases it.
        return true;
    }

    public VlcPlayerView(Context ctx) {
        super(ctx);
        context = ctx;
        init();
    }

    public VlcPlayerView(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
        context = ctx;
        init();
    }

    public VlcPlayerView(Context ctx, AttributeSet attrs, int defStyleAttr) {
        super(ctx, attrs, defStyleAttr);
        context = ctx;
        init();
    }

    public VlcPlayerView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.context = context;
        init();
    }

    private LibVLC libVlc;
    private AudioManager audioManager;

    /**
     * Set only by an EncounteredError event and reset by startPlayback; the Stopped handler reads
     * it as "an error happened".
     */
    private boolean playing = false;
    private long startTime = 0;

    private MediaPlayer.EventListener mediaPlayerListener = new MediaPlayer.EventListener() {
        @Override
        public void onEvent(MediaPlayer.Event event) {
            mediaPlayer.isPlaying();
            long time = mediaPlayer.getTime();
            float pos = mediaPlayer.getPosition();
            long remaining = mediaPlayer.getLength();

            switch (event.type) {
                case MediaPlayer.Event.Stopped:
                    // Finishes the activity only if an error came first and the stop falls within
                    // 20 seconds of startPlayback: an error at 3 s then a stop at 5 s closes with
                    // a toast, while a stop at 25 s is ignored. activity is set only by
                    // startPlayback.
                    if(playing && System.currentTimeMillis()-startTime<20000) {
                        Toast.makeText(context, "Failed to connect the camera!", Toast.LENGTH_SHORT).show();
                        activity.finish();
                    }
                    break;
                case MediaPlayer.Event.EncounteredError:
                    playing = true;
                    break;
                default:
                    break;
            }
        }
    };
    private IVLCVout.OnNewVideoLayoutListener voutLayoutListener = new IVLCVout.OnNewVideoLayoutListener() {

        @Override
        public void onNewVideoLayout(IVLCVout vout, int width, int height, int visibleWidth, int visibleHeight, int sarNum, int sarDen) {
            // Ignores layouts where either width or height is zero.
            if(width * height == 0) return;

            // Saved so a later initPlayer can preset the window size and aspect ratio.
            videoWidth = width;
            videoHeight = height;
            VlcPlayerView.this.visibleWidth = visibleWidth;
            VlcPlayerView.this.visibleHeight = visibleHeight;
            VlcPlayerView.this.sarNum = sarNum;
            VlcPlayerView.this.sarDen = sarDen;

            // Uses the visible area, which can be smaller than width and height, to compute the
            // scale.
            applyVideoScale(visibleWidth, visibleHeight);
        }
    };
    /**
     * Empty, but registered in initPlayer and removed in releasePlayer as a pair.
     */
    IVLCVout.Callback voutCallback = new IVLCVout.Callback() {
        @Override
        public void onSurfacesCreated(IVLCVout ivlcVout) {
        }

        @Override
        public void onSurfacesDestroyed(IVLCVout ivlcVout) {
        }
    };
    private final Media.EventListener mediaListener = new Media.EventListener() {
        @Override
        public void onEvent(Media.Event event) {
            String logMsg;
            switch(event.type){
                case Media.Event.MetaChanged:
                    logMsg = "Media.Event.MetaChanged:  ="+event.getMetaId();
                    break;
                case Media.Event.ParsedChanged:
                    logMsg = "Media.Event.ParsedChanged  ="+event.getMetaId();
                    break;
                case Media.Event.StateChanged:
                    logMsg = "StateChanged   ="+event.getMetaId();
                    break;
                default:
                    logMsg = "Media.Event.type="+event.type+"   eventgetParsedStatus="+event.getParsedStatus();
            }
        }
    };

    // Scales the texture to fit the visible video area inside the view, centered
    private void applyVideoScale(int visibleWidth, int visibleHeight) {
        // Example: a 1000x800 view with a visible area of 1920x1080 gives va 0.5625. The fitted
        // height of 562 is under 800, so the width stays 1000, the image is scaled 1.0 by 0.7025
        // and it is moved down 119 px. If the fitted height would exceed the view, the height is
        // pinned instead and the width shrinks.
        int w = getWidth();
        int h = getHeight();
        double va = (double)visibleHeight/visibleWidth;
        int newW = w; int newH = (int)(w*va);
        if(h<=newH) {
            newW = (int)(h/va); newH = h;
        }
        int offset_x = (w-newW)/2;
        int offset_y = (h-newH)/2;
        Matrix mx = new Matrix();
        getTransform(mx);
        // setScale replaces the whole matrix, so the transform read by getTransform is discarded
        // and repeated calls do not compound.
        mx.setScale((float)newW/w, (float)newH/h);
        mx.postTranslate(offset_x, offset_y);
        setTransform(mx);
    }

    private void initPlayer(boolean autoPlay, boolean dummyPlayer) {
        // Tears down any previous player first, so at most one LibVLC instance belongs to this
        // view.
        releasePlayer();

        // Without a surface nothing is built and started stays false, so onSurfaceTextureAvailable
        // will retry.
        if(getSurfaceTexture()== null) return;

        started = true;

        try {
            ArrayList<String> options = new ArrayList<>();

            options.add("--vout=android-display");
            libVlc = new LibVLC(getContext(), options);

            mediaPlayer = new MediaPlayer(libVlc);
            mediaPlayer.setEventListener(mediaPlayerListener);
            final IVLCVout vlcVout = mediaPlayer.getVLCVout();
            // These sizes come from an earlier layout callback, so for the very first player they
            // are 0 and this step is skipped.
            if(videoWidth>0 && videoHeight>0) {
                vlcVout.setWindowSize(videoWidth, videoHeight);
                if(autoAspectRatio) {
                    mediaPlayer.setAspectRatio(videoWidth + ":" + videoHeight);
                }
            }

            // create the source
            Media media = null;
            if(useUri) {
                Uri uri = Uri.parse(mediaUrl);
                media = new Media(libVlc, uri);
            }else{
                media = new Media(libVlc, mediaUrl);
            }
            media.setEventListener(mediaListener);

            // Requests hardware decoding; the second true forces it.
            media.setHWDecoderEnabled(true, true);

            // put the source to the player
            mediaPlayer.setMedia(media);
            // The player keeps its own reference to the media.
            media.release();
            // A scale of 0 lets VLC fit the video to the window; applyVideoScale then corrects the
            // aspect ratio on the texture.
            mediaPlayer.setScale(0);

            // bind the view for video output to the player
            if (!vlcVout.areViewsAttached()) {
                vlcVout.addCallback(voutCallback);
                vlcVout.setVideoSurface(getSurfaceTexture());
                vlcVout.attachViews(voutLayoutListener);
            }

            // With dummyPlayer false, as in every shown call, the autoPlay field decides and the
            // parameter does not, so setPause(false) on a released player plays only if the field
            // is true.
            if(dummyPlayer) {
                if(autoPlay) {
                    mediaPlayer.play();
                }
            }else {
                if(this.autoPlay) {
                    paused = false;
                    mediaPlayer.play();
                }
            }

            startProgressUpdates();

        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    private void abandonAudioFocus() {
        // Clears keep-screen-on and gives up audio focus for this listener; audioManager is
        // non-null because every constructor runs init.
        setKeepScreenOn(false);
        audioManager.abandonAudioFocus(this);
    }

    private void releasePlayer() {
        // libVlc doubles as the released flag: it is non-null from the creation of LibVLC in
        // initPlayer until the end of this method.
        if (libVlc == null) {
            // already released
            return;
        }
        // Stops playback and detaches the output before releasing, so VLC no longer draws into the
        // surface when the player is freed.
        mediaPlayer.stop();
        final IVLCVout vlcVout = mediaPlayer.getVLCVout();
        vlcVout.removeCallback(voutCallback);
        vlcVout.detachViews();
        mediaPlayer.release();
        libVlc.release();
        libVlc = null;
        // Lets onSurfaceTextureAvailable build the next player if the surface is missing then.
        started = false;

        // Stops the polling loop, which would otherwise repost itself forever.
        if(updateRunnable!=null) {
            handler.removeCallbacks(updateRunnable);
        }
    }

    private void startProgressUpdates() {
        if (mediaPlayer != null) {
            updateRunnable = new Runnable() {
                @Override
                public void run() {
                    if (mediaPlayer != null && !paused) {
                        boolean playing = mediaPlayer.isPlaying();
                        long time = mediaPlayer.getTime();
                        float pos = mediaPlayer.getPosition();
                        long remaining = mediaPlayer.getLength();
                    }
                    // Reposts every time, even while paused or with no player, so only
                    // releasePlayer's removeCallbacks ends the loop.
                    handler.postDelayed(updateRunnable, Math.round(updateIntervalMs));
                }
            };
            // The first run is posted with no delay.
            handler.postDelayed(updateRunnable, 0);
        }
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
    }

    /**
     *****************************
     ** Public API
     *****************************
     */

    public void init() {
        // Already initialized
        if(audioManager != null) return;

        audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);

        // Registering as the texture listener is what lets onSurfaceTextureAvailable start a
        // deferred player.
        setSurfaceTextureListener(this);
        addOnLayoutChangeListener(layoutChangeListener);
    }

    public void startPlayback(Activity activity, final String uri, boolean useUriApi, boolean autoPlay) {
        this.activity = activity;
        // Resets the error flag and the 20-second window that the Stopped handler uses.
        playing = false;
        startTime = System.currentTimeMillis();
        mediaUrl = uri;
        useUri = useUriApi;
        this.autoPlay = autoPlay;
        // Builds the player now if the surface exists; otherwise onSurfaceTextureAvailable does it
        // later.
        initPlayer(autoPlay, false);
    }

    public void stopPlayback() {
        // Gives up focus first, then frees the native player; on a second call releasePlayer finds
        // nothing to release and returns.
        abandonAudioFocus();
        releasePlayer();
    }

    public void setAutoAspectRatio(boolean autoAspectRatio) {
        // Takes effect only at the next initPlayer, and only when a video size is already known.
        this.autoAspectRatio = autoAspectRatio;
    }

    public void setMute(boolean mute) {
        if(mediaPlayer!=null) {
            if(mute) {
                // Muting twice in a row saves 0, so the later unmute restores volume 0.
                savedVolume = mediaPlayer.getVolume();
                mediaPlayer.setVolume(0);
            }else{
                mediaPlayer.setVolume(savedVolume);
            }
        }
    }

    public void setPause(boolean pause) {
        if(mediaPlayer!= null) {
            if(pause) {
                paused = true;
                mediaPlayer.pause();
            }else{
                paused = false;
                mediaPlayer.play();
            }
        }else{
            // With no player, builds a new one, and the autoPlay field in initPlayer decides
            // whether it plays.
            initPlayer(!pause, false);
        }
    }

    public void setVolume(int volume) {
        // Ignored when no player exists; the value is not kept for the next player.
        if(mediaPlayer!=null){
            mediaPlayer.setVolume(volume);
        }
    }
}
