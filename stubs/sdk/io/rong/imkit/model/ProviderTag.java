// Part of the RongCloud IMKit/IMLib replacement: marks a message provider with the content type it
// draws and how the message list places it. showSummaryWithName is for conversation lists, which this
// kit does not have.
package io.rong.imkit.model;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import io.rong.imlib.model.MessageContent;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ProviderTag {
    Class<? extends MessageContent> messageContent();

    boolean showPortrait() default true;

    boolean centerInHorizontal() default false;

    /** Never drawn: the list skips such messages. */
    boolean hide() default false;

    /** A failed send shows a "!" that resends when tapped. */
    boolean showWarning() default true;

    /** A message being sent shows a spinner. */
    boolean showProgress() default true;

    boolean showSummaryWithName() default true;
}
