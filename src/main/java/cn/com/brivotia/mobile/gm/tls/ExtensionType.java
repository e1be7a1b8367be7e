/*
 * Maps TLS extension ids to printable names. Each constant below registers itself in the shared
 * list while the class initializes, in declaration order. fromId scans that list for a matching
 * id. Ids with no constant get a fresh, unregistered instance named "type_" plus the decimal id,
 * so lookups of unknown ids never fail.
 */
package cn.com.brivotia.mobile.gm.tls;

import java.util.ArrayList;
import java.util.List;

final class ExtensionType {
    /**
     * This must be declared above the constants, because static fields initialize in textual order
     * and register would otherwise add to a null list. Nine is only an initial capacity, and
     * thirteen types are registered.
     */
    static List<ExtensionType> registry = new ArrayList<ExtensionType>(9);
    final int typeId;
    final String typeName;

    private ExtensionType(int id, String name) {
                this.typeId = id;
        this.typeName = name;
    }

    /**
     * Returns the registered extension type with the given id, or a new
     * unregistered one if none matches.
     */
    static ExtensionType fromId(int id) {
        for(ExtensionType type : registry){
            if(type.typeId == id) {
                return type;
            }
        }

        // create new extension type
        return new ExtensionType(id, "type_" + id);
    }

    // Internal method to register extension type self.
    private static ExtensionType register(int id, String name) {
                ExtensionType type = new ExtensionType(id, name);
        registry.add(type);

        return type;
    }

    final static ExtensionType serverName =
            register(0x0000, "server_name");
    final static ExtensionType maxFragmentLength =
            register(0x0001, "max_fragment_length");
    final static ExtensionType clientCertificateUrl =
            register(0x0002, "client_certificate_url");
    final static ExtensionType trustedCaKeys =
            register(0x0003, "trusted_ca_keys");
    final static ExtensionType truncatedHmac =
            register(0x0004, "truncated_hmac");
    final static ExtensionType statusRequest =
            register(0x0005, "status_request");

    final static ExtensionType userMapping =
            register(0x0006, "user_mapping");
    /**
     * Ids 7 and 8 are skipped, so fromId(7) yields "type_7".
     */
    final static ExtensionType certType =
            register(0x0009, "cert_type");
    final static ExtensionType ellipticCurves =
            register(0x000A, "elliptic_curves");
    final static ExtensionType ecPointFormats =
            register(0x000B, "ec_point_formats");
    final static ExtensionType srp =
            register(0x000C, "srp");
    final static ExtensionType signatureAlgorithms =
            register(0x000D, "signature_algorithms");

    final static ExtensionType renegotiationInfo =
            register(0xff01, "renegotiation_info");

    /**
     * Returns a printable string of this extension type.
     */
    @Override
    public String toString() {
        return typeName;
    }
}
