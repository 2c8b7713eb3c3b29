package com.jalrozo.android;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int close=0x7f020000;
        public static final int ic_launcher=0x7f020001;
        public static final int ic_launcher_iconnect=0x7f020002;
        public static final int ic_launcher_king=0x7f020003;
        public static final int ic_launcher_kingoslots=0x7f020004;
        public static final int ic_launcher_ngclient=0x7f020005;
        public static final int ic_launcher_prod=0x7f020006;
        public static final int ic_launcher_regking=0x7f020007;
        public static final int ic_launcher_slotobit=0x7f020008;
        public static final int ic_launcher_slotoria=0x7f020009;
        public static final int ic_launcher_vipng=0x7f02000a;
        public static final int ic_launcher_vlkn=0x7f02000b;
        public static final int ic_launcher_vulkorig=0x7f02000c;
    }
    public static final class layout {
        public static final int main=0x7f030000;
    }
    public static final class string {
        public static final int app_name_mobile=0x7f040000;
        public static final int app_name_mobile_dev=0x7f040001;
        public static final int app_name_netgame=0x7f040005;
        public static final int app_name_nobrand=0x7f040006;
        public static final int app_name_iconnect=0x7f040008;
        public static final int app_name_king=0x7f040007;
        public static final int app_name_regking=0x7f040009;
        public static final int app_name_regnetgame=0x7f04000a;
        public static final int app_name_regvlkn=0x7f04000b;
        public static final int app_name_slotobit=0x7f040002;
        public static final int app_name_slotoria=0x7f040004;
        public static final int app_name_vlkn=0x7f040003;
        public static final int appsflyer_token_Dev=0x7f04000d;
        public static final int appsflyer_token_RegKing=0x7f04000f;
        public static final int google_analitycs_token_Dev=0x7f04000c;
        public static final int google_analitycs_token_RegKing=0x7f04000e;
        public static final int no_memory_message=0x7f040010;
    }
}
