/*
 * Holds permission name strings as constants in a nested class, so other code refers to each by
 * field instead of repeating the literal.
 */
package com.cylara.app;

public final class Manifest { 
    public static final class permission {
        public static final String C2D_MESSAGE="com.cylara.app.permission.C2D_MESSAGE";
        public static final String MESSAGE="com.cylara.app.push.permission.MESSAGE";
        public static final String MIPUSH_RECEIVE="com.cylara.app.permission.MIPUSH_RECEIVE";
        public static final String PROCESS_PUSH_MSG= "com.cylara.app.permission.PROCESS_PUSH_MSG";
        /**
         * Joining two literals still yields a compile-time constant.
         */
        public static final String app="getui.permission.GetuiService."+ "com.cylara.app";
    } 
}
