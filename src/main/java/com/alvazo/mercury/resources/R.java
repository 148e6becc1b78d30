package com.alvazo.mercury.resources;

public final class R
{
    private R()
    {}

    public static final class color
    {
        private color()
        {}

        public static final int colorNotification = 0x7f030000;
        public static final int local_notification_color = 0x7f03000d;
    }

    public static final class drawable
    {
        private drawable()
        {}

        public static final int generic_icon_chest_big = 0x7f050013;
        public static final int generic_icon_dungeons_big = 0x7f050014;
        public static final int generic_icon_energy_big = 0x7f050015;
        public static final int generic_icon_envelope_big = 0x7f050016;
        public static final int generic_icon_poi_big = 0x7f050017;
        public static final int generic_icon_skullboy_big = 0x7f050018;
        public static final int ic_notification_icon = 0x7f05001b;
    }
    
    public static final class raw
    {
        private raw()
        {}

        public static final int chatmessage = 0x7f0a0000;
        public static final int chestready = 0x7f0a0001;
        public static final int dungeonteamready = 0x7f0a0002;
        public static final int energyfull = 0x7f0a0003;
        public static final int genericnotification = 0x7f0a0004;
        public static final int poi = 0x7f0a0005;
    }
    
    public static final class string
    {
        private string()
        {}
        public static final int default_notification_channel_id = 0x7f0b0017;
    }
}
