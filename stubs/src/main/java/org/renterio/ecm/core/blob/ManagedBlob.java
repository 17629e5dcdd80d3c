/*
 * Stand-in of the Renterio platform API: a blob stored in a blob provider.
 */
package org.renterio.ecm.core.blob;

import org.renterio.ecm.core.api.Blob;

public interface ManagedBlob extends Blob {

    String getProviderId();

    String getKey();
}
