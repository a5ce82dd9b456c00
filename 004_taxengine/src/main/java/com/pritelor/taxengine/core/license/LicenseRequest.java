/*
 * Builds the text a user sends to obtain a license for this machine: a header line, then key=value
 * lines with the product code, the installation id and the device name.
 */
package com.pritelor.taxengine.core.license;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Solicitud de licencia local con la identidad de este computador.
 */
public final class LicenseRequest {
    public static final String HEADER = "PRITELOR-LICENSE-REQUEST-V1";

    private LicenseRequest() {}

    public static String currentRequestText() {
        // The device name is Base64-encoded so a name containing '=' or line breaks cannot break
        // the key=value format.
        String name = Base64.getUrlEncoder().withoutPadding().encodeToString(DeviceIdentity.deviceName().getBytes(StandardCharsets.UTF_8));
        return HEADER + "\n" +
                "product=PRITELOR_GESTION_360\n" +
                "installation_id=" + DeviceIdentity.installationId() + "\n" +
                "device_name_b64=" + name + "\n" +
                "core_version=2.2.19\n";
    }
}
