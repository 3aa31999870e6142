package com.valtemex.tracker;

/**
 * Resource IDs used by the app.
 */
public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int ic_stat_track     = 0x7f040016;
        public static int ic_launcher_full  = 0x7f040015;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f080000;
    }

    public static final class string {
        private string() {}
        public static int app_name        = 0x7f090000;
        public static int notif_channel   = 0x7f090016;
        public static int notif_sharing   = 0x7f090017;
        public static int notif_stopped   = 0x7f090018;
        public static int dl_failed       = 0x7f090013;
        public static int dl_saved        = 0x7f090014;
        public static int dl_started      = 0x7f090015;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 0x7f0c0000;
    }
}
