package de.solnotor.bpc.jaxrs;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The endpoint may only be called with a user session that has the role or the right.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface BpcRoleOrRightRequired {

    /**
     * Both role and right must be given, and holding either one lets the call through.
     */
    String role();

    String right();

    /**
     * Message of the refusal; empty for a default one.
     */
    String message() default "";
}
