package org.obsatix.notifies;

/**
 * Told the registration id once push registration succeeds.
 */
public interface OnRegistedGCMListener {
    /**
     * Called only on success; no failure is reported through this interface.
     */
    void onSuccessRegister(String registrationId);
}
