/*
 * Downloads the files listed in a VCM manifest by fetching AES/CBC-encrypted chunks over an HTTP
 * range request, checking each decrypted chunk's SHA-1 and appending it to a local output file.
 * downloadContentFromVCM parses the manifest, opens or reuses the output stream, works out the
 * block to resume from, truncates the file to that block and calls HTTPGetCloudChunks, which calls
 * decryptBlock once per chunk. The cancel flag, the open input stream and the progress counters
 * are instance state, so another thread can call cancel() or getProgress() while a download runs.
 * Failed fetches are retried with a growing sleep, up to Constants.RETRIES times per instance.
 */
package com.cybemex.vcsi.odp;

import com.brilavex.logger.hornbill.HLogger;
import com.cybemex.vcsi.common.Constants;
import com.cybemex.vcsi.common.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.util.HashMap;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * One instance tracks one download at a time, because the stream, counters and retry state are
 * fields shared by its methods.
 */
public class Download {

    static String BUILD = "dev";
    static String LIVE_BUCKET_NAME = "example-container";
    private static final String DOWNLOAD_DOMAIN = LIVE_BUCKET_NAME + ".cdn2.cloudfiles.rackspacecloud.com";
    static String DOWNLOAD_DIRECTORY = "download" + File.separator;
    InputStream is;
    float totalFileSize = 0;
    float totalBytesDownloaded = 0;
    /**
     * Written by the download loop and read through getProgress, possibly from another thread,
     * hence volatile.
     */
    volatile float progressFloat = 0;
    FileOutputStream fileOutStream = null;
    /**
     * Resume point used when the caller supplies the output stream; it is refreshed to the file's
     * real length after each chunk is written.
     */
    long initialFileSize = 0;
    volatile boolean cancel = false;
    /**
     * Both retry counters are reset after every chunk that is written, so the backoff only grows
     * across consecutive failures.
     */
    private int retryCount = 0;
    private int retrySleep = 0;

    /**
     * A null stream makes downloadContentFromVCM create or append to a file in the download
     * directory instead; fs is then ignored.
     */
    public Download(FileOutputStream fos, long fs) {
        super();
        fileOutStream = fos;
        initialFileSize = fs;
        cancel = false;
    }

    public String getDownloadDomainName() {
        return DOWNLOAD_DOMAIN;
    }

    public float getProgress() {
        return progressFloat;
    }

    /**
     * Besides setting the flag polled by the loops, closing the input stream unblocks a read that
     * is waiting, and the sync pushes already written chunks to disk so a later run can resume
     * from the file length; close errors are ignored.
     */
    public void cancel() {
        cancel = true;
        if (is != null) {
            try {
                is.close();
            } catch (Exception e) {
            }
        }
        if (fileOutStream != null) {
            try {
                fileOutStream.getFD().sync();
                fileOutStream.flush();
                fileOutStream.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Returns the plaintext, or null when cryptoType does not start with "AES/CBC/", the hex key
     * is not 16 bytes, the hex digest is not 20 bytes, or the SHA-1 of the plaintext differs; the
     * padding is whatever cryptoType names after the mode.
     */
    public byte[] decryptBlock(String filePrefix, byte[] inbuf,
            String cryptoType, String cryptoKey, String sha) throws Exception {
        byte[] raw, outbuf;
        KeyGenerator kg = KeyGenerator.getInstance("AES");
        kg.init(128); // 192 and 256 bits may not be available
        if (!cryptoType.startsWith("AES/CBC/")) {
            return null;
        }
        // Get key
        raw = Utils.hexToBytes(cryptoKey);
        if (raw.length != 16) {
            return null;
        }
        // Get sha
        byte[] shaBytes = Utils.hexToBytes(sha);
        if (shaBytes.length != 20) {
            return null;
        }

        Utils.dump(raw);
        Utils.dump(inbuf);
        SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
        IvParameterSpec ivp = new IvParameterSpec(raw);
        Cipher cipher = Cipher.getInstance(cryptoType);
        cipher.init(Cipher.DECRYPT_MODE, skeySpec, ivp);
        outbuf = cipher.doFinal(inbuf);
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        md.reset();
        md.update(outbuf);
        byte[] check = md.digest();
        // Every one of the 20 digest bytes must match; a single differing byte rejects the whole
        // chunk.
        for (int loop = 0; loop < 20; loop++) {
            if (check[loop] != shaBytes[loop]) {
                return null;
            }
        }
        return outbuf;
    }

    /**
     * Returns the number of plaintext bytes written, CANCELED, -1 for a chunk that fails
     * decryption or the digest check, or ERROR_DOWNLOADING if anything throws; the manifest keys
     * are filePrefix plus OFFSET, OSIZE, ISIZE and, per chunk n, filePrefix plus n and "-" plus
     * LEN, CRYPT, KEY and SHA.
     */
    public long HTTPGetCloudChunks(String url,
            FileOutputStream fout,
            HashMap<String, String> manifest,
            String filePrefix,
            int blockStart) {
        
        cancel = false;
        long rsize = Constants.ERROR_DOWNLOADING;
        try {
            int count;
            long offset = 0, sizeFetched = 0, endOffset, endCryptOffset;

            offset = Utils.manifestLong(manifest, filePrefix + "OFFSET");
            endOffset = offset + Utils.manifestLong(manifest, filePrefix + "OSIZE");
            endCryptOffset = offset + Utils.manifestLong(manifest, filePrefix + "ISIZE");
            // Progress is measured against the end of the encrypted data, so it includes OFFSET as
            // well.
            totalFileSize = endCryptOffset;

            // Move down to right chunk.
            for (count = 0; count < blockStart; count++) {
                if (cancel) {
                    return Constants.CANCELED;
                }
                String cname = filePrefix + count + "-";
                offset += Utils.manifestLong(manifest, cname + "LEN");
            }
            // Starting the counter at the skip point makes a resumed download report the part
            // already held.
            totalBytesDownloaded = offset;
            URL u = new URL("http://" + url);
            URLConnection connection = u.openConnection();
            /*
             * Add range to the url
             */
            connection.addRequestProperty("Range", "bytes=" + offset + "-" + endCryptOffset);
            connection.setReadTimeout(15 * 1000);
            if (cancel) {
                rsize = Constants.CANCELED;
            } else {
                is = connection.getInputStream();
                while (offset < endOffset) {
                    String chunkName;
                    byte[] inbuf;

                    chunkName = filePrefix + count + "-";
                    if (cancel) {
                        return Constants.CANCELED;
                    }
                    // One buffer holds exactly one encrypted chunk, its length read from the
                    // manifest.
                    inbuf = new byte[(int) Utils.manifestLong(manifest, chunkName + "LEN")];
                    int total = 0;
                    int readSize;
                    while (total < inbuf.length) {
                        if (cancel) {
                            return Constants.CANCELED;
                        }
                        // Reads at most 8192 bytes per call, so cancel is checked between small
                        // reads; at end of stream the loop stops and the short buffer still goes
                        // to decryption.
                        int step = 8192;
                        if ((inbuf.length - total) < step) {
                            step = inbuf.length - total;
                        }
                        readSize = is.read(inbuf, total, step);
                        if (readSize >= 0) {
                            total += readSize;
                            totalBytesDownloaded += readSize;
                            // For example, 524288 of 1048576 bytes gives 50.
                            progressFloat = 100 * (totalBytesDownloaded / totalFileSize);
                        } else {
                            HLogger.info("Stopped at " + total);
                            break;
                        }
                    }
                    String cryptoType = manifest.get(chunkName + "CRYPT");
                    String cryptoKey = manifest.get(chunkName + "KEY");
                    String sha = manifest.get(chunkName + "SHA");
                    if (cancel) {
                        return Constants.CANCELED;
                    }
                    inbuf = decryptBlock(filePrefix, inbuf, cryptoType, cryptoKey, sha);
                    if (inbuf == null) {
                        HLogger.error("Bad chunk " + count + " received");
                        // The -1 is treated as a failure by downloadContentFromVCM, which then
                        // retries.
                        return -1;
                    }
                    // Add to file!
                    fout.write(inbuf);
                    sizeFetched += inbuf.length;
                    offset += inbuf.length;
                    // Keeping this equal to the file length lets a retry in downloadContentFromVCM
                    // resume after the last complete chunk.
                    initialFileSize = fout.getChannel().size();
                    HLogger.info("Chunk " + count + " received");
                    retryCount = 0;
                    retrySleep = 0;
                    count++;
                }
                rsize = sizeFetched;
                fout.getFD().sync();
            }
        } catch (Exception e) {
            HLogger.warn(e.getMessage());
            e.printStackTrace();
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException io) {
                io.printStackTrace();
            }
        }
        return rsize;
    }

    /**
     * Takes the whole VCM file in memory and returns the last file's result, a manifest status
     * other than OK, CANCELED, or a negative code once retries run out.
     */
    public long downloadContentFromVCM(byte[] buffer) {
        long rsize = Constants.BAD_VCM;
        cancel = false;
        totalBytesDownloaded = 0;
        // Read VCM manifest
        HashMap<String, String> manifest = new HashMap<String, String>();

        try {
            // The manifest is parsed again and every file is processed again on each pass, so
            // files already complete are skipped by the size check below.
            while (retryCount < Constants.RETRIES && (rsize == Constants.BAD_VCM || rsize == Constants.RETRY)) {
                long status = Utils.readVCMManifest(buffer, manifest);
                if (status != Constants.OK) {
                    return status;
                }
                int fileCount;
                String url, fileName, fname;
                long fileOutSize;

                // Download URL and file count
                url = manifest.get("SUBMISSION-URL");
                fileCount = (int) Utils.manifestLong(manifest,
                        "FILE-COUNT", 0);
                for (int t = 0; t < fileCount; t++) {
                    if (cancel) {
                        return Constants.CANCELED;
                    }
                    // File t uses the key prefix "F-" plus two digits, for example "F-03-" for t =
                    // 3.
                    fname = String.format("F-%02d-", t);
                    /* data file */
                    fileName = manifest.get(fname + "NAME");
                    fileOutSize = Utils.manifestLong(manifest, fname + "OSIZE");
                    FileOutputStream fout;
                    long blockStart = 0;
                    // With no stream from the caller, the output is the NAME's last path component
                    // plus ".apk" in the download directory, opened for append so an existing
                    // length becomes the resume point.
                    if (fileOutStream == null) {
                        String justName = new File(fileName).getName();
                        File downloadDir = new File(DOWNLOAD_DIRECTORY);
                        if (!downloadDir.exists()) {
                            downloadDir.mkdir();
                        }
                        File file = new File(downloadDir.getAbsolutePath() + File.separator + justName + ".apk");
                        if (file.exists()) {
                            blockStart = file.length();
                        }
                        fout = new FileOutputStream(file, true);
                        fileOutStream = fout;
                    } else {
                        fout = fileOutStream;
                        blockStart = initialFileSize;
                    }
                    // Adjust blockStart to current position or skip a complete file
                    int currentBlock = 0;
                    if (blockStart > 0) {
                        // Rounds down to a multiple of BLOCKSIZE, which works as a mask because
                        // BLOCKSIZE is a power of two; 2,500,000 gives 2,097,152, so currentBlock
                        // is 2.
                        long endBlockOffset = (blockStart) & (~(Constants.BLOCKSIZE - 1));
                        // A file already at its full plaintext size is closed and skipped, and its
                        // size becomes the result.
                        if (blockStart == fileOutSize) {
                            rsize = blockStart;
                            fout.close();
                            fileOutStream = null;
                            continue;
                        }
                        currentBlock = (int) (endBlockOffset / Constants.BLOCKSIZE);
                    }
                    // Download data file
                    try {
                        if (fout.getChannel().isOpen()) {
                            // Cutting the file back to the block boundary drops any partial block;
                            // the same currentBlock is passed on as the chunk index, so each
                            // decrypted chunk is taken to fill one BLOCKSIZE block.
                            fout.getChannel().truncate(Constants.BLOCKSIZE * currentBlock);
                        }
                        if (cancel) {
                            return Constants.CANCELED;
                        }
                        rsize = HTTPGetCloudChunks(url, fout, manifest, fname, currentBlock);
                    } catch (Exception e) {
                        e.printStackTrace();
                        rsize = -1;
                    }
                    if (cancel) {
                        return Constants.CANCELED;
                    }
                    if (rsize < 0) {
                        HLogger.error("Error fetching file");
                        if (rsize != Constants.CANCELED) {
                            // The sleep runs 0, 1, 3, 7 and 15 seconds; the stream stays open so
                            // the next pass reuses it and resumes from initialFileSize.
                            if (retryCount < Constants.RETRIES) {
                                HLogger.info("Sleeping for " + retrySleep + " seconds at " + retryCount + " retries.");
                                try {
                                    Thread.sleep(retrySleep * 1000);
                                } catch (InterruptedException ex) {
                                }
                                retryCount++;
                                retrySleep = (retrySleep * 2) + 1;
                                rsize = Constants.RETRY;
                                fout.flush();
                            }
                        }
                    } else {
                        // A successful file's stream is closed and cleared so the next file opens
                        // its own.
                        totalBytesDownloaded += rsize;
                        fout.close();
                        fileOutStream = null;
                    }
                }
            }
            return rsize;
        } catch (Exception e) {
            e.printStackTrace();
            System.err.println(e);
        } finally {
            // Closes a stream left open by a failure, cancellation or exhausted retries.
            try {
                if (fileOutStream != null) {
                    fileOutStream.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        return rsize;
    }

    /**
     * Reads a VCM file from local disk into memory and runs one download with a fresh instance
     * that creates its own output file.
     */
    public static void main(String[] args) {
        try {
            File f = new File("/Volumes/NO NAME/tmp/test-100MB.apk.vcm");
            FileInputStream fis = new FileInputStream(f);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int read = 0;
            while (true) {
                read = fis.read(buffer, 0, buffer.length);
                if (read > 0) {
                    baos.write(buffer, 0, read);
                }
                // Only the end-of-stream value -1 ends the loop; a read of zero bytes just reads
                // again.
                if (read > -1) {
                    continue;
                }
                break;
            }

            Download d = new Download(null, 0);
            d.downloadContentFromVCM(baos.toByteArray());

        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
