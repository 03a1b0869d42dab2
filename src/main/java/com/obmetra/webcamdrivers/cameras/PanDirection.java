package com.obmetra.webcamdrivers.cameras;

/** Direction of a pan/tilt command. */
public enum PanDirection
{
	Up, Down, Left, Right
}
