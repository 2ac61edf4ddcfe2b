package com.DalviDor.TalkingClock;

/**
 * Holds a single permission-name constant that code can reference instead of repeating the literal
 * string.
 */
public final class Manifest { 
    public static final class permission {
        public static final String C2D_MESSAGE="com.DalviDor.TalkingClock.permission.C2D_MESSAGE";
    }
}
