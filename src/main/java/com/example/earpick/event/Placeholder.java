/*
 * An empty class with no members, carrying no data or behaviour.
 */
package com.example.earpick.event;

public class Placeholder {
}
