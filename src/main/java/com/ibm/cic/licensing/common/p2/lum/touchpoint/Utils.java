/*
 * Holds the constants shared by the touchpoint: the plug-in ID used in Status objects and for the
 * bundle lookup, the action's parameter key, the p2 home property name, and enroll's result codes.
 * It also provides two file helpers: copyFileContents copies one file's bytes into another, and
 * removeFile deletes a file together with its ".bak" sibling. Both helpers report problems through
 * Logger and never throw.
 */
package com.ibm.cic.licensing.common.p2.lum.touchpoint;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.eclipse.core.runtime.IStatus;

public class Utils {

	public static final String PLUGIN_ID = "com.ibm.cic.licensing.common.p2.lum.touchpoint"; //$NON-NLS-1$
	public static final String PARAM_LUM_LIC_FILE = "lumLicFile"; //$NON-NLS-1$
	public static final String LIC_P2HOME_PROP_NAME = "com.ibm.cic.licensing.p2.home.dir"; //$NON-NLS-1$

	public static final int ENROLL_SUCCESS= 0;
	public static final int ENROLL_FAILED= -1;
	/**
	 * @param src - file path.
	 * @param dest - file path
	 * @return boolean 
	 */
	public static boolean copyFileContents(File src, File dest){
		if(src == null ||dest ==null){
			Logger.error("Copy file error. Src or dest is null\n\t"); //$NON-NLS-1$
			return false;
		}
		if(!src.isFile()){
			Logger.error("Src is not a file. "+src.getAbsolutePath());
			return false;
		}
		// An existing destination is only logged, at error level, and the copy still goes ahead.
		if(dest.isFile()){
			Logger.error("Dest file already exist. Will overwrite it."+dest.getAbsolutePath());
		}

		BufferedInputStream br = null;
		BufferedOutputStream bo = null;
		try {
			br = new BufferedInputStream(new FileInputStream(src));
			bo = new BufferedOutputStream(new FileOutputStream(dest,false));//false overwritten
			byte buffer[]= new byte[1024];
			int length =0;
			// Copies in chunks of up to 1024 bytes until read returns -1, flushing after each
			// chunk.
			while(-1 < (length = br.read(buffer))){
				bo.write(buffer, 0, length);
				bo.flush();
			}		
		} catch (FileNotFoundException e) {
			Logger.error(e);
			return false;
		} catch (IOException e) {
			Logger.error(e);
			return false;
		}finally{
			// A failure closing the input is only logged, while a failure closing the output turns
			// the result into false from inside finally.
			if(br!=null){
				try {
					br.close();
				} catch (IOException e) {
					Logger.error(e);
				}
			}
			if(bo!=null){
				try {
					bo.close();
				} catch (IOException e) {
					Logger.error(e);
					return false;
				}
			}
		}	
		return true;
	}

	public static void removeFile(String filePath){
		try {
			if(filePath == null){
				Logger.error("Cannot remove a null file"); //$NON-NLS-1$
				return;
			}			
			File fptr = new File(filePath);
			// Deletes only a file that exists and is writable; its ".bak" sibling, for example
			// "/x/nodelock_123.bak" for "/x/nodelock_123", is then removed if present.
			if(fptr.exists() && fptr.canWrite()){
				fptr.delete();
				File fptrBak = new File(fptr.getAbsolutePath()+".bak");   //$NON-NLS-1$
				if(fptrBak.exists()){
					fptrBak.delete();
				}
			}
			else{
				Logger.log(IStatus.WARNING, "File does not exist or no write access :"+filePath); //$NON-NLS-1$
			}
		} catch (Exception e) {
			Logger.error(e);
		}
	}

}
