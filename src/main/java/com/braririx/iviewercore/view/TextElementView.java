/*
 * Draws a Label's text with the display theme, caching the text layout between frames. The cache
 * is cleared when the value changes, the view leaves the window or its bounds change, and onDraw
 * passes the cache to ViewDrawHelper.drawText and stores the layout it returns.
 */
package com.braririx.iviewercore.view;

import android.content.Context;
import android.graphics.Canvas;
import android.text.Layout;

import com.braririx.iviewercore.element.Element2;
import com.braririx.iviewercore.element.Label;
import com.braririx.iviewercore.util.ViewDrawHelper;

public final class TextElementView extends ModelView
{
	private Layout layout; // cached layout of the drawn text

	public TextElementView(Context context, Element2 model)
	{
		super(context, model);
	}

	@Override
	protected boolean onValueChanged(Object sender, String value)
	{
		layout = null;
		return true;
	}

	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		layout = null;
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		final Label model = (Label) this.model;
		// Nothing is drawn without a model, a project or a theme, and the cached layout is kept.
		if (model == null || model.getProject() == null || displayProperties.theme == null)
		{
			return;
		}

		layout = ViewDrawHelper.drawText(canvas, layout, model.getValue(), getDrawFrameCopy(), displayProperties.theme, model.isWordWrap());
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		super.onLayout(changed, left, top, right, bottom);
		// Only a real bounds change invalidates the cache, since the layout depends on the frame.
		if (changed)
		{
			layout = null;
		}
	}
}
