/*
 * Holds only a set of test device ids: setTestDevices stores a copy of the given set, and
 * getTestDevices returns a read-only view of it.
 */
package com.google.ads;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the ad SDK's request (the SDK is not served here): it only carries the test
 * devices that AdPlugin sets.
 */
public class AdRequest {

    /** The id that marks the emulator as a test device. */
    public static final String TEST_EMULATOR = "TEST_EMULATOR";

    private Set<String> mTestDevices = new HashSet<String>();

    public AdRequest setTestDevices(Set<String> testDevices) {
        mTestDevices = new HashSet<String>(testDevices);
        return this;
    }

    public Set<String> getTestDevices() {
        return Collections.unmodifiableSet(mTestDevices);
    }
}
