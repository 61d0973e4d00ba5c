/*
 * One visual state of a button, made of an image, a text label and a theme, with a state number
 * read from attribute "s". initialize creates the label with an empty frame, which Button later
 * resizes to its own size. setTheme pushes a new theme to both the image and the label. The copy
 * constructor duplicates the image and label but shares the theme and page.
 */
package com.braririx.iviewercore.element;

import static com.braririx.iviewercore.DebugUtils.DEBUG;

import android.graphics.Rect;

import com.braririx.iviewercore.DebugUtils;
import com.braririx.iviewercore.util.AttributeUtils;

import java.util.Set;

import org.xml.sax.Attributes;

public class ButtonState extends Element {

	protected final int state;
	protected ImageElement image;
	protected Label view;
	protected Theme theme;
	protected Project page;

	public ButtonState(Attributes attributes, Project page, boolean devMode) {
		this.page = page;
		state = AttributeUtils.getIntAttribute(attributes, "s", 0);
	}

	@Override
	public void initialize(String value) {
        // The label receives the state number and whatever theme is current at this point; a theme
        // set later reaches it through setTheme.
        view = new Label(new Rect(), state, theme, page);
        view.setValue(value);
	}

	public ButtonState(ButtonState other) {
        page = other.page;
        image = other.image != null ? new ImageElement(other.image) : null;
        view = other.view != null ? new Label(other.view) : null;
        theme = other.theme != null ? other.theme : null;
		state = other.state;
	}

	@Override
	public void setProperty(String key, Object value) {
        // A call with itself as the value is ignored, and only the "img" key is handled.
        if (value == this)
            return;
		if (key.equals("img")) {
			if (DEBUG)
				DebugUtils.checkAssertion(value instanceof ImageElement);
			image = (ImageElement) value;
		}
	}

    public void collectJoins(Set<String> digitalJoins, Set<String> analogJoins, Set<String> serialJoins) {
        if (theme != null)
            theme.collectResources(digitalJoins);
        if (image != null)
            image.collectJoins(digitalJoins, analogJoins, serialJoins);
    }

	public ImageElement getImage() {
		return image;
	}

	public Label getView() {
		return view;
	}

	public Theme getTheme() {
		return theme;
	}

	public void setTheme(Theme newTheme) {
		// The identity check skips re-theming the image and label when nothing changed.
		if (newTheme == theme)
			return;
		theme = newTheme;
		if (image != null)
			image.setTheme(theme);
		if (view != null)
			view.setTheme(theme);
	}
}
