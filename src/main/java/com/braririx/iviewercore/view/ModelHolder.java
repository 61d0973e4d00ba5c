/*
 * Contract for views that hold an Element2 model and its FrameSnapshot, which parent layouts read
 * to place their children.
 */
package com.braririx.iviewercore.view;

import com.braririx.iviewercore.element.Element2;
import com.braririx.iviewercore.element.FrameSnapshot;

public interface ModelHolder {

    void attachModel();

    FrameSnapshot getDisplayProperties();

    <T extends Element2> T getModel();

    void setModel(Element2 m);

}
