/*
 * Stand-in for the Cocos2d-x engine's Cocos2dxHelper: the background music
 * calls that the game's native ControlSound makes, keeping only the state.
 */
package org.cocos2dx.lib;

public class Cocos2dxHelper {

	public static boolean backgroundMusicPaused;

	public static void pauseBackgroundMusic() {
		backgroundMusicPaused = true;
	}

	public static void resumeBackgroundMusic() {
		backgroundMusicPaused = false;
	}
}
