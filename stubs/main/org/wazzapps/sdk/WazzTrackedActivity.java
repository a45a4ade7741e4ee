// Stand-in for the Wazz ad SDK, which is not served here: an activity that the SDK tracks by name.
package org.wazzapps.sdk;

public interface WazzTrackedActivity {
    String getActivityName();
}
