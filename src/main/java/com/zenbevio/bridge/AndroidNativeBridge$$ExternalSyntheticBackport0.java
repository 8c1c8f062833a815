/*
 * An empty final class in the bridge package; it declares no fields, methods or constructors.
 */
package com.zenbevio.bridge;

public final class AndroidNativeBridge$$ExternalSyntheticBackport0 {
}
