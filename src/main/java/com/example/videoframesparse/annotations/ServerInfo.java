/*
 * Holds a server ip string and a port number; both elements are required, since neither declares a
 * default.
 */
package com.example.videoframesparse.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.METHOD,ElementType.TYPE})//目标是方法或类型
@Retention(RetentionPolicy.RUNTIME)//注解会在class字节码文件中存在，在运行时可以通过反射获取到
public @interface ServerInfo {
    String ip();
    int port();
}
