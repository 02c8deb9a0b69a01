// 替身：VPN 的 TUN 设备。Robolectric 没有 VpnService.Builder 的实现（addAddress 要 Android 的 libcore，
// addAllowedApplication 要系统包服务，establish 要 VPN 服务），这个 shadow 记下接管或排除哪些应用，establish 返回一个文件描述符。
package stubs;

import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    /** 最近一次 establish 的配置。 */
    public static volatile ShadowVpnServiceBuilder lastEstablished;

    @RealObject private VpnService.Builder real;
    public final List<String> allowedApplications = new ArrayList<>();
    public final List<String> disallowedApplications = new ArrayList<>();

    /**
     * The arguments are ignored here, while Android's Builder throws IllegalArgumentException for
     * a bad address, route or DNS server.
     */
    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        return real;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        return real;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        return real;
    }

    @Implementation
    protected VpnService.Builder addAllowedApplication(String packageName)
            throws PackageManager.NameNotFoundException {
        allowedApplications.add(installed(packageName));
        return real;
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName)
            throws PackageManager.NameNotFoundException {
        disallowedApplications.add(installed(packageName));
        return real;
    }

    // 与 Android 一样，未安装的包名抛 NameNotFoundException
    private static String installed(String packageName) throws PackageManager.NameNotFoundException {
        RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(packageName, 0);
        return packageName;
    }

    /**
     * Always returns a descriptor, where Android returns null if the app is not prepared or was
     * revoked.
     */
    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        File tun = File.createTempFile("tun", null);
        tun.deleteOnExit();
        lastEstablished = this;
        return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE);
    }
}
