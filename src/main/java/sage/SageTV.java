/*
 * Turns an address string, encoded with the platform default charset, into lower-case hex of its
 * MD5 digest, two digits per byte with the high nibble first, so the result is always 32
 * characters.
 */
package sage;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SageTV
{
	/**
	 * The MD5 digest of the address text, as lower case hex.
	 */
	public static String hashMacAddress(String mac)
	{
		try
		{
			byte[] digest = MessageDigest.getInstance("MD5").digest(mac.getBytes());
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < digest.length; i++)
			{
				sb.append(Character.forDigit((digest[i] >> 4) & 0xF, 16));
				sb.append(Character.forDigit(digest[i] & 0xF, 16));
			}
			return sb.toString();
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new InternalError("MD5 is missing");
		}
	}
}
