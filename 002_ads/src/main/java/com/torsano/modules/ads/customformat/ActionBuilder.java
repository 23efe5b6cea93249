/*
 * Turns loose ad fields into a StorytellerAdAction. Action types are matched without regard to
 * case, and each kind needs a non-blank target: the URL for web, inApp and externalApp, and the
 * store id for store.
 */
package com.torsano.modules.ads.customformat;

import com.torsano.domain.entities.ads.StorytellerAdAction;

import kotlin.text.StringsKt;

public final class ActionBuilder {
    // Maps the action type to an ad action; null when the type is unknown or its target is blank.
    public static StorytellerAdAction buildAction(String actionType, String url, String label, String storeId) {
        if (StringsKt.equals(actionType, "web", true) && url != null && !StringsKt.isBlank(url)) {
            return StorytellerAdAction.Companion.createWebAction(url, label);
        }
        if (StringsKt.equals(actionType, "inApp", true) && url != null && !StringsKt.isBlank(url)) {
            return StorytellerAdAction.Companion.createInAppAction(url, label);
        }
        if (StringsKt.equals(actionType, "externalApp", true) && url != null && !StringsKt.isBlank(url)) {
            return StorytellerAdAction.Companion.createExternalAppAction(url, label);
        }
        // Any other type, including null, ends here. For example, type "STORE" with storeId "  "
        // returns null, while "Store" with "123" goes on to build the store action.
        if (!StringsKt.equals(actionType, "store", true) || storeId == null || StringsKt.isBlank(storeId)) {
            return null;
        }
        return StorytellerAdAction.Companion.createStoreAction(storeId, label);
    }

    /**
     * Returns null for a null value, otherwise the value's toString with surrounding whitespace
     * trimmed; for example, "  abc " becomes "abc".
     */
    public static final String toTrimmedString(Object value) {
        String text;
        if (value == null || (text = value.toString()) == null) {
            return null;
        }
        return StringsKt.trim(text).toString();
    }
}
