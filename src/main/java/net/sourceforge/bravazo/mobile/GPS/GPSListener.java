package net.sourceforge.bravazo.mobile.GPS;

/**
 * Each callback carries the provider, so one listener can tell apart events from several
 * providers.
 */
public interface GPSListener {
	/** Something changed in provider: added, removed, released, disconnected
	 * @param provider the location provider. */
	public void providerStateChanged(GPSProvider provider);

	/** Location received from provider or state changed, new location may be available.
	 * @param provider the location provider.
	 * @param location GPSLocation returned by provider. */
	public void locationUpdated(GPSProvider provider, GPSLocation location);
}
