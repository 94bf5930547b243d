package net.bradalin.smw.wear;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int colorAccent = 0x7F020002;
        public static int colorPrimary = 0x7F020003;
        public static int colorPrimaryDark = 0x7F020004;
        public static int ic_launcher_background = 0x7F020010;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_smw = 0x7F040015;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7F080000;
        public static int ic_launcher_foreground = 0x7F080001;
        public static int ic_launcher_round = 0x7F080002;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7F090000;
    }

    public static final class style {
        private style() {}

        public static int WearGameTheme = 0x7F0A0005;
    }
}
