package me.dm7.barcodescanner.core;

public final class R {
    public static final class color {
        public static final int viewfinder_border;
        public static final int viewfinder_laser;
        public static final int viewfinder_mask;

        // Assigned at class initialization, so the values are not compile-time constants
        static {
            viewfinder_border = 2131230805;
            viewfinder_laser = 2131230806;
            viewfinder_mask = 2131230807;
        }
    }

    public static final class id {
        public static final int camera_preview = 2131362000;
        public static final int view_finder_view = 2131362001;
    }

    public static final class integer {
        public static final int viewfinder_border_length;
        public static final int viewfinder_border_width;

        // Assigned at class initialization, so the values are not compile-time constants
        static {
            viewfinder_border_length = 2131427330;
            viewfinder_border_width = 2131427331;
        }
    }

    public static final class layout {
        public static final int merge_camera_preview_view_finder = 2130903098;
    }
}
