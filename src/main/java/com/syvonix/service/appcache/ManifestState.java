/*
 * Four manifest states: Cache, Network, Fallback and Invalid.
 */
package com.syvonix.service.appcache;

public enum ManifestState {
    Cache, Network, Fallback, Invalid
}
