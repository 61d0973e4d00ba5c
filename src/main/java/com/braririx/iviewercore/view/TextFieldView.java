/*
 * Wraps an EditText and keeps it in step with an input element's value in both directions. User
 * edits reach the model through onTextChanged and updateValueFromInput, and mark this input as the
 * project's focused page group. When the model's value property changes, the new value is written
 * back with refreshText, except while this input is the focused one. suppressTextEvents tells
 * programmatic setText calls apart from typing, so writing a value back does not steal focus. The
 * theme supplies padding, font, colors, shadow and a BorderDrawable background; without a theme
 * the background is transparent.
 */
package com.braririx.iviewercore.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.braririx.iviewercore.animation.DisplayController;
import com.braririx.iviewercore.element.Element2;
import com.braririx.iviewercore.element.FrameSnapshot;
import com.braririx.iviewercore.element.InputElement;
import com.braririx.iviewercore.element.Project;
import com.braririx.iviewercore.element.Theme;
import com.braririx.iviewercore.util.ShadowSpec;
import com.braririx.iviewercore.util.StyleParser;

import java.beans.PropertyChangeEvent;

import static com.braririx.iviewercore.DebugUtils.DEBUG;
import static com.braririx.iviewercore.DebugUtils.checkAssertion;
import static com.braririx.iviewercore.DebugUtils.logger;

/**
 * View for text input elements.
 */
public final class TextFieldView extends ModelView2 implements TextWatcher, TextView.OnEditorActionListener {

    private final EditText editText;
    /**
     * True only while refreshText is setting the text, so onTextChanged can skip the selection
     * update.
     */
    private boolean suppressTextEvents;

    public TextFieldView(Context context, Element2 model) {
        super(context, model);

        InputElement inputElement = (InputElement)model;

        editText = new EditText(getContext());
        editText.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        editText.setLinksClickable(false);
        editText.setInputType(inputElement.getInputType());
        editText.setFadingEdgeLength(0);
        editText.setHorizontalFadingEdgeEnabled(false);
        editText.setOnEditorActionListener(this);

        String placeHolder = inputElement.getPlaceHolder();
        if (!placeHolder.isEmpty()) {
            editText.setHint(placeHolder);
        }

        Theme theme = getTheme();
        if (theme != null) {
            applyTheme(theme);
        }

        addView(editText);
    }

    private void applyTheme(Theme theme) {
        int bgColor = theme.getBackgroundColor();
        int fgColor = theme.getColor();

        // The border width is reused as padding on all sides, so text never draws over the border.
        int borderWidth = StyleParser.parseInt(theme.getProperty("border-width"));

        editText.setPadding(borderWidth, borderWidth, borderWidth, borderWidth);
        editText.setGravity(theme.getGravity());
        editText.setTypeface(theme.getTypeface());
        editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, theme.getFontSize());
        editText.setTextColor(fgColor);
        editText.setCompoundDrawables(null, null, null, null);

        Project project = model.getProject();
        // Initial background size comes from the unscaled model bounds; onLayout later resets it
        // to the laid-out frame.
        Rect bounds = project.unscaleRect(model.getBounds());
        Drawable background = new BorderDrawable(bgColor, borderWidth, theme.getBorderColor());
        background.setBounds(0, 0, bounds.width(), bounds.height());
        editText.setBackgroundDrawable(background);

        if (!((InputElement)model).getPlaceHolder().isEmpty()) {
            // Dividing the alpha halves it: an opaque foreground (255) gives a hint alpha of 127,
            // with the same RGB.
            final int dimFactor = 2;
            int hintColor = Color.argb(
                    Color.alpha(fgColor) / dimFactor,
                    Color.red(fgColor),
                    Color.green(fgColor),
                    Color.blue(fgColor));
            editText.setHintTextColor(hintColor);
        }

        ShadowSpec shadow = theme.getTextShadow();
        if (shadow != null && shadow.color != 0) {
            editText.setShadowLayer(shadow.radius, shadow.offsetX, shadow.offsetY, shadow.color);
        } else {
            // Explicitly clearing the shadow keeps one from an earlier theme from persisting.
            editText.setShadowLayer(0, 0, 0, 0);
        }
    }

    private void updateSelection(boolean selected) {
        Element2 element = model;
        if (element == null) {
            return;
        }

        Project project = element.getProject();
        if (project == null) {
            return;
        }

        DisplayController controller = getDisplayController();
        if (controller == null) {
            return;
        }

        // The portrait flag is passed to the project as the key for which focused-input slot to
        // use.
        boolean isInFocus = controller.isPortrait();

        if (selected) {
            project.setPageGroup((InputElement) element, isInFocus);
        } else if (project.getFocusedInput(isInFocus) == element) {
            project.setPageGroup(null, isInFocus);
        }
    }

    private void refreshText() {
        String text = "";

        Element2 element = this.model;
        if (element != null) {
            String value = element.getValue();

            if (DEBUG) {
                checkAssertion(value != null);
            }

            if (value != null) {
                text = value;
            }
        }

        if (DEBUG) logger.logInput(0, "Updating input field value to %s", text);

        // On the main thread the text is set directly; otherwise the same work is posted to the
        // view's thread.
        if (isOnMainThread()) {
            suppressTextEvents = true;
            try {
                // setText fires onTextChanged synchronously; the flag set just before keeps that
                // call from selecting the input, though it still updates the model.
                editText.setText(text);
            }
            catch(Exception e){
            }
            suppressTextEvents = false;
        } else {
            final String t = text;
            post(new Runnable() {
                @Override
                public void run() {
                    suppressTextEvents = true;
                    try {
                        editText.setText(t);
                    }
                    catch(Exception e){
                    }
                    suppressTextEvents = false;
                }
            });
        }
    }

    @Override
    public void destroy() {
        if(editText != null){
            // Detaches the editor-action listener before the base teardown.
            editText.setOnEditorActionListener(null);
        }
        super.destroy();
    }

    @Override
    protected void onModelPropertyChanged(PropertyChangeEvent event) {
        if (DEBUG) {
            checkAssertion(isOnMainThread());
        }

        Element2 element = model;
        if (element == null) {
            return;
        }

        Project project = element.getProject();
        if (project == null) {
            return;
        }

        if (event.getPropertyName().equals("value")) {
            DisplayController controller = getDisplayController();
            if (controller == null) {
                return;
            }

            // Skipped while this input is focused, so the model's echo of the user's own typing
            // cannot overwrite the field or move the cursor.
            if ((editText != null) && (project.getFocusedInput(controller.isPortrait()) != model)) {
                refreshText();
            }
        }

        else {
            super.onModelPropertyChanged(event);
        }
    }

    @Override
    protected boolean hasDrawableContent() {
        FrameSnapshot displayProperties = this.displayProperties;

        if (super.hasDrawableContent()) {
            return true;
        }

        // A theme with a border image also counts as drawable content, even when the base class
        // finds none.
        return displayProperties != null
                && displayProperties.theme != null
                && displayProperties.theme.getBorderImageUrl() != null;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // The watcher is added before refreshText, so the initial text also goes through
        // onTextChanged, with selection suppressed.
        editText.addTextChangedListener(this);
        refreshText();
    }

    @Override
    protected void onDetachedFromWindow() {
        editText.removeTextChangedListener(this);
        // Deselecting on detach keeps the project from holding a detached view as its focused
        // input.
        updateSelection(false);

        super.onDetachedFromWindow();
    }

    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            if (model != null) {
                ((InputElement) model).reload();
                updateSelection(false);
            }
        }

        return false;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (model != null) {
            FrameSnapshot displayProperties = this.displayProperties;
            Rect frame = displayProperties.frame;
            // The EditText fills the view's frame, and a BorderDrawable background is resized to
            // match so the border follows the frame.
            editText.layout(0, 0, frame.width(), frame.height());

            Drawable background = editText.getBackground();
            if (background instanceof BorderDrawable) {
                ((BorderDrawable)background).setBounds(0, 0, frame.width(), frame.height());
            }
        } else {
            editText.layout(0, 0, 0, 0);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int before, int count) {
        // unused
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        InputElement model = (InputElement)this.model;
        if (model == null) {
            return;
        }

        if (!suppressTextEvents) {
            // Only user edits mark this input as selected. The model is updated after every
            // change, including programmatic ones.
            updateSelection(true);
        }

        model.updateValueFromInput(s.toString());
    }

    @Override
    public void afterTextChanged(Editable s) {
        // unused
    }

    @Override
    public void setTheme(Theme theme) {
        super.setTheme(theme);

        // editText can be null only before the constructor has assigned it, and without a model
        // there are no bounds to size a background.
        if ((editText == null) || (model == null)) {
            return;
        }

        if (theme != null) {
            applyTheme(theme);
        } else {
            // With no theme the padding is zeroed and the background becomes fully transparent
            // with no border.
            editText.setPadding(0, 0, 0, 0);

            Rect bounds = model.getBounds();
            Drawable background = new BorderDrawable(Color.TRANSPARENT, 0, Color.TRANSPARENT);
            background.setBounds(0, 0, bounds.width(), bounds.height());
            editText.setBackgroundDrawable(background);
        }
    }

    /**
     * Moves keyboard focus to the wrapped EditText.
     */
    public void focusInput() {
        editText.requestFocus();
    }
}
