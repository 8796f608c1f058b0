/*
 * Stand-in for Fabric's kit type (crash-reporting service, not served): what Fabric.with takes.
 */
package io.fabric.sdk.android;

public abstract class Kit {
}
