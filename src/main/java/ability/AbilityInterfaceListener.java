/*
 * Declares the one callback through which incoming requests reach the app.
 */
package ability;

import ability.core.AbilityMessage;

/**
 * Where AbilityInterface hands every message meant for the app (MyApplication passes a lambda).
 */
public interface AbilityInterfaceListener {
    void onMessage(AbilityMessage.AbilityRequest request);
}
