// Replacement for the Bitly API client net.swisstech.bitly.BitlyClient (no registry serves it). Bitly
// cannot be reached from here, so a shorten call fails the way an unreachable host does: call() throws
// (unchecked). Utils.getShortUrl's callers catch that and keep the long URL; a Response with a status
// other than 200 would instead make getShortUrl return "" and leave the message without a link.
package net.swisstech.bitly;

import net.swisstech.bitly.model.Response;
import net.swisstech.bitly.model.v3.ShortenResponse;

import java.net.UnknownHostException;

/**
 * The access token is dropped here, while the real Bitly client keeps it to authorize each
 * request.
 */
public class BitlyClient {

    public BitlyClient(String accessToken) {
    }

    public ShortenRequest shorten() {
        return new ShortenRequest();
    }

    public class ShortenRequest {
        private String longUrl;

        public ShortenRequest setLongUrl(String longUrl) {
            this.longUrl = longUrl;
            return this;
        }

        public Response<ShortenResponse> call() {
            throw new IllegalStateException("Bitly is not reachable: cannot shorten " + longUrl,
                    new UnknownHostException("api-ssl.bitly.com"));
        }
    }
}
