import com.prilavia.license.License;
import com.prilavia.license.LicenseException;
import com.prilavia.license.LicenseVerifier;

/**
 * Example: locates and verifies the license named by the first argument (none: the default
 * xplatform.lic), then prints it, or prints why it was refused and exits 1
 *
 */
public class CheckLicense {
    public static void main(String[] args) {
        try {
            // Passing null instead of a name makes the verifier fall back to the default
            // xplatform.lic.
            final License license = LicenseVerifier.locateAndVerify(args.length > 0 ? args[0] : null);
            System.out.print(license);
        } catch (LicenseException e) {
            System.out.println(e.getMessage());
            // Exit status 1 lets a calling script tell a refused license from a verified one.
            System.exit(1);
        }
    }
}
