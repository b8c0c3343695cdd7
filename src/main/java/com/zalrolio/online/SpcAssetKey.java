/*
 * Holds the 32-byte AES key that SpcAssets uses for non-data assets.
 */
package com.zalrolio.online;

final class SpcAssetKey {
    // Placeholder for the 256-bit asset key.
    static final byte[] VALUE = new byte[32];
}
