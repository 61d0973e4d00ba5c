/*
 * Shows a Video model element by hosting one child player: a PlayerView for ordinary formats or an
 * MjpegView for the mjpeg format. A change to the model value flows through refreshVideoUrl into
 * setupPlayer. setupPlayer must run on the main thread and is reposted to the view's handler
 * otherwise. Play and stop trigger elements are observed through their broadcasters and drive
 * playback. The onScreen and pausedAfterHiding fields are shared by attach and detach callbacks,
 * onScreen property changes and applyAutoPause, so a video paused while hidden resumes once shown.
 * Player callbacks are forwarded as movie events to the project's JsBridge together with a cached
 * property map.
 */
package com.braririx.iviewercore.view;

import android.content.Context;
import android.graphics.Rect;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;

import com.braririx.iviewercore.DebugUtils;
import com.braririx.iviewercore.element.Element2;
import com.braririx.iviewercore.element.EventTypes;
import com.braririx.iviewercore.element.JsBridge;
import com.braririx.iviewercore.element.Project;
import com.braririx.iviewercore.element.Theme;
import com.braririx.iviewercore.element.Video;
import com.braririx.iviewercore.element.VideoTrigger;
import com.braririx.iviewercore.notification.NotificationCenter;
import com.braririx.iviewercore.notification.NotificationRunnable;
import com.braririx.iviewercore.util.NumberUtil;
import com.braririx.iviewercore.util.PooledMap;
import com.braririx.iviewercore.util.PropertyChangeBroadcaster;
import com.braririx.iviewercore.util.Strings;

import java.beans.PropertyChangeEvent;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class VideoElementView extends ModelView2 {
	/**
	 * Shared by every instance. The view is taken from the notification's sender, and its
	 * "reanimateGUI" observers are removed so the retry runs once per registration. The URL
	 * refresh then runs directly on the main thread or is posted to the view's handler; with
	 * neither, nothing happens.
	 */
	private static final NotificationRunnable reanimateTask = new NotificationRunnable() {
		@Override
		public void run() {
			final VideoElementView view = (VideoElementView) getNotification().getSender();
			NotificationCenter.removeObserversByName("reanimateGUI", view);

			if (view.isOnMainThread()) {
				view.refreshVideoUrl();
			} else if (view.getHandler() != null) {
				view.getHandler().post(new Runnable() {
					@Override
					public void run() {
						view.refreshVideoUrl();
					}
				});
			}
		}
	};
	/**
	 * setupPlayer creates at most one of these per format. Most playback calls check playerView
	 * first and fall back to mjpegView.
	 */
	private PlayerView playerView;

	private MjpegView mjpegView;

	/**
	 * Set when playback was paused because the view was off screen, or was set up off screen, so
	 * applyAutoPause resumes it when visible again; a pause from the play trigger leaves it
	 * untouched.
	 */
	private boolean pausedAfterHiding;

	private String videoUrl;

	/**
	 * Caches information about the video
	 */
	private PooledMap movieProperties;

	private Uri dataUri;

	/**
	 * Holds the Basic Authorization header for the media player, rebuilt by updateAuthHeaders on
	 * every non-MJPEG setup; it is null when no user name token exists.
	 */
	private Map<String, String> authHeaders;

	/**
	 * Last computed on-screen state, compared against fresh values so auto pause runs only on a
	 * transition.
	 */
	private boolean onScreen;

	public VideoElementView(Context context, Element2 model) {
		super(context, model);
	}

	/**
	 * Used on attach and detach. Unlike onScreenChanged, it also requires this view's own
	 * visibility, and it calls applyAutoPause only when the state flips.
	 */
	private void syncOnScreen() {
		final Video videoModel = (Video) model;
		if (videoModel != null) {
			final boolean a = isOnScreen(videoModel, true);
			if (a != onScreen) {
				onScreen = a;
				applyAutoPause(videoModel);
			}
		}
	}

	/**
	 * Consulted by the play trigger when the player is neither paused nor playing; with no child
	 * view nothing can start.
	 */
	private boolean canStart() {
		if (playerView != null) {
			return playerView.isReady();
		} else if (mjpegView != null) {
			return mjpegView.hasSource();
		} else {
			return false;
		}
	}

	/**
	 * Resets every key to its idle default: zero sizes and duration, stopped and paused true, and
	 * all other flags false. The pool size 18 matches the 18 keys written here.
	 */
	private void initMovieProperties() {
		if (movieProperties == null) {
			movieProperties = new PooledMap(18);
		}
		movieProperties.put("url", videoUrl);
		movieProperties.put("dataURL", dataUri == null ? null : dataUri.toString());
		movieProperties.put("duration", 0);
		movieProperties.put("width", 0);
		movieProperties.put("height", 0);
		movieProperties.put("hasAudio", false);
		movieProperties.put("hasVideo", false);
		movieProperties.put("stalled", false);
		movieProperties.put("playable", false);
		movieProperties.put("buffered", false);
		movieProperties.put("streaming", false);
		movieProperties.put("stopped", true);
		movieProperties.put("playing", false);
		movieProperties.put("paused", true);
		movieProperties.put("seekingForward", false);
		movieProperties.put("seekingBackward", false);
		movieProperties.put("finished", false);
		movieProperties.put("error", false);
	}

	/**
	 * For the MJPEG child, the paused state is read from isLoaded and, below, the playing state
	 * from isStopped; with no child both report false.
	 */
	private boolean isPaused() {
		if (playerView != null) {
			return playerView.isPaused();
		} else if (mjpegView != null) {
			return mjpegView.isLoaded();
		}
		return false;
	}

	private boolean isPlaying() {
		if (playerView != null) {
			return playerView.isPlaying();
		} else if (mjpegView != null) {
			return mjpegView.isStopped();
		}
		return false;
	}

	/**
	 * Needs attached, a visible model and opacity of at least 0.1, so 0.05 counts as off screen.
	 * When the flag is true, this view must also be VISIBLE.
	 */
	private boolean isOnScreen(Video videoModel, boolean ignoreHidden) {
		boolean on;
		on = attached && videoModel.isVisible() && videoModel.getOpacity() >= 0.1;
		if (ignoreHidden)
			on = on && getVisibility() == VISIBLE;
		return on;
	}

	private void refreshVideoUrl() {
		final Element2 vm = (Video) model;
		if (DebugUtils.DEBUG)
			DebugUtils.logger.log(0, "Refreshing video player URL for %s", (vm == null ? "(null)" : vm.getJoinName()));

		final Project p = vm != null ? vm.getProject() : null;
		// The static reanimateTask is registered here, and the URL is reread when the project
		// finishes loading.
		if (p != null && !p.isLoaded()) {
			// GUI not initialized, postpone until fully loaded
			NotificationCenter.addObserver("reanimateGUI", null, this, reanimateTask);
			return;
		}

		String newUrl = null;
		if (vm != null) {
			// An empty value means no URL; the value is used without a null check.
			final String value = vm.getValue();
			if (!value.isEmpty())
				newUrl = value;
		}

		// The comparison ignores case, so "clip.MP4" replacing "clip.mp4" keeps the current
		// player. A change to or from null always counts as a change.
		if ((newUrl == null) != (videoUrl == null) || (newUrl != null && !newUrl.equalsIgnoreCase(videoUrl))) {
			// The URL changed, set up the player for the new one
			if (DebugUtils.DEBUG)
				DebugUtils.logger.log(1, "-> new video URI: %s", Strings.describe(newUrl));

			videoUrl = newUrl;
			setupPlayer();
		}
	}

	/**
	 * Example: auth_username "user" with no password encodes "user:" in Base64 without line wraps,
	 * and the header becomes "Basic " followed by that text.
	 */
	private void updateAuthHeaders() {
		final Map<String, String> authTokens = model.getLocalTokens();
		final String authUser = authTokens.get("auth_username");
		final String authPass = authTokens.get("auth_password");
		if (authUser != null && !authUser.isEmpty()) {
			// Headers are built only when a user name is present; otherwise they are cleared.
			authHeaders = new HashMap<String, String>(6);
			final String userAndPass = authUser + ":" + (authPass != null ? authPass : "");
			final String authString = "Basic " + Base64.encodeToString(userAndPass.getBytes(), Base64.NO_WRAP);
			authHeaders.put("Authorization", authString);
		} else {
			authHeaders = null;
		}
	}

	/**
	 * Creating and adding child views happens on the main thread. Off it, the call is reposted to
	 * the handler, and it is dropped when the view has no handler.
	 */
	private void setupPlayer() {
		if (!isOnMainThread()) {
			if (getHandler() != null) {
				getHandler().post(new Runnable() {
					@Override
					public void run() {
						setupPlayer();
					}
				});
			}
			return;
		}

		// If view model is null, or no video file associated, abort
		Video model = (Video) this.model;
		// A missing model, an empty value or a null URL tears down the current player instead of
		// building one.
		if (model == null || model.getValue().isEmpty() || videoUrl == null) {
			releasePlayer();
			return;
		}

		final Project p = model.getProject();
		if (p == null) {
			// just to be safe
			releasePlayer();
			return;
		}

		// Children are sized to the element's unscaled bounds and are measured and laid out at
		// once, so they have a size before the next layout pass; onLayout keeps the same rect.
		final Rect bounds = p.unscaleRect(this.model.getBounds());

		if (DebugUtils.DEBUG)
			DebugUtils.logger.log(0, "VideoView setupPlayer format=%s frameSize=%d,%d", model.getFormat().toString(), bounds.width(), bounds.height());

		// -- Note: beyond this point, assume model is not null --

		String uri = p.resolveAssetUrl(videoUrl);

		// The model's format picks the child. An existing child is reused and only reloaded with
		// the new source.
		if (model.getFormat() == Video.VideoFormat.mjpeg) {
			// Setup MJPEG player
			if (mjpegView == null) {
				mjpegView = new MjpegView(getContext(), this);
				mjpegView.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

				mjpegView.measure(MeasureSpec.makeMeasureSpec(bounds.width(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(bounds.height(), MeasureSpec.EXACTLY));
				mjpegView.layout(0, 0, bounds.width(), bounds.height());
				addView(mjpegView);
			}

			Uri parsedUri = Uri.parse(uri);
			// MJPEG loading gets the model's HTTP params and local tokens directly, while the
			// media path uses authHeaders instead.
			mjpegView.load(parsedUri, model.getHttpParams(), model.getLocalTokens(), model.getProject().getBitmapOptions());
			if (model.isAutoPlay())
				mjpegView.requestStop();

			// Set up while off screen, the view is marked pausedAfterHiding so applyAutoPause acts
			// when it next comes on screen.
			if (!isOnScreen(model, true)) {
				mjpegView.requestPlay();
				pausedAfterHiding = true;
			}
		} else {
			// Setup MediaPlayer
			Uri parsedUri;
			updateAuthHeaders();

			// A cached asset file is preferred; only when the cache returns null is the resolved
			// URL played remotely.
			File f = p.getAssetsCache().getCachedFile(uri);
			if (f != null) {
				// is a local file
				parsedUri = Uri.fromFile(f);
				if (DebugUtils.DEBUG)
					DebugUtils.logger.log(1, "-> will play video from local file %s", f.getAbsolutePath());
			} else {
				// is a remote file
				parsedUri = Uri.parse(uri);
				if (DebugUtils.DEBUG)
					DebugUtils.logger.log(1, "-> will play video from remote URL %s", parsedUri.toString());
			}

			if (playerView == null) {
				playerView = new PlayerView(getContext(), this);
				playerView.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

				playerView.measure(MeasureSpec.makeMeasureSpec(bounds.width(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(bounds.height(), MeasureSpec.EXACTLY));
				playerView.layout(0, 0, bounds.width(), bounds.height());
				addView(playerView);

				// If video does not have 'hidden controls' enabled, show them.
				if (model.isShowControls()) {
					// The controller is attached only when the PlayerView is first created, so a
					// later change to show-controls does not reach an existing player.
					MediaController mediaController = new MediaController(getContext());
					playerView.setMediaController(mediaController);
				}
			}

			playerView.setVideoUri(parsedUri, authHeaders);
			if (model.isAutoPlay()) {
				playerView.start();
			}

			// If we are not on-screen, pause automatically (and set flag to resume later)
			if (!isOnScreen(model, true)) {
				playerView.pause();
				// The flag is set whether or not autoplay ran, so applyAutoPause calls start when
				// the view next becomes on screen.
				pausedAfterHiding = true;
			}
		}
	}

	/**
	 * Reacts to the model's onScreen property. This check passes false, so the view's own
	 * visibility is taken into account only by syncOnScreen.
	 */
	private void onScreenChanged() {
		Video vm = (Video) model;
		if (vm == null)
			return;

		boolean b = isOnScreen(vm, false);

		if (DebugUtils.DEBUG)
			DebugUtils.logger.log(0, "Change video onScreen state (currently %b), onScreen=%b alpha=%.1f hidden=%b attachedToWindow=%b",
				onScreen, vm.isVisible(), vm.getOpacity(), getVisibility() != VISIBLE, attached);

		if (onScreen == b)
			return;

		onScreen = b;
		// When showing, the child is re-added if it was detached and made visible before playback
		// resumes. When hiding, playback is paused before the child turns invisible.
		if (b) {
			if (playerView != null) {
				// Add it back to our layout in case it was removed
				if (playerView.getParent() == null)
					addView(playerView);
				playerView.setVisibility(VISIBLE);
			} else if (mjpegView != null) {
				// Add it back to our layout in case it was removed
				if (mjpegView.getParent() == null)
					addView(mjpegView);
				mjpegView.setVisibility(VISIBLE);
			}

			applyAutoPause(vm);
		} else {
			applyAutoPause(vm);
			if (playerView != null)
				playerView.setVisibility(INVISIBLE);
			else if (mjpegView != null)
				mjpegView.setVisibility(INVISIBLE);
		}
	}

	/**
	 * Trigger elements report their value changes to this view, and they arrive in
	 * onModelPropertyChanged with the trigger as source.
	 */
	private void subscribe(VideoTrigger trigger) {
		if (trigger != null) {
			PropertyChangeBroadcaster broadcaster = trigger.getKvo();
			if (broadcaster != null)
				broadcaster.addListener(this);
		}
	}

	private void unsubscribe(VideoTrigger trigger) {
		if (trigger != null) {
			PropertyChangeBroadcaster broadcaster = trigger.getKvo();
			if (broadcaster != null)
				broadcaster.removeListener(this);
		}
	}

	/**
	 * Stops, detaches and frees the child, then nulls the field so the next setupPlayer creates a
	 * new one. When a PlayerView exists, only that one is released.
	 */
	private void releasePlayer() {
		if (playerView != null) {
			playerView.stopPlayback();
			removeView(playerView);
			playerView.release();
			playerView = null;
		} else if (mjpegView != null) {
			mjpegView.stopDecoding();
			removeView(mjpegView);
			mjpegView.releaseHandler();
			mjpegView = null;
		}
	}

	/**
	 * Fires only when a project and JsBridge exist and script watches this event for the element's
	 * join name, which is passed twice to fireEvent.
	 */
	private void dispatchMovieEvent(EventTypes.EventType eventType) {
		final Element2 vm = model;
		if (vm != null) {
			final Project p = vm.getProject();
			if (p != null) {
				final JsBridge js = p.getJsBridge();
				if (js != null) {
					final String joinPrefix = vm.getJoinName();
					if (js.isEventWatched(eventType, joinPrefix)) {
						final PooledMap moviePropertiesCopy = getMovieProperties();
						js.fireEvent(eventType, joinPrefix, joinPrefix, moviePropertiesCopy);
					}
				}
			}
		}
	}

	/**
	 * On screen, it resumes only when pausedAfterHiding is set, clearing the flag. Off screen, it
	 * pauses only when the model disables background updates and the player reports playing.
	 */
	private void applyAutoPause(Video videoModel) {
		if (onScreen) {
			if (pausedAfterHiding) {
				if (DebugUtils.DEBUG)
					DebugUtils.logger.log(1, "-> pausedAfterHiding is true, resuming play");
				pausedAfterHiding = false;
				if (playerView != null) {
					playerView.start();
				} else if (mjpegView != null) {
					mjpegView.requestStop();
				}
			}
		} else {
			if (videoModel.isNoBackgroundUpdates() && isPlaying()) {
				if (DebugUtils.DEBUG)
					DebugUtils.logger.log(1, "-> going offscreen, shouldPauseWhenHidden is true, pausing video");
				pausedAfterHiding = true;
				if (playerView != null) {
					playerView.pause();
				} else if (mjpegView != null) {
					mjpegView.requestPlay();
				}
			}
		}
	}

	/**
	 * Callbacks from the child player views; each forwards one movie event type.
	 */
	public void onMovieInfoReceived(Object sender) {
		dispatchMovieEvent(EventTypes.EventType.MovieInfoReceived);
	}

	public void onMovieLoadStateChanged(Object sender) {
		dispatchMovieEvent(EventTypes.EventType.MovieLoadStateChanged);
	}

	public void onMoviePlaybackStateChanged(Object sender) {
		dispatchMovieEvent(EventTypes.EventType.MoviePlaybackStateChanged);
	}

	/**
	 * Builds the map lazily, then overwrites live values from the PlayerView; for MJPEG the
	 * defaults stay. The same map instance is returned and updated in place. A buffer of 40
	 * percent gives playable true and buffered false, while 100 gives both true.
	 */
	public PooledMap getMovieProperties() {
		if (movieProperties == null)
			initMovieProperties();

		if (playerView != null) {
			movieProperties.put("duration", playerView.getDuration());
			movieProperties.put("width", playerView.getVideoWidth());
			movieProperties.put("height", playerView.getVideoHeight());
			movieProperties.put("hasVideo", playerView.getVideoWidth() != 0);
			movieProperties.put("hasAudio", playerView.hasAudio());
			movieProperties.put("playable", playerView.getBufferPercentage() != 0);
			movieProperties.put("buffered", playerView.getBufferPercentage() == 100);
			movieProperties.put("streaming", playerView.isStreaming());
			movieProperties.put("playing", playerView.isPlaying());
			movieProperties.put("stopped", playerView.isStopped());
			movieProperties.put("paused", playerView.isPaused());
			movieProperties.put("finished", playerView.isFinished());
		}

		if (DebugUtils.DEBUG) {
			DebugUtils.logger.log(2, "movie properties:\n%s", movieProperties.toString());
		}

		return movieProperties;
	}

	@Override
	protected void onModelPropertyChanged(PropertyChangeEvent pce) {
		if (model == null)
			return;

		final String prop = pce.getPropertyName();
		// A value change comes either from the model itself, meaning a new URL, or from one of the
		// subscribed triggers.
		if (prop.equals("value")) {
			Object pceSource = pce.getSource();
			final Video vm = (Video) model;
			if (pceSource == vm)
				refreshVideoUrl();
			else if (pceSource == vm.getPlayTrigger()) {
				boolean b = NumberUtil.toBoolean(pce.getNewValue());
				if (DebugUtils.DEBUG)
					DebugUtils.logger.log(0, "Video %s play trigger changed value to %s", vm.getJoinName(), pce.getNewValue().toString());
				// Triggers act only on a true value. The play trigger then toggles: paused
				// resumes, playing pauses, and otherwise playback starts if canStart allows.
				if (!b)
					return;

				if (isPaused()) {
					if (DebugUtils.DEBUG)
						DebugUtils.logger.log(1, "-> resume player");
					if (playerView != null)
						playerView.resume();
					else if (mjpegView != null)
						mjpegView.requestStop();
				} else if (isPlaying()) {
					if (DebugUtils.DEBUG)
						DebugUtils.logger.log(1, "-> pause player");
					if (playerView != null)
						playerView.pause();
					else if (mjpegView != null)
						mjpegView.requestPlay();
				} else {
					if (canStart()) {
						if (playerView != null)
							playerView.start();
						else if (mjpegView != null)
							mjpegView.requestStop();
					}
				}
			} else if (pceSource == vm.getStopTrigger()) {
				boolean b = NumberUtil.toBoolean(pce.getNewValue());
				if (DebugUtils.DEBUG)
					DebugUtils.logger.log(0, "Video %s stop trigger changed value to %s", vm.getJoinName(), pce.getNewValue().toString());
				// Stops playback only when it is currently playing or paused.
				if (!b)
					return;

				if (isPlaying() || isPaused()) {
					if (DebugUtils.DEBUG)
						DebugUtils.logger.log(1, "-> playing or paused, stopping playback now");
					if (playerView != null)
						playerView.stopPlayback();
					else if (mjpegView != null)
						mjpegView.stopDecoding();
				}
			}
		} else if (prop.equals("onScreen")) {
			onScreenChanged();
		} else
			super.onModelPropertyChanged(pce);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Rechecks the on-screen state after the superclass handling, pausing or resuming as
		// needed.
		syncOnScreen();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		syncOnScreen();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		// Layout just needs to remain valid (from top 0, left 0, to bounds.width and bounds.height)
		if (model != null) {
			// The given coordinates are ignored, and the child always fills the element's unscaled
			// bounds from the origin. The project is used here without a null check.
			Rect bounds = model.getProject().unscaleRect(model.getBounds());
			if (DebugUtils.DEBUG)
				DebugUtils.logger.verbose(0, "VideoElementView layout width=%d height=%d, given w=%d h=%d", bounds.width(), bounds.height(), right - left, bottom - top);
			if (playerView != null)
				playerView.layout(0, 0, bounds.width(), bounds.height());
			else if (mjpegView != null)
				mjpegView.layout(0, 0, bounds.width(), bounds.height());
		}
	}

	@Override
	public void setModel(Element2 model) {
		if (model == this.model)
			return;
		// Old triggers are unsubscribed before super.setModel replaces this.model, and the new
		// ones are subscribed after it. The URL refresh then releases the player when the new
		// model is null and a URL was set.
		if (this.model != null) {
			final Video vm = (Video) this.model;
			unsubscribe(vm.getPlayTrigger());
			unsubscribe(vm.getStopTrigger());
		}
		super.setModel(model);
		if (model != null) {
			final Video vm = (Video) model;
			subscribe(vm.getPlayTrigger());
			subscribe(vm.getStopTrigger());
		}
		refreshVideoUrl();
	}

	@Override
	public void setTheme(Theme theme) {
		super.setTheme(theme);

		// The child is transparent when there is no theme or the theme supplies a background image
		// for the model; otherwise it takes the theme color. This view's own background comes from
		// the model's bgColor.
		View view = playerView != null ? playerView : mjpegView;
		if (view != null) {
			if (theme != null) {
				if (theme.loadBackgroundImage(model) != null) {
					view.setBackgroundColor(0);
				} else {
					view.setBackgroundColor(theme.getBackgroundColor());
				}
			} else {
				view.setBackgroundColor(0);
			}
		}

		Video model = (Video) this.model;
		if (model != null) {
			setBackgroundColor(model.getBgColor());
		} else {
			setBackgroundColor(0);
		}

	}

}
