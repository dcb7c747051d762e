package androidx.cardview;

public final class R {
    private R() {
    }

    public static final class attr {
        /**
         * Color to apply to the CardView's background.
         */
        public static final int cardBackgroundColor = 2130968738;
        /**
         * Corner radius for the CardView.
         */
        public static final int cardCornerRadius = 2130968739;
        /**
         * The amount of Z-axis elevation for the CardView.
         */
        public static final int cardElevation = 2130968740;
        /**
         * The amount of Z-axis shadow maximum size for the CardView.
         */
        public static final int cardMaxElevation = 2130968742;
        /**
         * Whether CardView should add extra padding to content to avoid overlaps with
         * rounded corners.
         */
        public static final int cardPreventCornerOverlap = 2130968743;
        /**
         * Whether CardView should add extra padding to content to avoid overlaps between the
         * card and the shadows.
         */
        public static final int cardUseCompatPadding = 2130968744;
        /**
         * <p>Default style for CardView. Allows using CardView in custom styles more easily.</p>
         */
        public static final int cardViewStyle = 2130968745;
        /**
         * Inner padding between the edges of the Card and children of the CardView.
         */
        public static final int contentPadding = 2130968909;
        /**
         * Inner padding between the bottom edge of the Card and children of the CardView.
         */
        public static final int contentPaddingBottom = 2130968910;
        /**
         * Inner padding between the left edge of the Card and children of the CardView.
         */
        public static final int contentPaddingLeft = 2130968912;
        /**
         * Inner padding between the right edge of the Card and children of the CardView.
         */
        public static final int contentPaddingRight = 2130968913;
        /**
         * Inner padding between the top edge of the Card and children of the CardView.
         */
        public static final int contentPaddingTop = 2130968915;

        private attr() {
        }

    }

    public static final class color {
        public static final int cardview_dark_background = 2131099747;
        public static final int cardview_light_background = 2131099748;
        public static final int cardview_shadow_end_color = 2131099749;
        public static final int cardview_shadow_start_color = 2131099750;

        private color() {
        }

    }

    public static final class dimen {
        /**
         * Compatibility inset size for the card shadow.
         */
        public static final int cardview_compat_inset_shadow = 2131165273;
        /**
         * Default elevation.
         */
        public static final int cardview_default_elevation = 2131165274;
        /**
         * Default CardView radius.
         */
        public static final int cardview_default_radius = 2131165275;

        private dimen() {
        }

    }

    public static final class style {
        /**
         * <p>Base style for CardView. Defines the default values for CardView attributes.</p>
         */
        public static final int Base_CardView = 2132082720;
        /**
         * <p>Default style for CardView. Allows using CardView in custom styles more easily.</p>
         */
        public static final int CardView = 2132083005;
        public static final int CardView_Dark = 2132083006;
        public static final int CardView_Light = 2132083007;

        private style() {
        }

    }

    public static final class styleable {
        public static final int CardView_android_minHeight = 1;
        public static final int CardView_android_minWidth = 0;
        public static final int CardView_cardBackgroundColor = 2;
        public static final int CardView_cardCornerRadius = 3;
        public static final int CardView_cardElevation = 4;
        public static final int CardView_cardMaxElevation = 5;
        public static final int CardView_cardPreventCornerOverlap = 6;
        public static final int CardView_cardUseCompatPadding = 7;
        public static final int CardView_contentPadding = 8;
        public static final int CardView_contentPaddingBottom = 9;
        public static final int CardView_contentPaddingLeft = 10;
        public static final int CardView_contentPaddingRight = 11;
        public static final int CardView_contentPaddingTop = 12;
        public static final int[] CardView = {
                16843071, 16843072, 2130968738, 2130968739, 2130968740,
                2130968742, 2130968743, 2130968744, 2130968909, 2130968910,
                2130968912, 2130968913, 2130968915
        };

        private styleable() {
        }

    }
}
