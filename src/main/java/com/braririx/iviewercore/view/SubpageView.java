/*
 * Displays a Subpage model by building one child view per model child, and can sit under a
 * SubpageRef whose frame snapshot sets its alpha, scale, rotation and theme. When reused as a list
 * cell, the first configure swaps in a copy of the original model and rebinds child holders to the
 * copy's children. Later configures reset the copy's children from the original and attach the
 * model to a list item. configure(null, -1) detaches a copied model, and reset() runs that and
 * then prepares for reuse with registration.
 */
package com.braririx.iviewercore.view;

import android.content.Context;
import android.view.View;

import android.animation.Animator;

import com.braririx.iviewercore.DebugUtils;
import com.braririx.iviewercore.element.Element2;
import com.braririx.iviewercore.element.FrameSnapshot;
import com.braririx.iviewercore.element.ListComponent;
import com.braririx.iviewercore.element.ListItem;
import com.braririx.iviewercore.element.Subpage;
import com.braririx.iviewercore.element.SubpageRef;
import com.braririx.iviewercore.util.PropertyChangeBroadcaster;
import com.braririx.iviewercore.util.Strings;

import java.util.List;

public final class SubpageView extends ModelView2
{
	/**
	 * The model given at construction; unlike the current model it is never replaced, so later
	 * reuses copy child state from it.
	 */
	protected final Subpage originalModel;
	protected SubpageRef pageSubpageElement;
	protected ListItem contentItem;
	/**
	 * -1 when not configured for a list, otherwise the item index passed to configure.
	 */
	protected int listIndex;
	protected boolean hiding;
	protected Animator transitionAnimator;

	public SubpageView(Context context, Subpage model)
	{
		super(context, model, model.getTheme());

		originalModel = model;
		setClipChildren(model.isClip());

		for (final Element2 child : model.getChildren())
		{
			addView(ModelView.create(context, child));
		}
	}

	public SubpageView(Context context, Subpage model, SubpageRef pageSubpageElement)
	{
		super(context, model, model.getTheme());

		originalModel = model;
		setClipChildren(model.isClip());
		setPageSubpageElement(pageSubpageElement);

		for (final Element2 child : model.getChildren())
		{
			addView(ModelView.create(context, child));
		}
	}

	public
	Subpage getOriginalModel()
	{
		return originalModel;
	}

	public SubpageRef getPageSubpageElement()
	{
		return pageSubpageElement;
	}

	public Animator getTransitionAnimator()
	{
		return transitionAnimator;
	}

	@Override
	protected boolean isTouchBlocked()
	{
		// Without a reference this returns true.
		return pageSubpageElement != null ? pageSubpageElement.isClickable() : true;
	}

	/**
	 * Acts only when both models are present; with registerElements true and an already duplicated
	 * model it does nothing.
	 */
	private void prepareForListReuse(final boolean registerElements)
	{
		final
		Subpage subpage = (Subpage) this.model;
		final Subpage originalModel = this.originalModel;
		if (DebugUtils.DEBUG)
		{
			DebugUtils.logger.log(2, "Subpage '%s' prepareForListReuse (%s), registerElements=%b", subpage.getSubpageName(), subpage == originalModel ? "will duplicate" : "already duplicated", registerElements);
		}
		if (subpage != null && originalModel != null)
		{
			final List<Element2> originalItems = originalModel.getChildren();

			if (originalModel == model)
			{
				// first reuse in a list: work on a copy of the original subpage
				final Subpage instance = (Subpage) originalModel.copy();
				if (registerElements)
				{
					instance.register();

					for (final Element2 element : instance.getChildren())
					{
						element.register();
					}
				}
				setModel(instance);

				final List<Element2> instanceItems = instance.getChildren();
				// Child views still hold the original children, so each is matched by its position
				// in the original list and rebound to the copy's child at the same index; this
				// assumes copy() keeps child order.
				for (int i = 0, n = getChildCount(); i < n; ++i)
				{
					final View subview = getChildAt(i);
					if (subview instanceof ModelHolder)
					{
						final ModelHolder holder = (ModelHolder) subview;
						int index = originalItems.indexOf(holder.getModel());
						if (DebugUtils.DEBUG)
						{
							DebugUtils.checkAssertion(index != -1);
						}
						holder.setModel(instanceItems.get(index));
					}
				}
			}
			else if (!registerElements)
			{
				// The copy's children are reset in place from the original's, pairing by index, so
				// values left by the previous list item don't leak into the next.
				final List<Element2> items = subpage.getChildren();
				final int itemCount = items.size();

				if (DebugUtils.DEBUG)
				{
					DebugUtils.checkAssertion(itemCount == originalItems.size());
				}
				for (int i = 0; i < itemCount; ++i)
				{
					items.get(i).copyFrom(originalItems.get(i));
				}
			}
		}
	}

	@Override
	public void attachModel()
	{
		// With no display properties nothing is attached; a reference with a project is captured
		// in place of the default attachment.
		if (displayProperties != null)
		{
			if (pageSubpageElement != null && pageSubpageElement.getProject() != null)
			{
				displayProperties.capture(pageSubpageElement);
			}
			else
			{
				super.attachModel();
			}
		}
	}

	public void reset()
	{
		// Deconfiguring first detaches any copied model before reuse is prepared.
		configure(null, -1);
		prepareForListReuse(true);
	}

	/** Redraws the view without the reference's display properties. */
	private void resetDisplay()
	{
		setAlpha(1f);
		setScaleX(1f);
		setScaleY(1f);
		setRotation(0f);
		setRotationX(0f);
		setRotationY(0f);
		requestLayout();
		invalidate();
	}

	public void setHiding(boolean hiding)
	{
		this.hiding = hiding;
	}

	public void setPageSubpageElement(SubpageRef pageSubpageElement)
	{
		// Passing the current reference again does nothing, so the listener is never added twice.
		if (pageSubpageElement != this.pageSubpageElement)
		{
			if (this.pageSubpageElement != null)
			{
				PropertyChangeBroadcaster kvo = this.pageSubpageElement.getKvo();

				if (kvo != null)
				{
					kvo.removeListener(this);
				}
			}
			this.pageSubpageElement = pageSubpageElement;

			if (this.pageSubpageElement != null)
			{
				// The new snapshot becomes the display properties and its frame values are applied
				// to the view's transform.
				final FrameSnapshot frame = this.displayProperties = new FrameSnapshot(this.pageSubpageElement);
				PropertyChangeBroadcaster kvo = this.pageSubpageElement.getKvo();

				if (kvo != null)
				{
					kvo.addListener(this);
				}
				setTheme(this.pageSubpageElement.getTheme());
				setAlpha(frame.alpha);
				setScaleX(frame.scale);
				setScaleY(frame.scale);
				setRotation(frame.zRotation);
				setRotationX(frame.xRotation);
				setRotationY(frame.yRotation);

				requestLayout();
				invalidate();
			}
			else
			{
				displayProperties = null;
				resetDisplay();
			}
		}
	}

	public void setTransitionAnimator(Animator transitionAnimator)
	{
		// An earlier animator is cancelled only when a new non-null one replaces it; passing null
		// just drops the reference.
		if (transitionAnimator != null && this.transitionAnimator != null)
		{
			this.transitionAnimator.cancel();
		}
		this.transitionAnimator = transitionAnimator;
	}

	public void configure(final ListComponent component, final int index)
	{
		if (DebugUtils.DEBUG)
		{
			if (index == -1)
			{
				DebugUtils.logger.log(2, "Deconfigure subpage view (was at list index %d)", listIndex);
			}
			else
			{
				DebugUtils.logger.log(2, "Configure subpage view for list with list=%s" + " item index=%d" + " contentItem=%s", component == null ? "null" : component.getJoinName(), index, Strings.describe(component.getItem(index)));
			}
		}

		if (model == null)
		{
			return;
		}

		// Only a copied model is detached; the original model is left attached.
		if (index == -1 && model != originalModel)
		{
			for (final Element2 child : ((Subpage) model).getChildren())
			{
				child.detach();
			}
			model.detach();
		}

		contentItem = null;
		listIndex = index;

		if (index >= 0)
		{
			// Reset before attaching so the new item binds onto original values; e.g. index 3
			// stores listIndex 3 and attaches component.getItem(3).
			prepareForListReuse(false);

			contentItem = component.getItem(index);
			if (DebugUtils.DEBUG)
			{
				DebugUtils.checkAssertion(contentItem != null);
			}
			model.attachToList(component, contentItem, index);
		}
	}
}
