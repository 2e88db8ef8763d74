// Stand-in for Google Play services' Api (the client library needs the Google Play services app,
// which this host lacks): a token naming a service a GoogleApiClient is built with.
package com.google.android.gms.common.api;

public final class Api {

    private final String name;

    public Api(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
