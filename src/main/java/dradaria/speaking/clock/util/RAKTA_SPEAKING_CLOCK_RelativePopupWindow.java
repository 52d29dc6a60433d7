/*
 * A PopupWindow shown against an anchor view: one vertical and one horizontal position say where
 * the popup stands beside the anchor.
 */
package dradaria.speaking.clock.util;

import android.view.Gravity;
import android.view.View;
import android.widget.PopupWindow;

public class RAKTA_SPEAKING_CLOCK_RelativePopupWindow extends PopupWindow {

    public static final int VERTICAL_CENTER = 0;
    public static final int ABOVE = 1;
    public static final int BELOW = 2;
    public static final int ALIGN_TOP = 3;
    public static final int ALIGN_BOTTOM = 4;

    public static final int HORIZONTAL_CENTER = 0;
    public static final int TO_LEFT = 1;
    public static final int TO_RIGHT = 2;
    public static final int ALIGN_LEFT = 3;
    public static final int ALIGN_RIGHT = 4;

    /**
     * Offsets are taken from the anchor's bottom left corner, where showAsDropDown puts the popup.
     */
    public void showOnAnchor(View anchor, int vertPos, int horizPos) {
        int w = getWidth(), h = getHeight();
        int aw = anchor.getWidth(), ah = anchor.getHeight();
        int y;
        switch (vertPos) {
            case ABOVE: y = -ah - h; break;
            case BELOW: y = 0; break;
            case ALIGN_TOP: y = -ah; break;
            case ALIGN_BOTTOM: y = -h; break;
            default: y = -(ah + h) / 2;
        }
        int x;
        switch (horizPos) {
            case TO_LEFT: x = -w; break;
            case TO_RIGHT: x = aw; break;
            case ALIGN_LEFT: x = 0; break;
            case ALIGN_RIGHT: x = aw - w; break;
            default: x = (aw - w) / 2;
        }
        showAsDropDown(anchor, x, y, Gravity.NO_GRAVITY);
    }

}
