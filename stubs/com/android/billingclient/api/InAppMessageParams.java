package com.android.billingclient.api;

import java.util.HashSet;
import java.util.Set;

/** Part of the Play Billing stand-in (see BillingClient). */
public class InAppMessageParams {
    public @interface InAppMessageCategoryId {
        int TRANSACTIONAL = 2;
    }

    final Set<Integer> categoriesToShow = new HashSet<>();

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final InAppMessageParams params = new InAppMessageParams();

        public Builder addInAppMessageCategoryToShow(int categoryId) {
            params.categoriesToShow.add(categoryId);
            return this;
        }

        public InAppMessageParams build() {
            return params;
        }
    }
}
