/*
 * Empty class with no fields, no methods and only the default constructor.
 */
package com.example.earpick.placeholder;

public class Placeholder {
}
