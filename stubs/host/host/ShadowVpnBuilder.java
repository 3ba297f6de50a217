package host;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.File;
import java.io.IOException;

/**
 * Stand-in for the TUN device, which can't be had under Robolectric: a shadow of
 * VpnService.Builder whose establish() hands the app a fresh read-write file as its interface.
 * The app reads packets from where its own writes end and finds none until the system's side,
 * played by whoever holds {@link #device}, appends one; what the app writes lands after it.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {
	@RealObject
	private VpnService.Builder builder;

	/** The interface last set up, and the address given to it */
	public static File device;
	public static String address;

	@Implementation
	protected VpnService.Builder setSession(String session) {
		return builder;
	}

	@Implementation
	protected VpnService.Builder addAddress(String address, int prefixLength) {
		ShadowVpnBuilder.address = address + "/" + prefixLength;
		return builder;
	}

	@Implementation
	protected VpnService.Builder addRoute(String address, int prefixLength) {
		return builder;
	}

	@Implementation
	protected ParcelFileDescriptor establish() throws IOException {
		device = File.createTempFile("tun", null);
		device.deleteOnExit();
		return ParcelFileDescriptor.open(device, ParcelFileDescriptor.MODE_READ_WRITE);
	}
}
