// Stand-in for the Adobe AIR runtime's native function type; the runtime supplies the real one.
package com.adobe.fre;

public interface FREFunction {
  FREObject call(FREContext context, FREObject[] args);
}
