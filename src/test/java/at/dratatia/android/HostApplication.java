package at.dratatia.android;

/**
 * The app as the host starts it. Before the sandbox's first app is made, the portal stand-in runs
 * and the app's addresses point at it (AppHost's start), whatever test class comes first; and the
 * crash handlers that each app chains end in one that prints the crash, where the app would end
 * the whole test run with System.exit.
 */
public class HostApplication extends Dratatia {

    static {
        System.out.println("portal stand-in at " + AppHost.PORTAL.getBaseUrl());
        if (Thread.getDefaultUncaughtExceptionHandler() == null) {
            Thread.setDefaultUncaughtExceptionHandler((thread, e) -> e.printStackTrace());
        }
    }

    /**
     * The spice service can be bound from the app's start on, as on a device: a manager that a late
     * thread of the previous test makes anew binds to it, not to nothing.
     */
    @Override
    public void onCreate() {
        AppHost.bindSpiceService();
        super.onCreate();
    }
}
