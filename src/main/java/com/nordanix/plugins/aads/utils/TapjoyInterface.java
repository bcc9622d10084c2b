/*
 * Single-call contract for opening an offer wall, supplied through Dependencies.setTapjoy.
 */
package com.nordanix.plugins.aads.utils;

public interface TapjoyInterface {

  void showOfferWall();

}
