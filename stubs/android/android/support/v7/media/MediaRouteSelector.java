// Stand-in for the v7 MediaRouter library: android.support.v7.media.MediaRouteSelector.
package android.support.v7.media;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The control categories a MediaRouter callback asks for. */
public final class MediaRouteSelector {
    private final List<String> controlCategories;

    private MediaRouteSelector(List<String> controlCategories) {
        this.controlCategories = Collections.unmodifiableList(controlCategories);
    }

    public static final class Builder {
        private final List<String> controlCategories = new ArrayList<>();

        /**
         * A null category is stored here, while the library's Builder throws
         * IllegalArgumentException for it.
         */
        public Builder addControlCategory(String category) {
            if (!controlCategories.contains(category)) {
                controlCategories.add(category);
            }
            return this;
        }

        public MediaRouteSelector build() {
            return new MediaRouteSelector(new ArrayList<>(controlCategories));
        }
    }
}
