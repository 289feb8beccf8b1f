/*
 * Holds MY_UUID, a fixed UUID parsed once at class load.
 */
package com.telvetor;

import java.util.UUID;

public class InvsUid {

	// serial port profile
	public static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
}
