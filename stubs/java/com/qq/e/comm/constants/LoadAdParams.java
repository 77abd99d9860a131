// Stand-in for the GDT SDK's request parameters `com.qq.e.comm.constants.LoadAdParams`,
// written from the calls in com.velrilio.gdt (created by GdtUtil, passed to the ad objects).
package com.qq.e.comm.constants;

/**
 * Holds nothing here; the SDK's class carries request options.
 */
public class LoadAdParams {
}
