package com.dalvoza.mq.common;

/**
 * adxml is static and unsynchronized; each new request overwrites it, and it starts as null.
 */
public class Constants {
	/** The address of the last ad list asked for. */
	public static String adxml;
}
