// Stand-in for Google Play services' Api token: a service a GoogleApiClient connects to.
package com.google.android.gms.common.api;

public class Api {
}
