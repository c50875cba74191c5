package org.eclipse.embedcdt.debug.gdbjtag.core.live;

/**
 * What a bound live view reaches of its debug session.
 */
public interface ILiveService {
	/** The session's DSF service of this type, or null. */
	<T> T getService(Class<T> serviceClass);

	/** The index of the session program's DWARF, or null when it could not be read. */
	LiveTypeIndex getLiveTypeIndex();

	Version getVersion();

	/** Gives up the replies the command control still awaits, so a stalled refresh goes on. */
	void tryFixLive();

	/** The launch the session came from, as the view's title shows it. */
	class Version {
		public String projectName;
		public String launchName;
		public String launchType;
	}
}
