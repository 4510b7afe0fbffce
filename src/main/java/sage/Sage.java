package sage;

public class Sage
{
	private static final String OS_NAME = System.getProperty("os.name", "").toLowerCase();

	public static final boolean WINDOWS_OS = OS_NAME.startsWith("windows");
	public static final boolean LINUX_OS = OS_NAME.startsWith("linux");
	public static final boolean MAC_OS_X = OS_NAME.startsWith("mac os x");

	// The decoded licence bytes, set by LicenseVerifier once a licence has been read
	public static Object licenseData;
}
