// Stand-in for io.keikai.ui.impl.DefaultUserActionManagerCtrl (Keikai spreadsheet, served by no registry).
package io.keikai.ui.impl;

import io.keikai.ui.UserActionHandler;
import io.keikai.ui.UserActionManager;

import java.util.HashMap;
import java.util.Map;

public class DefaultUserActionManagerCtrl implements UserActionManager {

    public enum Category {
        AUXACTION("aux");

        private final String name;

        Category(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * Starts empty, unlike Keikai's manager, which comes with default handlers: here getHandler
     * gives null until setHandler runs.
     */
    private final Map<String, UserActionHandler> handlers = new HashMap<>();

    @Override
    public void setHandler(String category, String action, UserActionHandler handler) {
        handlers.put(category + "/" + action, handler);
    }

    @Override
    public UserActionHandler getHandler(String category, String action) {
        return handlers.get(category + "/" + action);
    }
}
