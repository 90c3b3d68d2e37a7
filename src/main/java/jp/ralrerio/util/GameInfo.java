/*
 * Holds a fixed table of game names, each paired with an aspect value, and looks one entry up.
 * init builds the table lazily by creating DeviceConfigurationList once, and that constructor
 * fills the static mGameConf array as a side effect. getGameAspect calls init itself, so callers
 * need no setup step first.
 */
package jp.ralrerio.util;

public class GameInfo {

	private static DeviceConfigurationList mDeviceConfList = null;
	private static GameConfiguration[] mGameConf;

	private static void DeviceInfo() {
		init();
	}
	private static class GameConfiguration {
		GameConfiguration() {
			this.strGameName = "";
			this.iAspect = 0;
		}
		GameConfiguration(String strName, int Aspect) {
			this.strGameName = strName;
			this.iAspect = Aspect;
		}
		String strGameName;
		int iAspect;
	}

	private static class DeviceConfigurationList {
		DeviceConfigurationList() {
			int i = 0;

			// The array size equals the twenty entries added below, so every slot is filled and
			// the lookup never meets null; adding an entry without enlarging the array throws
			// ArrayIndexOutOfBoundsException.
			mGameConf = new GameConfiguration[20];
			mGameConf[i++] = new GameConfiguration("SquareEnixFFXIII", 1);
			mGameConf[i++] = new GameConfiguration("SquareEnixFFXIII2", 1);
			mGameConf[i++] = new GameConfiguration("SquareEnixFFXIII3", 1);
			mGameConf[i++] = new GameConfiguration("SquareEnixLastRemnant", 1);
			mGameConf[i++] = new GameConfiguration("SquareEnixMurderedSoulSuspect", 1);
			mGameConf[i++] = new GameConfiguration("SquareEnixFFX", 1);
			mGameConf[i++] = new GameConfiguration("SquareEnixFFX2", 1);
			mGameConf[i++] = new GameConfiguration("SquareEnixFFXECalm", 1);
			mGameConf[i++] = new GameConfiguration("SquareEnixFFXCreditAndBonus", 1);
			mGameConf[i++] = new GameConfiguration("SquareEnixFFX2LastMission", 1);
			mGameConf[i++] = new GameConfiguration("KoeiTecmoNobunagaSouzouSp", 1);
			mGameConf[i++] = new GameConfiguration("KoeiTecmoSangokushi12Sp", 1);
			mGameConf[i++] = new GameConfiguration("SegaSakuraTaisen1", 0);
			mGameConf[i++] = new GameConfiguration("SegaSakuraTaisen2", 0);
			mGameConf[i++] = new GameConfiguration("SegaSakuraTaisen3", 0);
			mGameConf[i++] = new GameConfiguration("SegaSakuraTaisen4", 0);
			mGameConf[i++] = new GameConfiguration("FalcomEd6KisekiSC", 0);
			mGameConf[i++] = new GameConfiguration("FalcomEd6KisekiFC", 0);
			mGameConf[i++] = new GameConfiguration("FalcomEd6Kiseki3rd", 0);
			mGameConf[i++] = new GameConfiguration("TechnoBrainATC4Hnd2", 1);
		}
	}
	
	public static void init(){
		// The null check makes repeated calls cheap: the table is built on the first call only.
		if(mDeviceConfList == null){
			mDeviceConfList = new DeviceConfigurationList();
		}		
	}
	public static int getGameAspect() {
		// Returned unchanged when no entry matches the name.
		int i = 1;
		init();
		// The loop does not stop at a match, so a duplicated name would return the last entry's
		// value; with this table exactly one entry matches, and its aspect is 1.
		for (int j = 0; j < mGameConf.length; j++) {
			if (mGameConf[j].strGameName.equals("SquareEnixFFX")) {
				i = mGameConf[j].iAspect;
			}
		}
		return i;
	}

}
