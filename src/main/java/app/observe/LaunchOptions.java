package app.observe;

import java.util.Map;

/** Gives the environment a capture adds to a runner's launch. */
public interface LaunchOptions {
    /** Returns the variables to add to a launch of {@code runnerId}. */
    Map<String, String> launchOptions(String runnerId);
}
