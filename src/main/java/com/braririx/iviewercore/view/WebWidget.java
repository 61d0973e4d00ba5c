/*
 * Shows a WebElement's URL in an embedded WebView and keeps it in step with the model. A change to
 * the element's "value" loads a new URL, and changes from its back, forward, refresh and stop
 * triggers drive navigation. Loading is skipped for debug-log elements. Until the project is
 * loaded, loading is deferred to a one-shot "reanimateGUI" observer. Attach and model changes go
 * through pendingUrl and load only when the model URL differs from the last one loaded. The page
 * client writes the page title to a join, shows an inline failure page, and cancels on certificate
 * errors.
 */
package com.braririx.iviewercore.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.http.SslError;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.braririx.iviewercore.DebugUtils;
import com.braririx.iviewercore.element.Element2;
import com.braririx.iviewercore.element.FrameSnapshot;
import com.braririx.iviewercore.element.Project;
import com.braririx.iviewercore.element.Theme;
import com.braririx.iviewercore.element.WebElement;
import com.braririx.iviewercore.element.WebTrigger;
import com.braririx.iviewercore.notification.NotificationCenter;
import com.braririx.iviewercore.notification.NotificationRunnable;
import com.braririx.iviewercore.util.PooledMap;
import com.braririx.iviewercore.util.PropertyChangeBroadcaster;
import com.braririx.iviewercore.util.Strings;

import java.beans.PropertyChangeEvent;
import java.util.Locale;

import static com.braririx.iviewercore.DebugUtils.DEBUG;
import static com.braririx.iviewercore.DebugUtils.logger;

public final class WebWidget extends ModelView2
	{
	private class PageClient extends WebViewClient
		{
		/**
		 * URL of the most recent page start, so that errors can be told apart by the URL they
		 * belong to.
		 */
		String loadingUrl;

		/**
		 * Notify the host application that a page has finished loading. Trigger any relevant join
		 * callbacks to tell the system about any loaded data.
		 */
		public void onPageFinished(WebView view, String url)
			{
			Element2 m = WebWidget.this.model;
			WebElement e = (WebElement) m;
			if (e == null)
				return;

			if (DEBUG)
				logger.debug(0, "onPageFinished webView=%s url=%s title=%s", m.getJoinName(), url, webView.getTitle());
			super.onPageFinished(view, url);

			// If there is a join attached to the "title" attribute of the webview,
			// the title gets updated when a page finished loading

			int titleJoin = e.getTitle();
			// A title join of 0 means none is bound. Join 12, for instance, updates key "s12" with
			// the page title.
			if (titleJoin != 0)
				{
				Project project = e.getProject();
				String pageTitle = webView.getTitle();
				String channelStr = String.format((Locale) null, "s%d", titleJoin);
				project.applyJoinUpdate(PooledMap.ofPairs(pageTitle, "value", channelStr, "key"));
				}

			/* Nudge the scroll position to refresh the scrollable area */
			webView.scrollTo(1,1);
			webView.scrollTo(0,0);
			webView.invalidate();

			if (DEBUG)
				{
				int contentHeight = webView.getContentHeight();
				logger.debug(1, "-> contentHeight = %d", contentHeight);
				}
			}

		/**
		 * Remembers the URL that is being loaded.
		 */
		public void onPageStarted(WebView view, String url, Bitmap favicon)
			{
			if (model == null)
				return;

			if (DEBUG)
				logger.debug(0, "onPageStarted webView=%s url=%s", model.getJoinName(), url);
			loadingUrl = url;

			super.onPageStarted(view, url, favicon);
			}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
			{
			if (model == null)
				return;

			if (DEBUG)
				logger.debug(0, "onReceivedError webView=%s errorCode=%d description=%d failingUrl=%s",
						model.getJoinName(), errorCode, Strings.describe(description), Strings.describe(failingUrl));
			// Only a failure of the page being loaded replaces the content; errors reported for
			// any other URL are ignored.
			if (loadingUrl != null && failingUrl != null && failingUrl.equals(loadingUrl))
				{
				String html = String.format("<html><body><h1>Loading %s failed</h1></body></html>", failingUrl);
				view.loadData(html, "text/html", "utf-8");
				}
			}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
			{
			if (DEBUG)
				logger.debug(0, "onReceivedSSlError error=%s", Strings.describe(error));

			// Reject pages whose certificate could not be verified
			handler.cancel();
			}
		}

	/**
	 * Shared by all widgets: it takes the widget from the notification sender, loads its model's
	 * URL and then removes that widget's "reanimateGUI" observers so the reload happens once.
	 */
	private static final NotificationRunnable reanimateRunnable = new NotificationRunnable()
		{
		public void run()
			{
			WebWidget webWidget = (WebWidget) getNotification().getSender();
			Element2 model = webWidget.model;
			if (model != null)
				{
				String url = ((WebElement) model).getUrl();
				webWidget.loadUrl(url);
				}
			NotificationCenter.removeObserversByName("reanimateGUI", webWidget);
			}
		};

	private final WebView webView;

	/**
	 * The last URL handed to the WebView after scheme handling; pendingUrl compares it with the
	 * model's URL.
	 */
	private String url;

	/**
	 * Webwidget that supports somewhat limited web browsing.
	 */
	public WebWidget(Context context, Element2 model)
		{
		super(context, null);

		webView = new CustomWebView(context);
		webView.setWebViewClient(new PageClient());

		// -1 is opaque white as an ARGB int.
		webView.setBackgroundColor(-1);

		WebSettings settings = webView.getSettings();
		settings.setBuiltInZoomControls(false);
		settings.setCacheMode(WebSettings.LOAD_DEFAULT);
		settings.setJavaScriptEnabled(true);
		settings.setJavaScriptCanOpenWindowsAutomatically(false);
		settings.setLoadsImagesAutomatically(true);
		settings.setSupportMultipleWindows(false);
		settings.setUseWideViewPort(false);
		webView.setHorizontalScrollbarOverlay(true);
		webView.setVerticalScrollbarOverlay(true);

		// Force the layout to wrap the contents of the child views
		ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		webView.setLayoutParams(layoutParams);

		if (model != null)
			{
			Project project = model.getProject();
			if (project != null)
				{
				// Lay out to the element's unscaled size until onLayout is called.
				Rect rect = model.getBounds();
				// The element bounds are converted back to unscaled size for this provisional
				// layout; onLayout later uses the display frame.
				rect = project.unscaleRect(rect);

				webView.layout(0, 0, rect.width(), rect.height());
				}
			}

		addView(webView);

		// Done last so that trigger listeners are registered and any pending URL is considered
		// once the WebView exists.
		setModel(model);
		}

	private void addListeners(WebTrigger wt)
		{
		if (wt==null) return;
		PropertyChangeBroadcaster b = wt.getKvo();
		if (b!=null)
			{
			b.addListener(this);
			}
		}

	private void removeListeners(WebTrigger wt)
		{
		if (wt==null) return;
		PropertyChangeBroadcaster b = wt.getKvo();
		if (b!=null)
			{
			b.removeListener(this);
			}
		}

	private void showBlank()
		{
		// Empty HTML clears whatever page was shown.
		webView.loadData("", "text/html", "utf-8");
		}

	/**
	 * Load a <strong>new</strong> URL into the webview.
	 */
	private void loadUrl(String newURL)
		{
		if (DEBUG)
			logger.debug(0, "WebView %s newURL=%s", model == null ? "(null)" : model.getJoinName(), Strings.describe(newURL));
		if (model==null)
			{
			showBlank();
			return;
			}

		WebElement e = (WebElement) model;
		if (e.isDebugLog())
			return;

		Project project = e.getProject();
		if (!project.isLoaded())
			{
			// Wait with loading 'n until all resources are loaded
			NotificationCenter.addObserver("reanimateGUI", null, this, reanimateRunnable);
			return;
			}

		// Checked after the loaded test so that a deferred call reloads from the model URL later
		// rather than showing blank now.
		if (newURL == null)
			{
			showBlank();
			return;
			}

		int i = newURL.indexOf(':');
		String scheme = i > 0 ? newURL.substring(0, i) : "";

		// Allow scheme abbreviations such as file:/
		if (scheme.isEmpty())
			{
			if (i == 0) newURL = "file" + newURL;
			else newURL = "file://" + newURL;
			scheme = "file";
			i = newURL.indexOf(':');
			}

		if (scheme.equals("file"))
			{
			int length = newURL.length();
			while (++i < length && newURL.charAt(i) == '/')
				;			// skip ///
			newURL = project.resolveAssetUrl(newURL.substring(i));
			}

		url = newURL;
		if (DEBUG)
			logger.debug(0, "webView %s load URL %s", model.getJoinName(), newURL);
		webView.loadUrl(newURL);
		}

	/**
	 * Returns null when nothing needs loading, "" when the view should go blank, or the model's
	 * new URL when it differs from the loaded one. For example, loaded "a" and model "b" give "b",
	 * and loaded null with model "b" gives "b".
	 */
	private String pendingUrl()
		{
		String result = null;
		WebElement e = (WebElement) model;
		if (e == null)
			{
			if (url != null && !url.isEmpty())
				result = "";
			}
		else
			{
			String newURL = e.getUrl();
			if ((url != null) != (newURL != null))
				result = newURL != null ? newURL : "";
			else if (newURL != null && !url.equals(newURL))
				result = newURL;
			}
		return result;
		}

	@Override
	public void destroy()
		{
		// Removes the client so that page callbacks no longer reach this widget while it is torn
		// down.
		if (webView != null)
			webView.setWebViewClient(null);
		super.destroy();
		}

	@Override
	protected void onModelPropertyChanged(PropertyChangeEvent e)
		{
		if (DEBUG)
			{
			DebugUtils.checkAssertion(isOnMainThread());
			}

		String property = e.getPropertyName();
		if (property.equals("value"))
			{
			// The source tells what changed. The element itself carries the new URL, and each
			// trigger maps to one navigation action; other sources are ignored.
			WebElement e2 = (WebElement) model;

			if (e2 != null)
				{
				Object source = e.getSource();
				if (source == e2)
					loadUrl((String) e.getNewValue());
				else if (source == e2.getBackTrigger())
					webView.goBack();
				else if (source == e2.getForwardTrigger())
					webView.goForward();
				else if (source == e2.getRefreshTrigger())
					webView.reload();
				else if (source == e2.getStopTrigger())
					webView.stopLoading();
				}
			}
		else
			super.onModelPropertyChanged(e);
		}

	/**
	 * Resumes the WebView when this View is added to a window and loads any pending URL.
	 */
	@Override
	protected void onAttachedToWindow()
		{
		if (DEBUG)
			logger.debug(0, "webView attached to window");
		super.onAttachedToWindow();
		// Resumed here and paused in onDetachedFromWindow, so the WebView only runs while
		// attached.
		webView.onResume();

		WebElement e = (WebElement) model;
		if (e == null)
			{
			showBlank();
			return;
			}

		if (DEBUG)
			logger.debug(1, "attaching WebView %s to window", e.getJoinName());

		final String shouldLoadNewURL;
		String actualUrl = e.getUrl();
		if (e.isBgUpdates())
			{
			// Content was discarded when the view was hidden, so reload it

			if (DEBUG)
				logger.debug(2, "-> clearWhenHidden flag is SET, content was discarded, reloading");
			// A null model URL is turned into "" so a load is still posted.
			shouldLoadNewURL = actualUrl != null ? actualUrl : "";
			}
		else if (e.isDebugLog())
			shouldLoadNewURL = null;
		else
			{
			shouldLoadNewURL = pendingUrl();
			if (DEBUG)
				logger.debug(2, "-> shouldLoadNewURL=\"%s\"", Strings.describe(shouldLoadNewURL));
			}

		if (shouldLoadNewURL != null)
			{
			// Load the URL from a posted runnable
			getHandler().post(new Runnable()
			{
			public void run()
				{
				loadUrl(shouldLoadNewURL);
				}
			});
			}
		}

	/**
	 * Pauses the WebView when this View is removed from its window, clearing its content
	 * if the element requires it.
	 */
	@Override
	protected void onDetachedFromWindow()
		{
		super.onDetachedFromWindow();

		WebElement e = (WebElement) model;
		if (e == null || webView == null)
			return;

		if (DEBUG)
			logger.debug(1, "detaching WebView %s from window");

		// Dropping the content here pairs with the forced reload in onAttachedToWindow for
		// background-update elements.
		if (e.isBgUpdates())
			showBlank();
		else
			e.isDebugLog();
		webView.onPause();
		}

	/**
	 * Lays out the WebView to the frame of the element.
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
		{
		if (webView != null)
			{
			if (model != null)
				{
				FrameSnapshot displayProperties = this.displayProperties;
				if (displayProperties != null)
					{
					Rect frame = displayProperties.frame;
					if (DEBUG)
						logger.debugLayout(0, "webview layout width=%d height=%d", frame.width(), frame.height());
					// The WebView is placed at the container's origin with the frame's size; the
					// bounds passed in are not used.
					webView.layout(0, 0, frame.width(), frame.height());
					}
				}
			}
		}

	/**
	 * Updates the view background color.
	 */
	@Override
	protected void updateBackground()
		{
		// Do not apply any background to the actual webview, only the surrounding container.
		setBackgroundColor(-1);
		// Lets the container skip its own drawing, so only the WebView's content appears.
		setWillNotDraw(true);
		}

	// Attach this page to the model.
	@Override
	public void setModel(Element2 model)
		{
		// Returning early for the same model avoids registering the trigger listeners twice.
		if (model == this.model)
			return;

		// Listeners are removed from the old model's triggers before super.setModel replaces
		// this.model.
		if (this.model != null)
			{
			WebElement e = (WebElement) this.model;
			removeListeners(e.getBackTrigger());
			removeListeners(e.getForwardTrigger());
			removeListeners(e.getRefreshTrigger());
			removeListeners(e.getStopTrigger());
			}

		super.setModel(model);

		if (model != null)
			{
			WebElement e = (WebElement) model;
			addListeners(e.getBackTrigger());
			addListeners(e.getForwardTrigger());
			addListeners(e.getRefreshTrigger());
			addListeners(e.getStopTrigger());
			}

		if (webView != null)
			{
			final String shouldLoadNewURL = pendingUrl();
			// Loads only while attached; otherwise onAttachedToWindow picks up the pending URL
			// later.
			if (shouldLoadNewURL != null && attached)
				{
				getHandler().post(new Runnable()
				{
				public void run()
					{
					loadUrl(shouldLoadNewURL);
					}
				});
				}
			}
		}

	@Override
	public void setTheme(Theme theme)
		{
		super.setTheme(theme);

		if (webView != null)
			{
			if (theme != null)
				{
				// With a background image the WebView is made transparent (0) so the image shows
				// through; otherwise it takes the theme's colour.
				if (theme.loadBackgroundImage(model) != null)
					webView.setBackgroundColor(0);
				else
					webView.setBackgroundColor(theme.getBackgroundColor());
				}
			else
				webView.setBackgroundColor(0);
			}
		}
	}
