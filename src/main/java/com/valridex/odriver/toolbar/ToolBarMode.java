/*
 * Selects how MainToolBar builds the toolbar; there only Minimized is treated differently.
 */
package com.valridex.odriver.toolbar;

public enum ToolBarMode {
    Full,
    Minimized,
    MinimizedWithRefresh,
    MinimizedWithoutBack

}
