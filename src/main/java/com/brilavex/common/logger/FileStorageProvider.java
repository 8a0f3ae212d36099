/*
 * Keeps each log section as a text file named section plus _log.txt under the root directory. log
 * appends a timestamped line ending in CR LF through FileUtils. loadLog reads the file back,
 * splits it on line feeds and keeps only the newest maxLines lines. getLogSections lists the root
 * directory and recovers section names from file names, and clearLog deletes those files. maxLines
 * starts at 0 and only loadLog reads it, so setMaxLogLines should be called before loading.
 */
package com.brilavex.common.logger;

import com.brilavex.common.app.ClockworkApplication;
import com.brilavex.common.io.File;
import com.brilavex.common.io.FileFactory;
import com.brilavex.common.utils.FileUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

public class FileStorageProvider implements StorageProvider {
	private int maxLines;
	private final String SUFFIX = "_log.txt";
	private String root;
	
    
    
	/**
	 * 
	 * @param root
	 */
    public FileStorageProvider(String root) {
		this.root = root;
		init();
	}
    
    private void init() {
		if (root != null) {
			// The same call is repeated in log before every append.
			FileUtils.initialize(root, null);
		}
	}
    
    /*
     * (non-Javadoc)
     * @see com.brilavex.common.logger.StorageProvider#clearLog()
     */
    public void clearLog() {
		Enumeration sections = getLogSections();
		while (sections.hasMoreElements()) {
			clearLog((String)sections.nextElement());
		}
    }
    
    /* (non-Javadoc)
     * @see com.brilavex.common.logger.StorageProvider#clearLog(java.lang.String)
     */
    public void clearLog(String section) {
    	File f = FileFactory.getFile(getPath(section));
        f.delete();
    }
    
    private String getPath(String section) {
    	// For root "logs" and section "default" this gives "logs/default_log.txt".
    	return root + "/" + section + SUFFIX;
    }
    
    /*
     * (non-Javadoc)
     * @see com.brilavex.common.logger.StorageProvider#getLogSections()
     */
    public Enumeration getLogSections() {
        Vector filenames = new Vector();
        File dir = ClockworkApplication.getPlatformAdapter().getFileProvider().getFile(root);
        File files[] = dir.list();
        for (int i = 0; i < files.length; i++) {
        	File file = files[i];
        	String filename = file.getPath();
        	// Keeps only the part after the last slash, so "logs/default_log.txt" becomes
        	// "default_log.txt" and then section "default".
        	filename = filename.substring(filename.lastIndexOf('/') + 1);
       		// Only names that end with the suffix are taken, and each is cut by its length to get
       		// the section name.
       		if (filename.endsWith(SUFFIX)) {
       			filenames.addElement(filename.substring(0,filename.length() - SUFFIX.length()));
       		}
        }
        return filenames.elements();
    }

        
    /* (non-Javadoc)
     * @see com.brilavex.common.logger.StorageProvider#loadLog(java.lang.String)
     */
    public Vector loadLog(String section) {
        Vector logLines = new Vector();
        InputStream is = null;
        try {
            File file = ClockworkApplication.getPlatformAdapter().getFileProvider().getFile(getPath(section));
            is = file.openInputStream();
            byte buffer[] = new byte[256];
            StringBuffer line = new StringBuffer();
            while (true) {
                int read = is.read(buffer);
                // read returns -1 at end of stream, and a result of 0 also ends the loop.
                if (read <= 0) {
                	break;
                }
                for (int i = 0; i < read; i++) {
                	byte c = buffer[i];
                	// Carriage returns are dropped, so the CR LF endings written by log split
                	// cleanly on the line feed.
                	if (c == '\r') {
      					continue;
                	}
                	if (c == '\n') {
          				logLines.addElement(line.toString());
          				if (logLines.size() > maxLines) {
          					logLines.removeElementAt(0);
          				}
          				line.delete(0, line.length());
         			} 
          			else {
          				// Each byte is cast to a char on its own, with no charset decoding. Text
          				// after the last line feed is never added to the result.
          				line.append((char) c);
          			}
                }
            }
        } catch (IOException e) {
        	// On a read error the lines gathered so far are still returned.
        	e.printStackTrace();
        } finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
        }
        return logLines;
    }

    /*
     * (non-Javadoc)
     * @see com.brilavex.common.logger.StorageProvider#log(java.lang.String, java.lang.String)
     */
    public void log(String section, String message) {
        if (root != null) {
        	FileUtils.initialize(root, null);
        	String path = getPath(section);
    	   	// Date.toString supplies the timestamp, and the CR LF ending is what loadLog splits
    	   	// on.
    	   	String logLine = new Date(System.currentTimeMillis()).toString() + ": " + message + "\r\n";
            FileUtils.appendToFile(logLine, path);
        }
    }

    /*
     * (non-Javadoc)
     * @see com.brilavex.common.logger.StorageProvider#setMaxLogLines(int)
     */
    public void setMaxLogLines(int num) {
    	maxLines = num;
    }
}
