package com.galradex.PandaMaster.resources;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class xml {
        public static final int network_security_config = 0x7f030000;
        public static final int provider_paths = 0x7f030001;
    }
}
