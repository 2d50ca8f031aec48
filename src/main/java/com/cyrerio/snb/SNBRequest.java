package com.cyrerio.snb;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A request over SNB: a namespace and named parameters.
 */
public class SNBRequest
{
  private final String namespace;

  private final JSONObject parameters = new JSONObject();

  public SNBRequest(String namespace)
  {
    this.namespace = namespace;
  }

  public String getNamespace()
  {
    return namespace;
  }

  // Takes strings, booleans and numbers; numbers keep their type.
  public void addParameter(String name, Object value) throws JSONException
  {
    // A name given twice keeps the last value; JSONObject.put throws on NaN or infinite numbers,
    // and null removes the name.
    parameters.put(name, value);
  }

  // Gives the parameter as a string, or null when it is missing.
  public String getStringParameter(String name)
  {
    Object value = parameters.opt(name);
    // Numbers and booleans come out as Java text: 5.0f gives "5.0", true gives "true".
    return value == null ? null : value.toString();
  }

  @Override
  public String toString()
  {
    return namespace + " " + parameters;
  }
}
