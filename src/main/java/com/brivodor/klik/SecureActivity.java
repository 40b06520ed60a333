/*
 * Runs MainActivity unchanged under a separate activity class.
 */
package com.brivodor.klik;

public class SecureActivity extends MainActivity {}
