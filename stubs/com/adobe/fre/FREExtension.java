// Stand-in for the Adobe AIR runtime's extension entry point; the runtime supplies the real one.
package com.adobe.fre;

public interface FREExtension {
  void initialize();

  FREContext createContext(String contextType);

  void dispose();
}
