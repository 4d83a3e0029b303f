package androidx.coordinatorlayout;

public final class R {
    private R() {
    }

    public static final class attr {
        public static final int coordinatorLayoutStyle = 2130968871;
        public static final int keylines = 2130969151;
        public static final int layout_anchor = 2130969162;
        public static final int layout_anchorGravity = 2130969163;
        public static final int layout_behavior = 2130969164;
        public static final int layout_dodgeInsetEdges = 2130969213;
        public static final int layout_insetEdge = 2130969223;
        public static final int layout_keyline = 2130969224;
        public static final int statusBarBackground = 2130969537;

        private attr() {
        }
    }

    public static final class id {
        public static final int bottom = 2131296354;
        public static final int end = 2131296445;
        public static final int left = 2131296513;
        public static final int none = 2131296594;
        public static final int right = 2131296632;
        public static final int start = 2131296694;
        public static final int top = 2131296745;

        private id() {
        }
    }

    public static final class style {
        public static final int Widget_Support_CoordinatorLayout = 2131821651;

        private style() {
        }
    }

    public static final class styleable {
        public static final int CoordinatorLayout_Layout_android_layout_gravity = 0;
        public static final int CoordinatorLayout_Layout_layout_anchor = 1;
        public static final int CoordinatorLayout_Layout_layout_anchorGravity = 2;
        public static final int CoordinatorLayout_Layout_layout_behavior = 3;
        public static final int CoordinatorLayout_Layout_layout_dodgeInsetEdges = 4;
        public static final int CoordinatorLayout_Layout_layout_insetEdge = 5;
        public static final int CoordinatorLayout_Layout_layout_keyline = 6;
        public static final int CoordinatorLayout_keylines = 0;
        public static final int CoordinatorLayout_statusBarBackground = 1;
        public static final int[] CoordinatorLayout = new int[]{2130969151, 2130969537};
        public static final int[] CoordinatorLayout_Layout = new int[]{16842931, 2130969162, 2130969163, 2130969164, 2130969213, 2130969223, 2130969224};

        private styleable() {
        }
    }
}
