package com.dorvanor.conference.pic;

public final class Manifest {
    /**
     * Permission names kept as string constants for use in code.
     */
    public static final class permission {
        /**
         * Permission required to receive remote notifications
         */
        public static final String C2D_MESSAGE="com.dorvanor.conference.pic.permission.C2D_MESSAGE";
    }
}
