// Stand-ins that let Android's own APK signature check run under Robolectric, as it runs on the phone.
// MappedApkFileShadow: the real MemoryMappedFileDataSource wraps mapped memory in a DirectByteBuffer,
// which a JVM does not let it build, so this reads the same part of the file into a buffer and hands it
// to the digest. PlatformSigningInfoShadow: Robolectric's own SigningInfo shadow answers only what a
// test set on it, so this empty shadow lets SigningInfo answer from the signing details it was made
// with. Tests that check a signed APK apply both with @Config(shadows = [...]).
package com.draterex.app.stubs

import java.io.FileDescriptor
import java.io.FileInputStream
import java.nio.ByteBuffer
import android.content.pm.SigningInfo
import org.robolectric.annotation.ClassName
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.ReflectionHelpers

@Implements(className = "android.util.apk.MemoryMappedFileDataSource", isInAndroidSdk = false)
class MappedApkFileShadow {
    @RealObject private lateinit var source: Any

    @Implementation
    protected fun feedIntoDataDigester(@ClassName("android.util.apk.DataDigester") digester: Any, offset: Long, size: Int) {
        val buffer = ByteBuffer.allocate(size)
        // The descriptor stays open: it belongs to the caller.
        val channel = FileInputStream(ReflectionHelpers.getField<FileDescriptor>(source, "mFd")).channel
        val start = ReflectionHelpers.getField<Long>(source, "mFilePosition") + offset
        while (buffer.hasRemaining()) check(channel.read(buffer, start + buffer.position()) > 0)
        buffer.flip()
        Class.forName("android.util.apk.DataDigester", false, digester.javaClass.classLoader)
            .getMethod("consume", ByteBuffer::class.java).apply { isAccessible = true }.invoke(digester, buffer)
    }
}

@Implements(SigningInfo::class)
class PlatformSigningInfoShadow
