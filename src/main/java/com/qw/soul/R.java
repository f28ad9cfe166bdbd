package com.qw.soul;

public final class R {

    private R() {
    }


    public static final class string {
        private string() {
        }

        public static final int permission_calender=2131689891;
        public static final int permission_call=2131689892;
        public static final int permission_camera=2131689893;
        public static final int permission_contact=2131689894;
        public static final int permission_jump_failed=2131689895;
        public static final int permission_location=2131689896;
        public static final int permission_microphone=2131689897;
        public static final int permission_phone_status=2131689898;
        public static final int permission_sensor=2131689899;
        public static final int permission_sms=2131689900;
        public static final int permission_storage=2131689901;
        public static final int permission_undefined=2131689902;
    }
}
