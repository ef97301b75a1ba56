/*
 * Declares CrxPackager as a public class with no declared members.
 */
package com.me.bmp.server.extension.crxhandler;

public class CrxPackager {
}
