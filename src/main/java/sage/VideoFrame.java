package sage;

public class VideoFrame
{
	// Set by LicenseVerifier when the licence check fails
	public static boolean licenseFailed;
}
