/*
 * Runtime-visible parameter annotation that carries one DataType element, which reflection on
 * method parameters can read.
 */
package com.example.videoframesparse.annotations;

import com.example.videoframesparse.client.DataType;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface ParamTyped {
    DataType dataType() default DataType.JSON; // 默认是 JSON
}
