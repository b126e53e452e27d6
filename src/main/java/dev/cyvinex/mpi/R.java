package dev.cyvinex.mpi;

public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int app_name = 0x7f080001;
    }

    public static final class style {
        private style() {}
        public static int Theme_CyviNex = 0x7f09000a;
    }

    public static final class xml {
        private xml() {}
        public static int network_security_config = 0x7f0b0001;
    }
}
