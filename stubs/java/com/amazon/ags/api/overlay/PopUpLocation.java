// Stand-in for Amazon GameCircle's pop-up locations (com.amazon.ags.api.overlay.PopUpLocation).
package com.amazon.ags.api.overlay;

public enum PopUpLocation {
    BOTTOM_CENTER, BOTTOM_LEFT, BOTTOM_RIGHT, TOP_CENTER, TOP_LEFT, TOP_RIGHT
}
