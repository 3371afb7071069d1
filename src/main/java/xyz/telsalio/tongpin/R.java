package xyz.telsalio.tongpin;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_media_notification = 2130968578;
        public static int ic_tongpin = 2130968579;
        public static int ic_tongpin_background = 2130968580;
        public static int ic_tongpin_foreground = 2130968581;

        private drawable() {}
    }

    public static final class string {
        public static int app_name = 2131230720;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 2131296256;
        public static int UpdateDialogAnimation = 2131296262;

        private style() {}
    }

    public static final class xml {
        public static int no_backup = 2131427328;
        public static int update_file_paths = 2131427329;

        private xml() {}
    }
}
