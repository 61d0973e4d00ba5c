/*
 * Wraps VideoView in its own playback state machine and reports every load, playback and info
 * change to the owning VideoElementView. It passes itself with each report, so the owner can query
 * readiness, audio and video size. setVideoUri moves to PREPARING. The prepare, completion and
 * error callbacks and the overridden start, pause and stopPlayback each change the state and
 * notify the owner. release clears the listeners and stops without notifying.
 */
package com.braririx.iviewercore.view;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.widget.VideoView;

import java.util.Map;

/**
 * The media player view of a video element (h264, mpeg4, rtsp): a VideoView that keeps its
 * playback state and tells the VideoElementView of loading, playback and info changes.
 */
public class PlayerView extends VideoView implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener
{
	private enum State { IDLE, PREPARING, READY, PLAYING, PAUSED, STOPPED, FINISHED, ERROR }

	private final VideoElementView owner;
	private State state = State.IDLE;
	private Uri uri;
	private int videoWidth;
	private int videoHeight;
	private boolean audio;

	public PlayerView(Context context, VideoElementView owner)
	{
		super(context);
		this.owner = owner;
		setOnPreparedListener(this);
		setOnCompletionListener(this);
		setOnErrorListener(this);
		setOnInfoListener(this);
	}

	public void setVideoUri(Uri uri, Map<String, String> headers)
	{
		this.uri = uri;
		// The state is set before the load begins, so the owner's callback already sees PREPARING.
		state = State.PREPARING;
		setVideoURI(uri, headers);
		owner.onMovieLoadStateChanged(this);
	}

	@Override
	public void onPrepared(MediaPlayer player)
	{
		videoWidth = player.getVideoWidth();
		videoHeight = player.getVideoHeight();
		// audio becomes true if any track is audio; nothing here sets it back to false.
		for (MediaPlayer.TrackInfo track : player.getTrackInfo())
			audio |= track.getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO;
		// Only a pending prepare becomes READY, so a start() issued while preparing keeps PLAYING.
		if (state == State.PREPARING)
			state = State.READY;
		owner.onMovieLoadStateChanged(this);
		owner.onMovieInfoReceived(this);
	}

	@Override
	public void onCompletion(MediaPlayer player)
	{
		state = State.FINISHED;
		owner.onMoviePlaybackStateChanged(this);
	}

	@Override
	public boolean onError(MediaPlayer player, int what, int extra)
	{
		state = State.ERROR;
		owner.onMovieLoadStateChanged(this);
		// Returning true marks the error as handled, so VideoView shows no error dialog of its
		// own.
		return true;
	}

	@Override
	public boolean onInfo(MediaPlayer player, int what, int extra)
	{
		owner.onMovieInfoReceived(this);
		// Returning false leaves the info to the player's default handling.
		return false;
	}

	@Override
	public void start()
	{
		super.start();
		state = State.PLAYING;
		owner.onMoviePlaybackStateChanged(this);
	}

	@Override
	public void pause()
	{
		super.pause();
		state = State.PAUSED;
		owner.onMoviePlaybackStateChanged(this);
	}

	@Override
	public void resume()
	{
		super.resume();
		// Resuming goes through start(), so the state becomes PLAYING and the owner is notified.
		start();
	}

	@Override
	public void stopPlayback()
	{
		super.stopPlayback();
		state = State.STOPPED;
		owner.onMoviePlaybackStateChanged(this);
	}

	/** Stops playback and drops the listeners, so the owner hears nothing more. */
	public void release()
	{
		setOnPreparedListener(null);
		setOnCompletionListener(null);
		setOnErrorListener(null);
		setOnInfoListener(null);
		// Calls super.stopPlayback directly, skipping this class's override and its owner
		// callback.
		super.stopPlayback();
		state = State.STOPPED;
	}

	/**
	 * Ready means the load is neither pending nor failed, so STOPPED and FINISHED count as ready.
	 */
	public boolean isReady() { return state != State.IDLE && state != State.PREPARING && state != State.ERROR; }
	public boolean isPaused() { return state == State.PAUSED; }
	public boolean isStopped() { return state == State.STOPPED; }
	public boolean isFinished() { return state == State.FINISHED; }
	public boolean hasAudio() { return audio; }
	public int getVideoWidth() { return videoWidth; }
	public int getVideoHeight() { return videoHeight; }

	/** A network stream rather than a local file. */
	public boolean isStreaming()
	{
		// Any scheme other than file or content counts as streaming, and so does a missing scheme.
		return uri != null && !"file".equals(uri.getScheme()) && !"content".equals(uri.getScheme());
	}
}
