/*
 * Returns a certificate's standard encoded bytes through the certificate API it extends, which is
 * built on the shared registrar.
 */
package webview.all;

import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;

public class CertificateEncoder extends CertificateApi {
    public CertificateEncoder(ApiRegistrar registrar) {
        super(registrar);
    }

    @Override
    public byte[] encode(Certificate certificate) {
        try {
            return certificate.getEncoded();
        } catch (CertificateEncodingException e) {
            // A checked encoding failure is rethrown unchecked, with the original exception kept
            // as the cause.
            throw new RuntimeException(e);
        }
    }
}
