/*
 * Single callback through which each link or printer event arrives as one request object.
 */
package ability.link;

import ability.core.AbilityMessage;

/**
 * How ConnectionKeeper reports link events (MessageType ids) and printer events to
 * AbilityInterface.
 */
public interface EventListener {
    void onEvent(AbilityMessage.AbilityRequest request);
}
