/*
 * Final class with no members; it only declares the type.
 */
package com.alvomex.android.browser;


public final class ResourceStub {
}
