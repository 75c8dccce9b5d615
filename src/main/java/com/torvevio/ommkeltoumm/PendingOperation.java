package com.torvevio.ommkeltoumm;

/** An operation of the screen that waits for the playlist. */
public class PendingOperation
{
}
