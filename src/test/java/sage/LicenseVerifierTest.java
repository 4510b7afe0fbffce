/*
 * Tests checkLicense through the static fields it sets; reset runs before and after every test so
 * the shared Sage.licenseData and VideoFrame.licenseFailed never carry over between tests.
 */
package sage;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class LicenseVerifierTest
{
	@Before
	@After
	public void reset()
	{
		Sage.licenseData = null;
		VideoFrame.licenseFailed = false;
	}

	@Test
	public void noKeyFileFailsAndStoresNothing()
	{
		LicenseVerifier.checkLicense(false);
		assertTrue(VideoFrame.licenseFailed);
		assertNull(Sage.licenseData);
	}

	@Test
	public void loadedLicenseIsNotLoadedAgain()
	{
		byte[] data = new byte[] { 1, 2, 3 };
		// Preset data must survive the call as the very same array.
		Sage.licenseData = data;
		LicenseVerifier.checkLicense(false);
		assertTrue(VideoFrame.licenseFailed);
		assertSame(data, Sage.licenseData);
	}

	@Test
	public void doubleCheckWithNoKeyFileFails()
	{
		LicenseVerifier.checkLicense(true);
		assertTrue(VideoFrame.licenseFailed);
	}
}
