package sage;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class SystemInfo
{
	/**
	 * The hardware address of the first network interface that has a 6-byte one, packed into a
	 * long with its first byte highest; 0 where there is none.
	 */
	public static long getUsbMac()
	{
		try
		{
			Enumeration interfaces = NetworkInterface.getNetworkInterfaces();
			while (interfaces != null && interfaces.hasMoreElements())
			{
				byte[] mac = ((NetworkInterface)interfaces.nextElement()).getHardwareAddress();
				if (mac == null || mac.length != 6)
					continue;
				long rv = 0;
				for (int i = 0; i < mac.length; i++)
					rv = (rv << 8) | (mac[i] & 0xFF);
				return rv;
			}
		}
		catch (SocketException e)
		{
		}
		return 0;
	}
}
