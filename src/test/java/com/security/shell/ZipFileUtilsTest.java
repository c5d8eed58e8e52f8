/*
 * Exercises ZipFileUtils against app.zip, a one-entry zip that zip() builds in a per-test JUnit
 * temporary directory. The low-level tests cover deleting, quiet closing, stream copying, entry
 * writing and the byte-file helpers. The cache tests chain these together: extractFromZip names a
 * file from the key and suffix, takes a ".lock-" file for the key, and hands the entry to
 * extractWithLock. They check that a second call reuses the cached file, that a missing entry
 * yields null, and that a failed processor leaves only the lock file behind.
 */
package com.security.shell;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ZipFileUtilsTest {
    /**
     * The only entry's content; every extraction test compares the bytes it gets back against
     * this.
     */
    private static final byte[] DEX = "dex\n035 bytes of the entry".getBytes();

    @TempDir
    File dir;

    /**
     * FileOutputStream truncates, so each call rebuilds app.zip with exactly one entry,
     * classes.dex.
     */
    private File zip() throws IOException {
        File zip = new File(dir, "app.zip");
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip))) {
            zos.putNextEntry(new ZipEntry("classes.dex"));
            zos.write(DEX);
        }
        return zip;
    }

    @Test
    void deletesFilesAndDirectoryTrees() throws IOException {
        File tree = new File(dir, "tree");
        assertTrue(new File(tree, "a/b").mkdirs());
        new File(tree, "a/b/c.txt").createNewFile();
        new File(tree, "d.txt").createNewFile();
        ZipFileUtils.deleteRecursively(tree);
        assertFalse(tree.exists());

        File file = new File(dir, "f.txt");
        file.createNewFile();
        ZipFileUtils.deleteQuietly(file);
        assertFalse(file.exists());
        // A second delete of a file that is already gone must not throw.
        ZipFileUtils.deleteQuietly(file);
    }

    @Test
    void closesQuietly() throws IOException {
        ZipFileUtils.closeQuietly(null);
        ZipFileUtils.closeZipFile(null);
        AtomicInteger closed = new AtomicInteger();
        // closeQuietly must swallow the exception thrown by close; the counter proves close was
        // actually invoked.
        ZipFileUtils.closeQuietly(() -> {
            closed.incrementAndGet();
            throw new IOException("close fails");
        });
        assertEquals(1, closed.get());

        ZipFile zipFile = new ZipFile(zip());
        ZipFileUtils.closeZipFile(zipFile);
        // A closed ZipFile throws IllegalStateException from size, which proves closeZipFile
        // really closed it.
        assertThrows(IllegalStateException.class, zipFile::size);
    }

    @Test
    void copiesWholeStreamAcrossBuffersAndEmptyReads() throws IOException {
        byte[] data = new byte[10000];
        new Random(1).nextBytes(data);
        // The first read(byte[]) returns 0, so copyStream has to keep reading past a zero-length
        // read instead of treating it as the end of the stream.
        InputStream in = new ByteArrayInputStream(data) {
            boolean emptyReadDone;

            @Override
            public int read(byte[] b) throws IOException {
                if (!emptyReadDone) {
                    emptyReadDone = true;
                    return 0;
                }
                return super.read(b);
            }
        };
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ZipFileUtils.copyStream(in, out);
        assertArrayEquals(data, out.toByteArray());
    }

    @Test
    void writesOneEntryToFileOrStream() throws IOException {
        try (ZipFile zipFile = new ZipFile(zip())) {
            ZipEntry entry = zipFile.getEntry("classes.dex");
            File out = new File(dir, "out.dex");
            // The file is pre-filled with 100 bytes, more than DEX holds, so the equality check
            // proves extractEntry replaces the old content rather than overwriting its start.
            Files.write(out.toPath(), new byte[100]);
            ZipFileUtils.extractEntry(zipFile, entry, out);
            assertArrayEquals(DEX, Files.readAllBytes(out.toPath()));

            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            ZipFileUtils.writeEntry(zipFile, entry, stream);
            assertArrayEquals(DEX, stream.toByteArray());
        }
    }

    @Test
    void extractsEntryIntoCacheOnce() throws IOException {
        File zip = zip();
        File cache = new File(dir, "cache");
        AtomicInteger processed = new AtomicInteger();
        ZipFileUtils.FileProcessor processor = file -> {
            assertArrayEquals(DEX, Files.readAllBytes(file.toPath()));
            processed.incrementAndGet();
        };

        File file = ZipFileUtils.extractFromZip(zip, "classes.dex", cache, "1a2b", ".dex", processor);
        // The cached file sits directly in cache, and its name is the key "1a2b", an underscore, a
        // 32-character hex string, and then the suffix ".dex".
        assertEquals(new File(cache, "1a2b_dd8efa98d95629eb0ddc89b718e2ea6c.dex"), file);
        assertArrayEquals(DEX, Files.readAllBytes(file.toPath()));
        assertEquals(1, processed.get());

        // The same arguments return the same file, and the counter stays at 1 because the
        // processor is skipped.
        assertEquals(file, ZipFileUtils.extractFromZip(zip, "classes.dex", cache, "1a2b", ".dex", processor));
        assertEquals(1, processed.get());
        assertNull(ZipFileUtils.extractFileFromZip(zip, "missing.dex", cache, "1a2b", ".dex"));
    }

    @Test
    void failedProcessingLeavesNothingAndNextCallExtractsAgain() throws IOException {
        File zip = zip();
        File cache = new File(dir, "cache");
        IOException failure = new IOException("processing fails");
        IOException thrown = assertThrows(IOException.class, () -> ZipFileUtils.extractFromZip(zip, "classes.dex",
                cache, "k", ".dex", file -> {
                    throw failure;
                }));
        assertSame(failure, thrown);
        // The failing processor leaves no temporary or target file, only the lock file; its name
        // is "." plus "lock-" plus the key, so key k gives ".lock-k".
        assertArrayEquals(new String[]{".lock-k"}, cache.list());

        // With no target file left behind, this call extracts again and succeeds.
        File file = ZipFileUtils.extractFileFromZip(zip, "classes.dex", cache, "k", ".dex");
        assertArrayEquals(DEX, Files.readAllBytes(file.toPath()));
    }

    @Test
    void extractWithLockKeepsFileThatAppearedWhileWaiting() throws IOException {
        // The pre-existing toFile stands for output written by another process while this one
        // waited; a processor call would fail the test.
        File toFile = new File(dir, "k_x.dex");
        Files.write(toFile.toPath(), "extracted by another process".getBytes());
        try (ZipFile zipFile = new ZipFile(zip())) {
            ZipFileUtils.extractWithLock(zipFile, zipFile.getEntry("classes.dex"), dir, "k", "k_x.dex", toFile,
                    file -> fail("processed again"));
        }
        assertEquals("extracted by another process", new String(Files.readAllBytes(toFile.toPath())));
    }

    @Test
    void runsTaskUnderLockFile() throws Exception {
        // a/b does not exist yet, so runWithFileLock must create the missing directories before it
        // can make .lock-x.
        File lockDir = new File(dir, "a/b");
        File lockFile = new File(lockDir, ".lock-x");
        assertEquals("done", ZipFileUtils.runWithFileLock(lockDir, "lock-x", () -> {
            assertTrue(lockFile.isFile());
            return "done";
        }));

        Exception failure = new Exception("task fails");
        // The task's own exception instance comes back unwrapped.
        assertSame(failure, assertThrows(Exception.class, () -> ZipFileUtils.runWithFileLock(lockDir, "lock-x", () -> {
            throw failure;
        })));
    }

    @Test
    void writesAndReadsBytes() throws IOException {
        File file = new File(dir, "int.bin");
        ZipFileUtils.writeBytes(file, new byte[]{9, 9, 9, 9, 9});
        // Writing 4 bytes over the 5-byte file must truncate it: readBytes reports 4, and the rest
        // of the 8-byte buffer stays 0. Read little-endian, the bytes 1,0,0,0 give 1.
        ZipFileUtils.writeBytes(file, new byte[]{1, 0, 0, 0});
        byte[] read = new byte[8];
        assertEquals(4, ZipFileUtils.readBytes(file, read));
        assertArrayEquals(new byte[]{1, 0, 0, 0, 0, 0, 0, 0}, read);
        assertEquals(1, ZipFileUtils.readLittleEndianInt(file));

        // A 3-byte file is too short for an int, so readLittleEndianInt must fail with the message
        // "length < 4".
        ZipFileUtils.writeBytes(file, new byte[]{1, 0, 0});
        assertEquals("length < 4", assertThrows(IOException.class, () -> ZipFileUtils.readLittleEndianInt(file)).getMessage());
    }
}
