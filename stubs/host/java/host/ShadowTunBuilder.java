// Stand-in for the TUN device, which the host lacks: a test-scope Robolectric shadow of
// VpnService.Builder whose establish() returns a descriptor over a temp file. Robolectric 4.18.1
// has no shadow of VpnService.Builder, so the real builder does the rest (addAddress/addRoute
// with InetAddress). Tests pass it with @Config(shadows = ShadowTunBuilder.class).
package host;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;

@Implements(VpnService.Builder.class)
public class ShadowTunBuilder {
    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        File tun = File.createTempFile("tun", ".dev");
        tun.deleteOnExit();
        return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE);
    }
}
