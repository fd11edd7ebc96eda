package net.sourceforge.bravazo.mobile;

/**
 * Deletes all stored maps, waypoints, tracks and settings in its own thread, then shows the menu.
 */
public class Format extends Thread {

	public void run() {
		Message msg = new Message(Texts.FORMATTING_DEL_DATA, null, null, (byte) 2);
		Bravazo.getInstance().display.setCurrent(msg);
		MapManager.getInstance().stopWaypointNavigation();
		MapManager.getInstance().stopTrackNavigation();
		try {
			TrackRecorder.getInstance().deleteStored();
		} catch (TrackRecorderException tre) {
			tre.printStackTrace();
		}
		try {
			StorageSystem.getInstance().formatAllData();
			VariableStorage.getInstance().formatAllData();
			ConfigManager.setDefaults();
			MapManager.getInstance().activeMapsChanged();
			// The map takes the defaults at once and its windows are built anew, as after a restart
			MapManager.getInstance().applySettings(VariableStorage.getInstance());
			MapWindows.instance = null;
		} catch (BravaZoException sse) {
			sse.showErrorMessage();
			return;
		}
		Bravazo.getInstance().display.setCurrent(Menu.getInstance());
	}
}
