package com.quanenia.motleyblocksplay;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest {
    public static final class permission {
        /**
         * Same string as the com.bravivel.bloxx constant, including that package prefix.
         */
        public static final String C2D_MESSAGE="com.bravivel.bloxx.permission.C2D_MESSAGE";
    }
}
