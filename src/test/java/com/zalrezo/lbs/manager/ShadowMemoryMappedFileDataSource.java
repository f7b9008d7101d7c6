/*
 * Robolectric shadow for MemoryMappedFileDataSource.feedIntoDataDigester. It takes the file
 * descriptor and start position from the real object by reflection, reads the requested range into
 * a heap buffer and hands that buffer to the digester's consume. Tests enable it through
 * @Config(shadows = ...).
 */
package com.zalrezo.lbs.manager;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * Lets the host read an APK's v2 signatures: the platform maps the file into a DirectByteBuffer,
 * which the JDK refuses (IllegalAccessError), so the bytes are read with a FileChannel instead.
 */
@Implements(className = "android.util.apk.MemoryMappedFileDataSource", isInAndroidSdk = false)
public class ShadowMemoryMappedFileDataSource {

    @RealObject
    private Object realObject;

    @Implementation
    protected void feedIntoDataDigester(@ClassName("android.util.apk.DataDigester") Object md, long offset, int size)
            throws Exception {
        FileDescriptor fd = ReflectionHelpers.getField(realObject, "mFd");
        // Example: mFilePosition 1000 and offset 24 read from byte 1024 of the file.
        long position = ReflectionHelpers.<Long>getField(realObject, "mFilePosition") + offset;
        ByteBuffer buffer = ByteBuffer.allocate(size);
        // The channel is not closed: it would close the caller's descriptor.
        FileChannel channel = new FileInputStream(fd).getChannel();
        // Positional reads leave the descriptor's own offset alone. The loop repeats because a
        // read may return fewer bytes than asked, and it stops at end of file, so a short file
        // leaves the buffer partly filled.
        while (buffer.hasRemaining() && channel.read(buffer, position + buffer.position()) > 0) {
        }
        // flip sets the limit to the bytes actually read and the position to 0, so consume sees
        // exactly that data.
        buffer.flip();
        // The digester's class is not in the SDK, so consume is called through reflection.
        ReflectionHelpers.callInstanceMethod(md, "consume", ClassParameter.from(ByteBuffer.class, buffer));
    }
}
