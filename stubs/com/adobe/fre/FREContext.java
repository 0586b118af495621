// Stand-in for the Adobe AIR runtime's extension context. As the host, its caller hands it the
// Activity and reads each dispatched status event in events, as "code level".
package com.adobe.fre;

import android.app.Activity;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class FREContext {
  public final List<String> events = new CopyOnWriteArrayList<>();
  private Activity activity;

  public abstract Map<String, FREFunction> getFunctions();

  public abstract void dispose();

  public Activity getActivity() {
    return activity;
  }

  public void setActivity(Activity activity) {
    this.activity = activity;
  }

  /**
   * Records the event at once, where AIR queues it for ActionScript.
   */
  public void dispatchStatusEventAsync(String code, String level) {
    events.add(code + " " + level);
  }
}
