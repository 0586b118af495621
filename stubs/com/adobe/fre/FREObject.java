// Stand-in for the Adobe AIR runtime's ActionScript value; here it holds a string only.
package com.adobe.fre;

public class FREObject {
  private final String value;

  private FREObject(String value) {
    this.value = value;
  }

  public static FREObject newObject(String value) throws Exception {
    return new FREObject(value);
  }

  public String getAsString() throws Exception {
    return value;
  }
}
