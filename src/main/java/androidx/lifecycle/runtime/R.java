package androidx.lifecycle.runtime;

public final class R {
    private R() {
    }

    public static final class id {
        /**
         * Reference from a view to its LifecycleOwner.
         */
        public static final int view_tree_lifecycle_owner = 2131428133;

        private id() {
        }

    }
}
