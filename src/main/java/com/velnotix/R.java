package com.velnotix;

public final class R {
    private R() {}

    public static final class string {
        public static final int changelog_close=0x7F0C001C;
        public static final int dmi_byvejr=0x7F0C0021;
        public static final int giv_positiv_feedback=0x7F0C0023;
        public static final int ok=0x7F0C002C;
        public static final int send_email=0x7F0C0035;
        public static final int send_forslag=0x7F0C0036;
        public static final int title_changelog=0x7F0C0038;
        public static final int velkommen=0x7F0C0039;
        public static final int versions_historie=0x7F0C003A;
        private string() {}
    }

    public static final class style {
        public static final int AppBaseTheme=0x7F0D0005;
        public static final int AppTheme=0x7F0D0006;
        private style() {}
    }

    public static final class xml {
        public static final int changelog=0x7F0F0000;
        private xml() {}
    }

}
