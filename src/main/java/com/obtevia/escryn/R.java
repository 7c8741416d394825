package com.obtevia.escryn;

public final class R {
    public static final class drawable {
        public static final int banner = 2_130_771_968;
        public static final int icon = 2_130_771_969;
    }

    public static final class xml {
        public static final int device_admin = 2_130_837_504;
    }
}
