package androidx.recyclerview;

public final class R {
    private R() {}

    public static final class attr {
        /** RecyclerView 快速滚动开关。 */
        public static int fastScrollEnabled = 2130903507;

        /** RecyclerView 快速滚动拖块样式。 */
        public static int fastScrollVerticalThumbDrawable = 2130903510;

        /** RecyclerView 快速滚动轨道样式。 */
        public static int fastScrollVerticalTrackDrawable = 2130903511;

        /** RecyclerView 横向滚动时的快速滚动拖块样式。 */
        public static int fastScrollHorizontalThumbDrawable = 2130903508;

        /** RecyclerView 横向滚动时的快速滚动轨道样式。 */
        public static int fastScrollHorizontalTrackDrawable = 2130903509;

        /** RecyclerView 使用的布局管理器。 */
        public static int layoutManager = 2130903673;

        /** RecyclerView 翻转布局。 */
        public static int reverseLayout = 2130903976;

        /** 网格样式的列数。 */
        public static int spanCount = 2130904033;

        /** 堆叠起始位置。 */
        public static int stackFromEnd = 2130904044;

        /** RecyclerView 默认样式标记。 */
        public static int recyclerViewStyle = 2130903970;

        private attr() {}
    }

    public static final class dimen {
        /** RecyclerView 快速滚动轨道宽度。 */
        public static int fastscroll_default_thickness = 2131099792;

        /** RecyclerView 快速滚动拖块与边缘的距离。 */
        public static int fastscroll_margin = 2131099793;

        /** RecyclerView 开启快速滚动前允许的最小可拖动范围。 */
        public static int fastscroll_minimum_range = 2131099794;

        /** ItemTouchHelper 拖拽或滑动时每帧允许的最大滚动距离。 */
        public static int item_touch_helper_max_drag_scroll_per_frame = 2131099802;

        /** ItemTouchHelper 滑动逃逸的最大速度。 */
        public static int item_touch_helper_swipe_escape_max_velocity = 2131099803;

        /** ItemTouchHelper 滑动逃逸的最低速度。 */
        public static int item_touch_helper_swipe_escape_velocity = 2131099804;

        private dimen() {}
    }

    public static final class id {
        /** ItemTouchHelper 临时提升 itemView 层级时记录的原始 elevation。 */
        public static int item_touch_helper_previous_elevation = 2131231087;

        private id() {}
    }

    public static final class styleable {
        /** RecyclerView 属性数组索引：android:orientation。 */
        public static int RecyclerView_android_orientation = 0;
        /** RecyclerView 属性数组索引：android:clipToPadding。 */
        public static int RecyclerView_android_clipToPadding = 1;
        /** RecyclerView 属性数组索引：android:descendantFocusability。 */
        public static int RecyclerView_android_descendantFocusability = 2;
        /** RecyclerView 属性数组索引：fastScrollEnabled。 */
        public static int RecyclerView_fastScrollEnabled = 3;
        /** RecyclerView 属性数组索引：fastScrollHorizontalThumbDrawable。 */
        public static int RecyclerView_fastScrollHorizontalThumbDrawable = 4;
        /** RecyclerView 属性数组索引：fastScrollHorizontalTrackDrawable。 */
        public static int RecyclerView_fastScrollHorizontalTrackDrawable = 5;
        /** RecyclerView 属性数组索引：fastScrollVerticalThumbDrawable。 */
        public static int RecyclerView_fastScrollVerticalThumbDrawable = 6;
        /** RecyclerView 属性数组索引：fastScrollVerticalTrackDrawable。 */
        public static int RecyclerView_fastScrollVerticalTrackDrawable = 7;
        /** RecyclerView 属性数组索引：layoutManager。 */
        public static int RecyclerView_layoutManager = 8;
        /** RecyclerView 属性数组索引：reverseLayout。 */
        public static int RecyclerView_reverseLayout = 9;
        /** RecyclerView 属性数组索引：spanCount。 */
        public static int RecyclerView_spanCount = 10;
        /** RecyclerView 属性数组索引：stackFromEnd。 */
        public static int RecyclerView_stackFromEnd = 11;
        /** RecyclerView 属性数组，顺序与上面的索引一致。 */
        public static int[] RecyclerView = {
                android.R.attr.orientation,
                android.R.attr.clipToPadding,
                android.R.attr.descendantFocusability,
                R.attr.fastScrollEnabled,
                R.attr.fastScrollHorizontalThumbDrawable,
                R.attr.fastScrollHorizontalTrackDrawable,
                R.attr.fastScrollVerticalThumbDrawable,
                R.attr.fastScrollVerticalTrackDrawable,
                R.attr.layoutManager,
                R.attr.reverseLayout,
                R.attr.spanCount,
                R.attr.stackFromEnd
        };

        private styleable() {}
    }
}
