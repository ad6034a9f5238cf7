// Stand-in for Play services' Api under its obfuscated name a_2 (the type ClientConnectionListener keeps).
package com.google.android.gms.common.api;

public class a_2<O> {
}
