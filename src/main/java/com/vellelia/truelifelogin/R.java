package com.vellelia.truelifelogin;

public final class R {

    public static final class style {
        public static final int NewDialog = 2131493076;
    }

    public static final class string {
        public static final int trueid_error_implement = 2131362028;
        public static final int trueid_install_app = 2131362029;
    }
}
