/*
 * Declares a class with no fields or methods.
 */
package com.obtafen.ip30.core;

public class EmptyHolder {
}
