// Stand-in for Google Play services' Api descriptor: names an API that a GoogleApiClient connects to,
// with options of type O.
package com.google.android.gms.common.api;

public final class Api<O> {
}
