/*
 * Steps of the credential attempts, including a user cancel.
 */
package com.syvonix.dwblive;

enum AuthState { NotTried, TriedStoredCredentials, TriedPopupCredentials, Cancelled };
