// Stand-in for the Places SDK: groups a search's requests; the stand-in has no billing, so it carries nothing.
package com.google.android.libraries.places.api.model;

public final class AutocompleteSessionToken {
    private AutocompleteSessionToken() { }

    public static AutocompleteSessionToken newInstance() {
        return new AutocompleteSessionToken();
    }
}
