/*
 * Runtime-visible marker annotation for method parameters; it has no elements, so only its
 * presence matters.
 */
package com.example.videoframesparse.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface ParamBytes {
}
