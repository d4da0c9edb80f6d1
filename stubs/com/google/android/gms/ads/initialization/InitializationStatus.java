// Stand-in for the ad service's start-up status: no member is read.
package com.google.android.gms.ads.initialization;

/**
 * Lacks the real getAdapterStatusMap method.
 */
public interface InitializationStatus {
}
