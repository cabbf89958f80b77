// Stand-in for Google Play services: only the members the app's code calls.
package com.google.android.gms.common.api;

public class Status {
}
