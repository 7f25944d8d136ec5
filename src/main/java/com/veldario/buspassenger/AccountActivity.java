/*
 * Reuses NativeAccountActivity unchanged, adding no fields or methods of its own.
 */
package com.veldario.buspassenger;

public class AccountActivity extends NativeAccountActivity {}
