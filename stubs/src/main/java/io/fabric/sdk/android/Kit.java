// Stand-in for the Fabric SDK (io.fabric.sdk.android), which no Maven registry serves: written from
// this app's calls. A kit is a service handed to Fabric.with.
package io.fabric.sdk.android;

public abstract class Kit {
}
