/*
 * Reads a license file, uses its first 16 bytes as a Blowfish key, builds an 8-byte IV from a
 * machine MAC address, and decrypts the remaining bytes with Blowfish/CFB8/NoPadding. The MAC
 * comes either from SystemInfo.getUsbMac in USB mode or from parsing ifconfig/ipconfig output,
 * optionally filtered by a stored hash token. The first call stores the result in Sage.licenseData
 * and checks a byte sum. Later calls with doubleCheckOnly decrypt again and compare against that
 * stored copy, and failures set VideoFrame.licenseFailed instead of throwing.
 */
package sage;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

class LicenseVerifier implements Checkable
{
	public static void checkLicense(boolean doubleCheckOnly)
	{
		// Once data is loaded, only double-check calls may run again; any other repeat call is
		// treated as a failure.
		if (Sage.licenseData != null && !doubleCheckOnly)
		{
			VideoFrame.licenseFailed = true;
			return;
		}
		long usbmac = 0;
		File sageLicense = null;
		// Check if this is a USBMode machine and use its MAC address if it is
		if (Sage.LINUX_OS && new File("/opt/sagetv/server/usbmode").isFile())
		{
			// Each character except at the listed indexes is shifted up by one to form the path,
			// while the skipped indexes keep the '/' characters.
			StringBuffer usbPath = new StringBuffer("/bcqnl/rsuj");
			for (int i = 0; i < usbPath.length(); i++)
			{
				if (i != 0 && i != 6)
					usbPath.setCharAt(i, (char)(usbPath.charAt(i) + 1));
			}
			sageLicense = new File(usbPath.toString());
			usbmac = SystemInfo.getUsbMac();
		}
		if (sageLicense == null)
		{
			StringBuffer licensePath = new StringBuffer("/qnns/jdx");
			for (int i = 0; i < licensePath.length(); i++)
			{
				if (i != 0 && i != 5)
					licensePath.setCharAt(i, (char)(licensePath.charAt(i) + 1));
			}
			sageLicense = new File(licensePath.toString());
			// Candidate paths are tried in order, and the last one is used even if it does not
			// exist.
			if (!sageLicense.isFile())
			{
				licensePath = new StringBuffer("/nos/rafdsu/trq/jdx");
				for (int i = 0; i < licensePath.length(); i++)
				{
					if (i != 0 && i != 4 && i != 6 && i != 11 && i != 15)
						licensePath.setCharAt(i, (char)(licensePath.charAt(i) + 1));
				}
				sageLicense = new File(licensePath.toString());
			}
			if (!sageLicense.isFile())
			{
				licensePath = new StringBuffer("./jdx");
				for (int i = 0; i < licensePath.length(); i++)
				{
					if (i != 0 && i != 1)
						licensePath.setCharAt(i, (char)(licensePath.charAt(i) + 1));
				}
				sageLicense = new File(licensePath.toString());
			}
		}
		// A missing file gives length 0, and the stream open then throws, so the catch marks
		// failure.
		byte[] buf = new byte[(int)sageLicense.length()];
		try
		{
			InputStream is = new FileInputStream(sageLicense);
			is.read(buf);
			is.close();
		}
		catch (Exception e)
		{
			VideoFrame.licenseFailed = true;
			return;
		}

		String dubcheckToken = null;
		try
		{
			StringBuffer tokenPath = new StringBuffer(".jlrb");
			for (int i = 0; i < tokenPath.length(); i++)
			{
				if (i != 0)
					tokenPath.setCharAt(i, (char)(tokenPath.charAt(i) + 1));
			}
			File tokenFile= new File(tokenPath.toString());
			if (tokenFile.isFile())
			{
				BufferedReader br = new BufferedReader(new FileReader(tokenFile));
				// The trimmed first line is compared with SageTV.hashMacAddress output to pick a
				// specific adapter.
				dubcheckToken = br.readLine().trim();
				br.close();
			}
		}
		catch (IOException e) {}

		try
		{
			// Use the first MAC address found, or the first whose hash matches the stored token if there is one
			final String testMacHash = dubcheckToken;
			final String[] macHolder = new String[1];
			final Process proc = Runtime.getRuntime().exec(Sage.WINDOWS_OS ? "ipconfig /all" :"ifconfig", null, null);
			// Group 1 captures five hex pairs, each with its trailing separator, such as
			// "00:11:22:33:44:", which is 15 characters; on Mac OS X the match must follow
			// "ether".
			final Pattern pattern = Pattern.compile((Sage.WINDOWS_OS ? "" : (Sage.MAC_OS_X ? "ether" : "")) + " ((\\p{XDigit}{2}[:-]){5})");
			Thread inputStreamConsumer = new Thread("InputStreamConsumer")
			{
				public void run()
				{
					try
					{
						InputStream iptStrm = proc.getInputStream();
						BufferedReader br = new BufferedReader(new InputStreamReader(iptStrm));
						macHolder[0] = null;
						String currLine;
						while ((currLine = br.readLine()) != null)
						{
							Matcher matcher = pattern.matcher(currLine);
							// Only the first accepted match is kept, but reading continues to the
							// end so the process output is fully drained; a hash mismatch clears
							// the slot so a later line can match.
							if (macHolder[0] == null && matcher.find())
							{
								macHolder[0] = matcher.group(1);
								if (testMacHash != null && !SageTV.hashMacAddress(macHolder[0]).equals(testMacHash))
									macHolder[0] = null;
							}
						}
						br.close();
					}
					catch (Exception e)
					{
					}
				}
			};
			inputStreamConsumer.setDaemon(true);
			inputStreamConsumer.start();
			// Stderr is drained on its own thread so a full pipe cannot stall the process.
			Thread errorStreamConsumer = new Thread("ErrorStreamConsumer")
			{
				public void run()
				{
					try
					{
						InputStream errStrm = proc.getErrorStream();
						BufferedReader br = new BufferedReader(new InputStreamReader(errStrm));
						// We don't really do anything with it
						while (br.readLine() != null){};
						br.close();
					}
					catch (Exception e)
					{

					}
				}
			};
			errorStreamConsumer.setDaemon(true);
			errorStreamConsumer.start();
			// Both readers must finish before macHolder is read.
			inputStreamConsumer.join();
			errorStreamConsumer.join();
			proc.waitFor();

			byte[] key = new byte[16];
			// A file shorter than 16 bytes makes this throw, which lands in the outer catch.
			System.arraycopy(buf, 0, key, 0, 16);
			byte[] iv = new byte[] { 0x16, (byte)0x82, 0x31, 0, 0,0,0,0 };
			if (macHolder[0] == null)
			{
				VideoFrame.licenseFailed = true;
				return;// MAC not found
			}

			// USB mode overwrites all eight IV bytes, most significant first, including the fixed
			// prefix.
			if (usbmac != 0)
			{
				iv[0] = (byte)((usbmac >> 56) & 0xFF);
				iv[1] = (byte)((usbmac >> 48) & 0xFF);
				iv[2] = (byte)((usbmac >> 40) & 0xFF);
				iv[3] = (byte)((usbmac >> 32) & 0xFF);
				iv[4] = (byte)((usbmac >> 24) & 0xFF);
				iv[5] = (byte)((usbmac >> 16) & 0xFF);
				iv[6] = (byte)((usbmac >> 8) & 0xFF);
				iv[7] = (byte)(usbmac & 0xFF);
			}
			else
			{
				// i takes 0, 3, 6, 9 and 12, filling iv[3..7]; "00:11:22:33:44:" gives the IV 16
				// 82 31 00 11 22 33 44.
				for (int i = 0; i < macHolder[0].length(); i+=3)
				{
					iv[3+i/3] = (byte)(Integer.parseInt(macHolder[0].substring(i, i + 2), 16) & 0xff);
				}
			}

			SecretKeySpec keySpec = new SecretKeySpec(key, "Blowfish");
			Cipher c = Cipher.getInstance("Blowfish/CFB8/NoPadding");
			c.init(Cipher.DECRYPT_MODE, keySpec, new IvParameterSpec(iv));
			// CFB8 with no padding yields exactly buf.length - 16 bytes.
			byte[] decoded = c.doFinal(buf, 16, buf.length - 16);
			if (doubleCheckOnly && Sage.licenseData != null)
			{
				if (!Arrays.equals(decoded, (byte[]) Sage.licenseData))
					VideoFrame.licenseFailed = true;
			}
			else
			{
				Sage.licenseData = decoded;
				// just as a double check
				int verify = 0;
				// Bytes are summed as unsigned values 0 to 255, and the total must equal the fixed
				// constant below.
				for (int i = 0; i < decoded.length; i++)
					verify += decoded[i] & 0xFF;
				if (15311 != verify)
					VideoFrame.licenseFailed = true;
			}
		}
		catch (Exception e)
		{
			VideoFrame.licenseFailed = true;
		}
	}
}
