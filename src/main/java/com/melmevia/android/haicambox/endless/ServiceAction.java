/*
 * Names the actions a service intent can carry; StartReceiver sends START's name as the intent
 * action.
 */
package com.melmevia.android.haicambox.endless;

public enum ServiceAction { START, STOP }
