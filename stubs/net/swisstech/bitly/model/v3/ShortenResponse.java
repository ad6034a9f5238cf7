// Replacement for the Bitly client's net.swisstech.bitly.model.v3.ShortenResponse: the data of a shorten reply.
package net.swisstech.bitly.model.v3;

public class ShortenResponse {
    public String url;
    public String long_url;
}
