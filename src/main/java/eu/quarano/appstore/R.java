package eu.quarano.appstore;

public final class R {
    private R() {
    }

    public static final class color {
        public static int accent = 0x7f050019;
        public static int accent_dark = 0x7f05001a;
        public static int black = 0x7f050023;
        public static int faint = 0x7f05005e;
        public static int grey_bg = 0x7f050061;
        public static int grey_line = 0x7f050062;
        public static int grey_text = 0x7f050063;
        public static int ink = 0x7f050066;
        public static int white = 0x7f05030d;

        private color() {
        }
    }

    public static final class drawable {
        public static int btn_accent = 0x7f070079;
        public static int search_bg = 0x7f0700e2;

        private drawable() {
        }
    }

    public static final class id {
        public static int appIcon = 0x7f08004a;
        public static int appMeta = 0x7f08004b;
        public static int appName = 0x7f08004c;
        public static int appStatus = 0x7f08004d;
        public static int appVersion = 0x7f08004e;
        public static int btnPrimary = 0x7f08005d;
        public static int btnRemove = 0x7f08005e;
        public static int emptyText = 0x7f08009f;
        public static int list = 0x7f0800dc;
        public static int searchBox = 0x7f080161;
        public static int swipe = 0x7f08018f;
        public static int toolbarProgress = 0x7f0801b3;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 0x7f0b001c;
        public static int item_app = 0x7f0b002f;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0001;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f0f001c;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_AppStore = 0x7f100221;

        private style() {
        }
    }

    public static final class xml {
        public static int file_paths = 0x7f120000;

        private xml() {
        }
    }
}
