package com.example.earpick.protocol;

/**
 * The request of componentDataGet: it carries no field, so its JSON body is empty.
 */
public class ComponentDataGet {
}
