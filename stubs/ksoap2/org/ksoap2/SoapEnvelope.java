/*
 * Stand-in for ksoap2 (not served by a reachable registry): the SOAP version constant that the app names.
 */
package org.ksoap2;

public class SoapEnvelope {
	public static final int VER11 = 110;
}
