package com.samsung.chord;

/**
 * Told by InterfaceManager when an interface type comes up (status 0) or goes down (status 1).
 */
interface ConnectivityListener {
    void onConnectivityChanged(int interfaceType, int status);
}
