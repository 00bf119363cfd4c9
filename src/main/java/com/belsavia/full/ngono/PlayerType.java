package com.belsavia.full.ngono;

/**
 * How the player gets its tracks; its ordinal is the PLAYER_TYPE extra (0).
 */
public enum PlayerType
{
	STREAM
}
