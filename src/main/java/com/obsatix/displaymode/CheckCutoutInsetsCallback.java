/*
 * Receives the outcome of a cutout check along with the insets measured so far.
 */
package com.obsatix.displaymode;

public interface CheckCutoutInsetsCallback {
    void OnChecked(boolean CutoutExists, String Reference, CutoutInsets cutoutInsets);
}
