// Stand-in for lib.http.request.auth.basic.credentials.encoding.CredentialsEncoder: HTTP Basic credentials encoding.
package lib.http.request.auth.basic.credentials.encoding;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class CredentialsEncoder {

    /** "user:password" as the Base64 token of an "Authorization: Basic" header. */
    public static String encode(String credentials) {
        return Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
    }
}
