package com.evnomex.videoconsulta.utils;

public final class R {

    private R(){}

    public final static class color{
        public static int colorPrimary = 2131099720;
        public static int colorPrimaryDark = 2131099721;
        public static int colorAccent = 2131099719;
        public static int evnomexBlue = 2131099829;
        public static int invitationGray = 2131099768;
        public static int red = 2131099825;
        public static int redBackground = 2131099826;
        public static int white = 2131099845;
        public static int textColorPrimary = 2131099841;
        public static int textColorSecondary = 2131099842;

        private color(){}
    }

    public final static class drawable{
        public static int rounded_close_button_background = 2131230907;
        public static int rounded_kick_button_background = 2131230908;
        public static int rounded_background_gray = 2131230906;
        public static int rounded_background_blue = 2131230905;
        public static int quality_background = 2131230904;
        public static int ic_nq_close = 2131230871;
        public static int ic_alert = 2131230854;
        public static int ic_nq_wifi = 2131230872;
        public static int user_invited_left_background = 2131230912;
        public static int ic_user_add_solid = 2131230880;
        public static int ic_user_solid = 2131230882;

        private drawable(){}
    }

    public final static class font{
        public static int montserrat_regular = 2131296257;
        public static int montserrat_medium = 2131296256;

        private font(){}
    }

    public final static class id{
        public static int container_invitation_waiting = 2131361929;
        public static int btn_kick = 2131361901;
        public static int btn_add_invitation = 2131361898;
        public static int container_invitation_streaming = 2131361928;
        public static int btn_close = 2131361899;
        public static int tv_quality_text = 2131362229;
        public static int quality_video_banner = 2131362114;
        public static int tv_quality_title = 2131362230;
        public static int img_quality = 2131362039;

        private id(){}
    }

    public final static class layout{
        public static int quality_video_view = 2131558496;
        public static int invited_user_waiting_connection_layout = 2131558461;
        public static int invited_user_left_layout = 2131558459;
        public static int invited_user_stream_layout = 2131558460;
        public static int invitation_button_layout = 2131558458;

        private layout(){}
    }

    public final static class raw{
        public static int network_qualities = 2131689472;

        private raw(){}
    }

    public final static class string{
        public static int INVITED_USER_LEFT_TEXT = 2131755025;
        public static int INVITED_USER_WAITING_TITLE = 2131755027;
        public static int INVITED_USER_WAITING_TEXT = 2131755026;
        public static int INVITED_USER_END_CLOSE_BUTTON_TEXT = 2131755023;
        public static int INVITED_USER_LEFT_CLOSE_BUTTON_TEXT = 2131755024;

        private string(){}
    }
}
