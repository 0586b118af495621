/*
 * Hands the AIR runtime a new AmazonPurchaseExtensionContext for every createContext call,
 * whatever the context type; initialize and dispose do nothing.
 */
package com.amazon.extensions.android;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

/**
 * The extension's entry point, called by the AIR runtime.
 */
public class AmazonPurchaseExtension implements FREExtension {
  @Override
  public void initialize() {}

  @Override
  public FREContext createContext(String contextType) {
    return new AmazonPurchaseExtensionContext();
  }

  @Override
  public void dispose() {}
}
