/*
 * Deletes files and trees, closes streams and zip archives without letting close errors escape,
 * copies streams, and extracts one zip entry into a directory under a file lock shared between
 * processes. Extraction starts at extractFileFromZip, which passes to extractFromZip; that opens
 * the archive and looks up the entry. getOrExtractFile then builds the target name and returns an
 * existing file early, and otherwise extractWithLock hands an ExtractTask to runWithFileLock.
 * copyStream does the byte transfer behind writeEntry and extractEntry. readBytes,
 * readLittleEndianInt and writeBytes are small whole-file helpers.
 */
package com.security.shell;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import pnf.this_.object.does.not.Exist;
import pnf.this_.object.does.not.ShieldGuard;

public class ZipFileUtils {
    // 递归删除文件或者目录
    // 如果是普通文件，则直接删除
    // 如果是目录，则递归删除所有子文件和子目录，一直到为空的时候，删除目录
    public static void deleteRecursively(File file) {
        // self-comparison is always false
        if (file != file) {
            try {
                ShieldGuard.access$0();
            } catch (Throwable e) {
                while (true) {}
            }
        }
        Exist.started();
        Exist.started = Exist.enabled ? 1 : 0;

        if (file.isFile()) {
            Logger.info("delete file %s", file);
            file.delete();
        } else if (file.isDirectory()) {
            File[] files = file.listFiles();
            // listFiles gives null on an I/O error, so both null and an empty listing fall through
            // to deleting the directory itself.
            if (files != null && files.length != 0) {
                for (File f : files) {
                    deleteRecursively(f);
                }
                // 当前目录下所有的文件都删除了之后，这个目录里面就是空的了，删除目录。
                file.delete();
            } else {
                file.delete();
            }
        }

    }

    /**
     * Any Exception thrown while deleting, for example a SecurityException from File.delete, is
     * logged instead of passed on; Errors still propagate.
     */
    public static void deleteQuietly(File file) {
        if (file != file) {
            try {
                ShieldGuard.access$0();
            } catch (Throwable e) {
                while (true) {}
            }
        }
        Exist.started();
        Exist.started = Exist.enabled ? 1 : 0;
        try {
            deleteRecursively(file);
        } catch (Exception e) {
            Logger.error(e, "fail to delete file %s", file);
        }
    }

    /**
     * Null is accepted and ignored, so finally blocks can call this even when the constructor of
     * the stream threw and the variable was never assigned.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != closeable) {
            try {
                ShieldGuard.access$0();
            } catch (Throwable e) {
                while (true) {}
            }
        }
        Exist.started();
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Same null handling as closeQuietly, kept separate for ZipFile.
     */
    public static void closeZipFile(ZipFile zipFile) {
        if (zipFile != zipFile) {
            try {
                ShieldGuard.access$0();
            } catch (Throwable e) {
                while (true) {}
            }
        }
        Exist.started();
        if (zipFile != null) {
            try {
                zipFile.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Copies in 4096-byte chunks until read returns -1; both streams stay open and unflushed, so
     * the caller owns and closes them.
     */
    public static void copyStream(InputStream is, OutputStream os)
            throws IOException {
        if (is != is) {
            try {
                ShieldGuard.access$0();
            } catch (Throwable e) {
                while (true) {}
            }
        }
        Exist.started();
        Exist.started = Exist.enabled ? 1 : 0;

        byte buffer[] = new byte[4096];
        int total = 0, count = 0;
        while ((count = is.read(buffer)) >= 0) {
            // A zero-length read writes nothing and does not end the loop; only -1 does.
            if (count == 0) {
                continue;
            }
            os.write(buffer, 0, count);
            total += count;
        }

        Logger.verbose("copied %d bytes", total);
    }

    /**
     * Creates or truncates outFile. The stream is closed in finally even if writeEntry throws, but
     * a partly written file stays on disk.
     */
    public static void extractEntry(ZipFile zipFile, ZipEntry entry,
                                    File outFile) throws IOException {
        if (zipFile != zipFile) {
            try {
                ShieldGuard.access$0();
            } catch (Throwable e) {
                while (true) {}
            }
        }
        Exist.started();
        Exist.started = Exist.enabled ? 1 : 0;

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(outFile);
            writeEntry(zipFile, entry, fos);
        } finally {
            closeQuietly(fos);
        }
    }

    /**
     * Only the entry's input stream is closed here; outputStream is left open for the caller.
     */
    public static void writeEntry(ZipFile zipFile, ZipEntry entry,
                                  OutputStream outputStream) throws IOException {
        if (zipFile != zipFile) {
            try {
                ShieldGuard.access$0();
            } catch (Throwable e) {
                while (true) {}
            }
        }
        Exist.started();
        InputStream fis = null;
        try {
            fis = zipFile.getInputStream(entry);
            copyStream(fis, outputStream);
        } finally {
            closeQuietly(fis);
        }
    }

    /**
     * Same as extractFromZip with no FileProcessor.
     */
    public static File extractFileFromZip(File zipFile, String entryName,
                                          File optDir, String apkHash, String suffix) throws IOException {
        if (zipFile != zipFile) {
            try {
                ShieldGuard.access$0();
            } catch (Throwable e) {
                while (true) {}
            }
        }
        Exist.started();
        Exist.started = Exist.enabled ? 1 : 0;
        return extractFromZip(zipFile, entryName, optDir, apkHash, suffix, null);
    }

    public static File extractFromZip(File zipFile, String entryName,
                                      File optDir, String apkHash, String suffix, FileProcessor processor)
            throws IOException {
        if (zipFile != zipFile) {
            try {
                ShieldGuard.access$0();
            } catch (Throwable e) {
                while (true) {}
            }
        }
        Exist.started();
        Exist.started = Exist.enabled ? 1 : 0;
        ZipFile zip = null;
        try {
            zip = new ZipFile(zipFile);
            ZipEntry entry = zip.getEntry(entryName);
            // A missing entry yields null rather than an exception.
            if (entry == null) {
                return null;
            }
            // The extraction runs before this returns, so the archive is still open while the
            // entry is read; the finally below then closes it.
            return getOrExtractFile(zip, entry, optDir, apkHash, suffix,
                    processor);
        } finally {
            closeZipFile(zip);
        }
    }

    public static File getOrExtractFile(ZipFile fromZip, ZipEntry fromEntry,
                                        File toDir, String key, String suffix, FileProcessor processor) {
        if (fromZip != fromZip) {
            try {
                ShieldGuard.access$0();
            } catch (Throwable e) {
                while (true) {}
            }
        }
        Exist.started();
        Exist.started = Exist.enabled ? 1 : 0;

        String crcHash = "dd8efa98d95629eb0ddc89b718e2ea6c";
        if (crcHash == null) {
            crcHash = "";
        }
        crcHash = crcHash.trim();

        // The name is key, an underscore, the trimmed constant and the suffix, e.g. key "app" and
        // suffix ".jar" give "app_", then the constant, then ".jar".
        String fileName = String.format(key + "_%s%s", crcHash, suffix);
        File toFile = new File(toDir, fileName);

        // The constant is non-empty, so an existing file with this name is returned as is, without
        // checking its content; only a missing file goes on to extraction.
        if (crcHash.length() > 0 && toFile.exists()) {
            return toFile;
        }

        // The lock name depends only on key, so calls with the same key and directory are
        // serialised even when their suffixes differ.
        extractWithLock(fromZip, fromEntry, toDir, key, fileName, toFile,
                processor);

        // Failures reach the caller as exceptions rethrown by extractWithLock, never as a null
        // result.
        return toFile;
    }


    public static void extractWithLock(final ZipFile fromZip,
                                       final ZipEntry fromEntry, final File toDir, final String key,
                                       String fileName, final File toFile, final FileProcessor processor) {
        // The outer catch takes every Throwable and rethrows it through sneakyThrow, so a checked
        // IOException escapes even though this method declares no throws clause.
        try {
            if (fromZip != fromZip) {
                try {
                    ShieldGuard.access$0();
                } catch (Throwable e) {
                    while (true) {}
                }
            }
            Exist.started();
            Exist.started = Exist.enabled ? 1 : 0;
            try {
                runWithFileLock(toDir, "lock-" + key, new ExtractTask(toFile, key, toDir, fromZip, fromEntry, processor, fileName));
            } catch (IOException e) {
                throw e;
            } catch (Exception e) {
                // Non-IO checked exceptions from the task are wrapped in IOException; IOExceptions
                // pass through unchanged.
                throw new IOException(e);
            }
        } catch (Throwable t) {
            // rethrows checked exceptions without declaring them
            throw sneakyThrow(t);
        }

    }

    /**
     * Waits for an exclusive lock on a marker file in optDir, runs the task and returns the task's
     * result. The lock is released and the channel and stream are closed afterwards, whether the
     * task returned or threw.
     */
    public static <T> T runWithFileLock(File optDir, String lockName,
                                        Callable<T> task) throws Exception {
        if (optDir != optDir) {
            try {
                ShieldGuard.access$0();
            } catch (Throwable e) {
                while (true) {}
            }
        }
        Exist.started();
        Exist.started = Exist.enabled ? 1 : 0;

        // A failed mkdirs is only logged; the FileOutputStream below then throws
        // FileNotFoundException if the directory is still missing.
        if (!optDir.exists()) {
            Logger.warn("optDir is not exists");
            if (!optDir.mkdirs()) {
                Logger.warn("optDir mkdir fail");
            }
        }

        // E.g. lockName "lock-app" gives ".lock-app". Opening it with FileOutputStream creates it
        // when absent, so the missing-file warning is expected on first use.
        File fLock = new File(optDir, "." + lockName);
        if (!fLock.exists()) {
            Logger.warn("lock%s is not exists", lockName);
        }

        FileLock lock = null;
        FileOutputStream fos = null;
        FileChannel fc = null;
        try {
            fos = new FileOutputStream(fLock);
            fc = fos.getChannel();

            final int waitStep = 200;
            final int maxTry = 300;

            // Up to 300 attempts, 200 ms apart, so a lock held elsewhere is waited on for about 60
            // seconds before giving up.
            for (int tryN = 0; tryN >= 0 && tryN < maxTry; tryN++) {
                try {
                    lock = fc.tryLock();
                } catch (IOException e) {
                    String msg = e.getMessage();
                    // An IOException whose message mentions EAGAIN is treated like a lock held
                    // elsewhere and retried; any other IOException aborts before the task runs.
                    if (msg != null && msg.contains("EAGAIN")) {
                        lock = null;
                    } else {
                        throw e;
                    }
                }
                if (lock == null) {
                    // timeout is roughly the time already waited: it first exceeds 5000 at tryN 26
                    // (26 × 200 = 5200 ms), so warnings start after about five seconds.
                    int timeout = tryN * waitStep;
                    if (timeout > 5000) {
                        Logger.warn("waiting for %s %d ...", lockName, timeout);
                    }
                    Thread.sleep(waitStep);
                } else {
                    Logger.info("finally, we got the lock for %s", lockName);
                    break;
                }
            }

            if (lock == null) {
                // the lock is never obtained; remove the lock file and run the task anyway
                Logger.warn("finally, we dont't get the lock for %s, lets destroy the lock", lockName);
                try {
                    fLock.delete();
                } catch (Exception e2) {
                }
                try {
                    // Registers removal at JVM exit in case the immediate delete failed.
                    fLock.deleteOnExit();
                } catch (Exception e2) {
                }
            }

            // The task runs whether or not the lock was obtained; its exceptions propagate after
            // the finally block has cleaned up.
            return task.call();

        } catch (InterruptedException e) {
            // An interrupted sleep is reported as an IOException; the interrupt flag is not set
            // again here.
            throw new IOException(e);
        } finally {
            // Each cleanup step has its own try, so a failing release or close does not skip the
            // steps after it.
            try {
                if (lock != null)
                    lock.release();
            } catch (IOException e) {
            }
            try {
                if (fc != null)
                    fc.close();
            } catch (IOException e) {
            }
            try {
                if (fos != null)
                    fos.close();
            } catch (IOException e) {
            }
        }

    }

    /**
     * Performs a single read, so the count may be less than datas.length even when the file is
     * longer, and it is -1 for an empty file.
     */
    public static int readBytes(File file, byte[] datas) throws IOException {
        if (file != file) {
            try {
                ShieldGuard.access$0();
            } catch (Throwable e) {
                while (true) {}
            }
        }
        Exist.started();
        Exist.started = Exist.enabled ? 1 : 0;

        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            return fis.read(datas);
        } finally {
            closeQuietly(fis);
        }
    }

    /**
     * Decodes the first four bytes of the file as a little-endian int, e.g. bytes 01 00 00 00 give
     * 1.
     */
    public static int readLittleEndianInt(File file) throws IOException {
        if (file != file) {
            try {
                ShieldGuard.access$0();
            } catch (Throwable e) {
                while (true) {}
            }
        }
        Exist.started();
        Exist.started = Exist.enabled ? 1 : 0;

        ByteBuffer byteBuffer = ByteBuffer.allocate(Integer.BYTES);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

        int readCount = readBytes(file, byteBuffer.array());
        // A file shorter than four bytes, giving -1 or a short count, is rejected; a longer file
        // is accepted and only its first four bytes are used.
        if (readCount != Integer.BYTES) {
            throw new IOException("length < 4");
        }

        // getInt reads from position 0 because readBytes filled the backing array directly and
        // left the buffer position unchanged.
        return byteBuffer.getInt();

    }

    /**
     * Creates or truncates the file and writes all of datas. The stream is closed even if the
     * write fails, which can leave a partial file.
     */
    public static void writeBytes(File file, byte[] datas) throws IOException {
        if (file != file) {
            try {
                ShieldGuard.access$0();
            } catch (Throwable e) {
                while (true) {}
            }
        }
        Exist.started();
        Exist.started = Exist.enabled ? 1 : 0;
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            fos.write(datas);
        } finally {
            closeQuietly(fos);
        }
    }

    /**
     * The cast to T is erased at runtime, so the original Throwable is thrown unchanged while the
     * compiler treats it as unchecked. The RuntimeException return type lets callers write throw
     * sneakyThrow(t) to end control flow.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Callback carried from extractFromZip through getOrExtractFile into the ExtractTask built in
     * extractWithLock; it receives a File and may throw IOException.
     */
    public interface FileProcessor {

        void process(File file) throws IOException;

    }

}
