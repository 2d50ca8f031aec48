package com.cyrerio.snb;

import java.util.HashMap;
import java.util.Map;

/**
 * The bridge between the plug-ins and the game's side. Requests that the game's side hands in
 * reach the listener registered for their namespace; requests sent with sendRequest reach the
 * game's side.
 */
public class SNB
{
  // Just a semi-singleton
  private static SNB instance = null;

  // One listener a namespace
  private final Map<String, SNBListenerInterface> listeners = new HashMap<String, SNBListenerInterface>();

  // The game's side
  private SNBListenerInterface receiver = null;

  public static SNB getInstance()
  {
    // Made on first use; every caller then shares it.
    if (instance == null)
    {
      instance = new SNB();
    }
    return instance;
  }

  private SNB()
  {
  }

  public void addListener(String namespace, SNBListenerInterface listener)
  {
    // A second listener for the same namespace replaces the first.
    listeners.put(namespace, listener);
  }

  public void removeListener(String namespace)
  {
    listeners.remove(namespace);
  }

  public void setReceiver(SNBListenerInterface receiver)
  {
    // Only one receiver; null stops delivery to the game's side.
    this.receiver = receiver;
  }

  // From the game's side; a request whose namespace has no listener reaches nothing.
  public void receiveRequest(SNBRequest request)
  {
    SNBListenerInterface listener = listeners.get(request.getNamespace());
    // Delivery is synchronous, on the caller's thread.
    if (listener != null)
      listener.receiveSNBRequest(request);
  }

  // To the game's side
  public void sendRequest(SNBRequest request)
  {
    // Without a receiver the request is dropped.
    if (receiver != null)
      receiver.receiveSNBRequest(request);
  }
}
