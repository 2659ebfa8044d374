/*
 * Tracks at most one open tab, its stored card details, and UI state tied to it. A tab counts as
 * open only after updateTab has given it a card token, not merely after openTab.
 */
package de.briredex.ife.bc.manager;

import de.briredex.ife.bc.logger.L;
import de.briredex.ife.bc.model.OpenTab;

import org.json.JSONArray;

public class OpenTabManager {

    private OpenTab tab = null;
    public boolean openTabClicked = false;
    public JSONArray properties;

    public OpenTab getTab() {
        return tab;
    }

    public boolean hasOpenTab() {
        return tab != null && tab.CCToken != null;
    }

    public void closeTab() {
        tab = null;
        openTabClicked = false;
    }

    public void openTab(String tabId) {
        // Rejects null, empty and the literal text "null"; a valid id replaces any current tab and
        // clears properties but leaves openTabClicked as it was.
        if (tabId != null && tabId.length() > 0 && !tabId.equals("null")) {
            tab = new OpenTab(tabId);
            L.d(this.getClass().getSimpleName(), "tab is opened with tabId: " + tab.getTabId());
            properties = null;
        }
    }

    public void updateTab(String tabId, String token, String name, String mm, String yy) {
        // Applies only when tabId matches the current tab; each null argument leaves that field
        // unchanged.
        if (tabId.equals(tab.getTabId())) {
            if (token != null) {
                tab.CCToken = token;
            }
            if (name != null) {
                tab.CCName = name;
            }
            if (mm != null) {
                tab.CCDateMonth = mm;
            }
            if (yy != null) {
                tab.CCDateYear = yy;
            }
        }
    }

}
