/*
 * Callback that supplies an ImageView through initImage, its only member.
 */
package com.evrenor.evrenor.mooncar.customView;

import android.widget.ImageView;

public interface OnSurfaceViewComplete {
    ImageView initImage();
}
