// Stand-in for the Pushwoosh calls module's PermissionStatus: the last answer of the phone-numbers
// permission screen (0 not asked, 1 granted, 2 denied).
package permissions;

public class PermissionStatus {

    private static int status;

    public static void setStatus(int value) {
        status = value;
    }

    public static int getStatus() {
        return status;
    }
}
