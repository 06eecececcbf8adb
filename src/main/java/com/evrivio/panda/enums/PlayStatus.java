/*
 * Four playback states, NOT, PLAY, STOP and DOWN, with no data attached.
 */
package com.evrivio.panda.enums;

public enum PlayStatus {
	NOT, PLAY, STOP, DOWN;
}
