package com.bravivel.bloxx;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest {
    public static final class permission {
        /**
         * Permission name for C2D messages, defined under this package.
         */
        public static final String C2D_MESSAGE="com.bravivel.bloxx.permission.C2D_MESSAGE";
    }
}
