// Stand-in for Chord's emulator bridge, which relays discovery when running in the emulator.
// The host is never an emulator, so this thread does nothing.
package com.samsung.chord.emulator;

import android.content.Context;

public class EmulatorTranslator extends Thread {
    public EmulatorTranslator(Context context) {
    }
}
