package app.openconnect;

import java.util.UUID;

/**
 * A VPN profile, known by its UUID. The server, user and password come from Pref.
 */
public class VpnProfile {
	private final UUID mUuid = UUID.randomUUID();

	public UUID getUUID() {
		return mUuid;
	}
}
