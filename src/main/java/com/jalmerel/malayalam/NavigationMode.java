/*
 * Holds one constant, so any switch over it has one case.
 */
package com.jalmerel.malayalam;

/**
 * How a page navigates between its parts; every page uses NONE.
 */
public enum NavigationMode {
	NONE
}
