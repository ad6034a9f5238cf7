// Stand-in for Play services' GoogleApiAvailability under the obfuscated name ApiAvailability. By default the
// device has no Play services (a connection fails with SERVICE_MISSING); a test may call setAvailable(true).
package playservices;

public class ApiAvailability {
    public static final ApiAvailability INSTANCE = new ApiAvailability();
    private static volatile boolean available;

    /** Test hook: whether Play services are installed on the device. */
    public static void setAvailable(boolean installed) {
        available = installed;
    }

    public boolean isAvailable() {
        return available;
    }
}
