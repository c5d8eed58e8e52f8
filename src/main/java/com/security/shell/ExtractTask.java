/*
 * Writes one zip entry to its destination by way of a temporary file created in toDir, optionally
 * handing that file to a processor before renaming it into place. call returns at once if the
 * destination already exists, so a caller that waited for the lock reuses another process's
 * result. Any failure in extraction, processing or the rename propagates, and the finally block
 * deletes the temporary file, so the destination never exists half-written.
 */
package com.security.shell;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Extracts fromEntry of fromZip to toFile. ZipFileUtils.extractWithLock calls it while the lock file
 * for key is held.
 */
class ExtractTask implements Callable<File> {
    private final File toFile;
    private final File toDir;
    private final ZipFile fromZip;
    private final ZipEntry fromEntry;
    private final ZipFileUtils.FileProcessor processor;
    private final String fileName;

    ExtractTask(File toFile, String key, File toDir, ZipFile fromZip, ZipEntry fromEntry,
                ZipFileUtils.FileProcessor processor, String fileName) {
        this.toFile = toFile;
        this.toDir = toDir;
        this.fromZip = fromZip;
        this.fromEntry = fromEntry;
        this.processor = processor;
        this.fileName = fileName;
    }

    @Override
    public File call() throws IOException {
        // 等锁的时候另一个进程已经解压好了，直接用
        if (toFile.exists()) {
            Logger.info("%s is extracted already", toFile);
            return toFile;
        }

        // 先写到临时文件，处理完再改名，失败时不留下半个文件
        File tmpFile = File.createTempFile(fileName, ".tmp", toDir);
        try {
            ZipFileUtils.extractEntry(fromZip, fromEntry, tmpFile);
            // The processor runs on the complete extracted bytes before the rename, so anyone who
            // finds toFile sees content that has already been processed.
            if (processor != null) {
                processor.process(tmpFile);
            }
            if (!tmpFile.renameTo(toFile)) {
                throw new IOException("fail to rename " + tmpFile + " to " + toFile);
            }
        } finally {
            // after the rename there is nothing left to delete
            ZipFileUtils.deleteQuietly(tmpFile);
        }
        Logger.info("extracted %s to %s", fromEntry.getName(), toFile);
        return toFile;
    }
}
