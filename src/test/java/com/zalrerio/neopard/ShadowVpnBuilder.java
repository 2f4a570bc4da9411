package com.zalrerio.neopard;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;

/**
 * Host part: establish() is the system's; here it hands back a descriptor of a plain file that
 * stands for the tunnel, or null once a test has revoked the permission. Numeric addresses are
 * parsed by the JVM, which lacks Android's parseNumericAddress.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {
    public static boolean revoked = false;

    @RealObject
    private VpnService.Builder builder;

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) throws IOException {
        return builder.addAddress(InetAddress.getByName(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) throws IOException {
        return builder.addRoute(InetAddress.getByName(address), prefixLength);
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        if (revoked) {
            return null;
        }
        File tun = new File(RuntimeEnvironment.getApplication().getCacheDir(), "tun");
        tun.createNewFile();
        final ParcelFileDescriptor file = ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE);
        return new ParcelFileDescriptor(file) {
            /** Hands the JVM's descriptor number over, as Android's detachFd does. */
            @Override
            public int detachFd() {
                try {
                    Field number = FileDescriptor.class.getDeclaredField("fd");
                    number.setAccessible(true);
                    int fd = number.getInt(file.getFileDescriptor());
                    number.setInt(file.getFileDescriptor(), -1);
                    file.close();
                    return fd;
                } catch (ReflectiveOperationException | IOException e) {
                    throw new IllegalStateException(e);
                }
            }
        };
    }
}
