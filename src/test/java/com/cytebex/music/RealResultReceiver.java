package com.cytebex.music;

import android.os.ResultReceiver;

import org.robolectric.annotation.Implements;

/**
 * Robolectric's own shadow delivers ResultReceiver.send at once on the sender's thread; a device
 * posts it to the receiver's Handler. This empty shadow, set in robolectric.properties, lets the
 * real code run, as on a device.
 */
@Implements(ResultReceiver.class)
public class RealResultReceiver {
}
