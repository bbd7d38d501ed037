/*
 * An empty final class with no fields or methods to call or set.
 */
package com.mivorio.dev794332.app960094;

public final class Defaults {
}
