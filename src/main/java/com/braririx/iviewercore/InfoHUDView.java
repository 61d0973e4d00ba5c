/*
 * A translucent rounded-rectangle overlay that shows loading progress. It subscribes to six load
 * and preload notifications, and one shared static runnable routes each notification to
 * handleEvent, on the view's handler thread when one exists. handleEvent copies an optional
 * message into the label and, when a value and a maximum are both given, makes the progress bar
 * determinate. Start and preload-progress events fade the view in, and end events fade it out. The
 * code-only constructor inflates its layout and subscribes at once, while the attribute
 * constructor leaves both to onFinishInflate.
 */
package com.braririx.iviewercore;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import android.animation.ObjectAnimator;

import com.braririx.iviewercore.notification.Notification;
import com.braririx.iviewercore.notification.NotificationCenter;
import com.braririx.iviewercore.notification.NotificationRunnable;
import com.braririx.iviewercore.util.NumberUtil;

import java.util.Map;

public final class InfoHUDView extends FrameLayout
{
    /**
     * Static, so every HUD shares one runnable; the notification's sender tells it which view to
     * update.
     */
    private static final NotificationRunnable updateTask = new NotificationRunnable()
    {
        @Override
        public void run() 
        {
        	InfoHUDView hudView = (InfoHUDView)notification.getSender();
        	
            Handler handler = hudView.getHandler();
            // A view that is not attached has no handler, so the event is handled on the calling
            // thread.
            if (handler == null) {
                hudView.handleEvent(notification);
            } else {
                // Already on the view's looper thread, so no post is needed.
                if (handler.getLooper().getThread() == Thread.currentThread()) {
                    hudView.handleEvent(notification);
                } else {
                    // Handle a copy of the notification on the view's own thread
                    final Notification notify = new Notification(notification);
                    final InfoHUDView hudViewRef = hudView;
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run() {
                            hudViewRef.handleEvent(notify);
                        }
                    });
                		
                }
            }
        }
    };

    private Paint fillPaint;
    private Paint strokePaint;

    /**
     * Set per constructor, because the two layouts use different view ids.
     */
    private final int progressId;
    private final int labelId;

    public InfoHUDView(Context context) {
        super(context);
        setBackgroundColor(Color.TRANSPARENT);
        progressId = R.id.gui_hud_progress;
        labelId = R.id.gui_hud_label;
        inflate(getContext(), R.layout.guihud, this);
        subscribeEvents();
    }

    private void handleEvent(Notification notification)
    {
        // Returns for one device name without touching the label, bar or visibility.
        if (DeviceInfo.instance.getName().equals("Russound"))
        {
            return;
        }
        String name = notification.getName();
        if (DebugUtils.DEBUG)
        {
            DebugUtils.logger.log(0,"InfoHUD handle %s", name);
        }
        Map<String, Object> info = notification.getUserInfo();
        TextView label = (TextView) findViewById(labelId);
        ProgressBar progress = (ProgressBar) findViewById(progressId);

        String labelText = (String) info.get("message");
        if (labelText != null) 
        {
            label.setText(labelText);
        }

        Object progressValue = info.get("progress");
        Object progressMax = info.get("progressMax");

        // Both keys are needed; for example, progress 30 with progressMax 120 sets max 120 and
        // progress 30, a quarter-full bar. Otherwise the bar's mode is left unchanged.
        if (progressValue != null && progressMax != null) 
        {
            progress.setIndeterminate(false);
            progress.setMax(NumberUtil.toInt(progressMax));
            progress.setProgress(NumberUtil.toInt(progressValue));
        }

        // guiLoadProgress is not listed, so it only updates the label and bar without changing
        // visibility.
        if (name.equals("guiStartLoad") || name.equals("assetsStartPreload") || name.equals("assetsPreloadProgress"))
        {
            setHudVisible(true);
            invalidate();
        } 
        else if (name.equals("guiEndLoad") || name.equals("assetsEndPreload"))
        {
            setHudVisible(false);
        }
    }

    private void subscribeEvents() 
    {
        NotificationCenter.addObserver("guiStartLoad", null, this, updateTask);
        NotificationCenter.addObserver("guiLoadProgress", null, this, updateTask);
        NotificationCenter.addObserver("guiEndLoad", null, this, updateTask);

        NotificationCenter.addObserver("assetsStartPreload", null, this, updateTask);
        NotificationCenter.addObserver("assetsPreloadProgress", null, this, updateTask);
        NotificationCenter.addObserver("assetsEndPreload", null, this, updateTask);
    }

    private void setHudVisible(boolean makeVisible) 
    {
        if (DebugUtils.DEBUG)
        {
            DebugUtils.logger.log(0,"Info HUD makeVisible=%b", makeVisible);
        }
        // A view that is VISIBLE but faded to alpha 0 counts as hidden, so it can fade back in.
        boolean isVisible = getVisibility() == VISIBLE && getAlpha() > 0f;

        if (makeVisible && !isVisible)
        {
            float start = getAlpha();
            // An INVISIBLE view first gets a near-zero alpha and is made VISIBLE, then animates to
            // full opacity over 500 ms.
            if (getVisibility() == View.INVISIBLE)
            {
                start = 0.01f;
                setAlpha(start);
                setVisibility(View.VISIBLE);
            }
            
            ObjectAnimator alpha = ObjectAnimator.ofFloat(this, "alpha", start, 1.0f);
            alpha.setDuration(500L);
            alpha.start();
            
            bringToFront();
        } 
        else if (!makeVisible && isVisible)
        {
            // Fading out only lowers alpha to zero; visibility stays VISIBLE.
            ObjectAnimator alpha = ObjectAnimator.ofFloat(this, "alpha", getAlpha(), 0.0f);
            alpha.setDuration(500L);
            alpha.start();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) 
    {
        int w = getWidth(), h = getHeight();
        // Both paints are created together on the first draw, so checking strokePaint alone covers
        // fillPaint too.
        if (strokePaint == null) 
        {
            fillPaint = new Paint();

            fillPaint.setColor(Color.argb(60, 0, 0, 0));
            fillPaint.setAntiAlias(true);
            fillPaint.setStyle(Paint.Style.FILL);

            strokePaint = new Paint();
            strokePaint.setColor(Color.WHITE);
            strokePaint.setAntiAlias(true);
            strokePaint.setStrokeWidth(2.5f);
            strokePaint.setStyle(Paint.Style.STROKE);
        }

        // The fill is inset 1 px, and the 2.5 px stroke is inset 3 px so its half-width stays
        // inside the view. Both use 5 px corner radii.
        RectF f = new RectF(1f, 1f, w - 1f, h - 1f);
        canvas.drawRoundRect(f, 5f, 5f, fillPaint);
        f = new RectF(3f, 3f, w - 3f, h - 3f);
        canvas.drawRoundRect(f, 5f, 5f, strokePaint);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        setBackgroundColor(Color.TRANSPARENT);
        // The attribute constructor does not inflate or subscribe, so both happen here with the
        // infohud layout.
        inflate(getContext(), R.layout.infohud, this);
        subscribeEvents();
    }

    public InfoHUDView(Context context, AttributeSet attrs) {
        super(context, attrs);
        progressId = R.id.hud_progress;
        labelId = R.id.hud_label;
    }

}
