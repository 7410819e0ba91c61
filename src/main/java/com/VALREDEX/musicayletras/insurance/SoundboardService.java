/*
 * Plays soundboard clips through the shared AudioService machinery. It answers the base class
 * hooks with fixed action strings, a transient audio focus policy that lets the previous holder
 * duck, and empty status callbacks. Start commands are routed by intent action to play, pause,
 * skip, stop, rewind or URL handlers. Audio focus uses an AudioFocusRequest on API 26 and above
 * and a plain focus-gain constant below that, with focusState recording whether focus is held so
 * that request and abandon each act only once. Pressing play while a clip is already playing
 * restarts it from the beginning.
 */
package com.VALREDEX.musicayletras.insurance;

import android.content.Intent;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {
    /**
     * This service ignores status, source and lifecycle notifications.
     */
    @Override
    protected final void onStatusUpdate(String status, long elapsed) {
    }

    @Override
    protected final void onSourceChanged(String source) {
    }

    @Override
    protected final void onPlaybackPaused() {
    }

    @Override
    protected final void onPlaybackStopped() {
    }

    @Override
    protected final void onPlaybackResumed() {
    }

    @Override
    protected final void onPlayerReleased() {
    }

    /**
     * Built lazily on first use and then reused, so the same request object is passed when focus
     * is requested and when it is abandoned.
     */
    protected AudioFocusRequest audioFocusRequest = null;

    @Override
    final int getPlaybackType() {
        return 1;
    }

    @Override
    final int getSourceType() {
        return 2;
    }

    @Override
    public final String getPlayAction() {
        // Each action is the soundboard prefix plus a verb, and onStartCommand compares incoming
        // actions against these values.
        return "com.VALREDEX.musicayletras.insurance.soundboard.action." + "PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "com.VALREDEX.musicayletras.insurance.soundboard.action." + "PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "com.VALREDEX.musicayletras.insurance.soundboard.action." + "STOP";
    }

    @Override
    public final String getSkipAction() {
        return "com.VALREDEX.musicayletras.insurance.soundboard.action." + "SKIP";
    }

    @Override
    public final String getRewindAction() {
        return "com.VALREDEX.musicayletras.insurance.soundboard.action." + "REWIND";
    }

    @Override
    final void handlePlayIntent(Intent intent) {
        // A second play while a clip is playing seeks to 0 before the base handling runs, so the
        // same clip starts over instead of continuing.
        if (this.playbackState == AudioService.PlaybackState.Playing && this.player != null && this.player.supports(PlayerControl.Capability.SEEK_TO)) //If sound is already playing, rewind to beginning.
        {
            this.player.seekTo(0);
        }
        super.handlePlayIntent(intent);
    }

    @Override
    final AudioFocusRequest getAudioFocusRequest() {
        if (audioFocusRequest == null) {
            // Asks for transient focus during which the previous holder may keep playing at lower
            // volume. setWillPauseWhenDucked(true) makes the system call the listener instead of
            // lowering this app's volume itself.
            audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                    .setAudioAttributes(getAudioAttributes())
                    .setAcceptsDelayedFocusGain(true)
                    .setWillPauseWhenDucked(true).
                            setOnAudioFocusChangeListener(focusListener).build();
        }
        return audioFocusRequest;
    }

    @Override
    final void requestAudioFocus() {
        // AudioFocusRequest exists only from API 26, so older versions request focus with the
        // duration hint alone.
        if (Build.VERSION.SDK_INT < 26) {
            // Skipped when focus is already held or no listener exists, and focusState changes
            // only if the request is granted.
            if (focusState != AudioService.FocusState.Focused && focusListener != null && focusListener.requestFocus(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)) {
                focusState = AudioService.FocusState.Focused;
            }
        } else if (focusState != AudioService.FocusState.Focused && focusListener != null && focusListener.requestFocus(getAudioFocusRequest())) {
            focusState = AudioService.FocusState.Focused;
        }
    }

    @Override
    final void abandonAudioFocus() {
        // The state drops to NoFocus only if abandoning succeeds.
        if (Build.VERSION.SDK_INT < 26) {
            if (focusState == AudioService.FocusState.Focused && focusListener != null && focusListener.abandonFocus()) {
                focusState = AudioService.FocusState.NoFocus;
            }
        } else if (focusState == AudioService.FocusState.Focused && focusListener != null && focusListener.abandonFocus(getAudioFocusRequest())) {
            focusState = AudioService.FocusState.NoFocus;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder that wraps this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        setState(AudioService.PlaybackState.Playing);
        // The notification shows the current title followed by the localized playing label.
        updateNotification(getCurrentTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        startPlayback();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Null intents and unknown actions do nothing. START_NOT_STICKY tells the system not to
        // recreate the service after killing it unless start intents are pending.
        if (intent != null) {
            String action = intent.getAction();
            if (getPlayAction().equals(action)) {
                handlePlayIntent(intent);
            } else if (getPauseAction().equals(action)) {
                pause(true);
            } else if (getSkipAction().equals(action)) {
                skip();
            } else if (getStopAction().equals(action)) {
                stop();
            } else if (getRewindAction().equals(action)) {
                rewind();
            } else if ("com.VALREDEX.musicayletras.insurance.soundboard.action.URL".equals(action)) {
                playUrl(intent);
            } else if ("com.VALREDEX.musicayletras.insurance.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            } else if ("com.VALREDEX.musicayletras.insurance.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }
        return START_NOT_STICKY;
    }
}
