package com.cyrerio.snb;

/**
 * Receives the SNB requests of a namespace (see SNB.addListener), or, as SNB's receiver, every
 * request sent to the game's side.
 */
public interface SNBListenerInterface
{
  /**
   * Called synchronously on the thread that handed in or sent the request.
   */
  void receiveSNBRequest(SNBRequest request);
}
