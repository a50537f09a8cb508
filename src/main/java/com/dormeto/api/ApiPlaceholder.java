/*
 * An empty abstract class with no members that cannot be instantiated directly.
 */
package com.dormeto.api;

public abstract class ApiPlaceholder {
}
