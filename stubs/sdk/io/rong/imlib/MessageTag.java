// Part of the RongCloud IMKit/IMLib replacement: names a message content type (its object name) and
// how the IM service keeps it (flag: stored in history, counted as unread).
package io.rong.imlib;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface MessageTag {
    /** Delivered only, neither stored nor counted. */
    int NONE = 0;
    /** Stored in the conversation's history. */
    int ISPERSISTED = 1;
    /** Stored and counted as unread. */
    int ISCOUNTED = 3;

    String value();

    int flag() default NONE;
}
